/*
 * Lets list criteria reach ComponentType's columns by adding a left join from ComponentDefinition
 * to ComponentType on COMPONENTTYPEID to the base list query.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

/**
 * The handler of assets (Resources, workstations with SystemInfo). Its list query also joins the
 * product's type, so criteria may name ComponentType's columns.
 */
public class AssetEntityHandler extends DefaultEntityHandler {

    public AssetEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public SelectQuery getSelectQueryForList(ListInfo listInfo, APIRequest apiRequest, NavigationInfo navigationInfo) throws Exception {
        SelectQuery query = super.getSelectQueryForList(listInfo, apiRequest, navigationInfo);
        // The join is added only when the query already reaches ComponentDefinition and has no
        // ComponentType of its own, so no table is joined twice; being a left join, it keeps
        // assets whose definition has no type.
        if (query.getTableList().contains(Table.getTable("ComponentDefinition")) && !query.getTableList().contains(Table.getTable("ComponentType"))) {
            query.addJoin(new Join("ComponentDefinition", "ComponentType", new String[]{"COMPONENTTYPEID"}, new String[]{"COMPONENTTYPEID"}, Join.LEFT_JOIN));
        }
        return query;
    }
}
