/*
 * Builds and registers an API entity for each custom module's records, all stored in the
 * CustomModuleRecord table. register turns a module's JSON into an entity definition with fixed
 * fields (id, name, module, cm_fields, attachments and, for a child module, parent) and adds a
 * DynamicField for each field of the module's first layout. registerAll drops every entity this
 * class registered, then registers one for each CustomModule row, reading each module through the
 * custom_module entity's handler. The names of registered entities are kept in a shared set so the
 * next reload can remove them, including those of renamed or deleted modules.
 */
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.servicedesk.utils.Layout;
import com.calvodex.servicedesk.utils.LayoutField;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The API entity of a custom module's records (table CustomModuleRecord), named cm_ and the module's
 * name: the record's name, its module, its cm_fields, its attachments, for a sub-entity or sub-form a
 * lookup to the record of the parent module, and a DynamicField for each field the module's first
 * layout adds (held in cm_fields). Its changes are audited under the module's name.
 */
public class DynamicEntity extends Entity {

    /**
     * Names this class has registered, shared across threads; registerAll removes only these.
     */
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private final Long subModuleId;

    private DynamicEntity(String name, JSONObject definition, Long subModuleId, JSONArray layouts) {
        super(name, definition);
        this.subModuleId = subModuleId;
        // Only the first layout contributes fields; without layouts the entity has only its fixed
        // fields.
        if (layouts != null && !layouts.isEmpty()) {
            for (LayoutField field : Layout.parse(layouts.getJSONObject(0)).getFields()) {
                // A layout field named like a fixed field, such as "name", is skipped so the fixed
                // definition stays; fields without a name are skipped too.
                if (field.getName() != null && !fields.containsKey(field.getName())) {
                    fields.put(field.getName(), new DynamicField(this, field.getName(), field.getDefinition()));
                }
            }
        }
    }

    /** The id of the custom module whose records this entity holds. */
    public Long getSubModuleId() {
        return subModuleId;
    }

    /** The entity name of a module's records: cm_ and the module's name in lower case, other characters as _. */
    public static String getEntityName(JSONObject module) {
        // Each run of other characters becomes one underscore, so "IT-Project 2" gives
        // "cm_it_project_2". The module must have a "name", or getString throws.
        return "cm_" + module.getString("name").toLowerCase().replaceAll("[^a-z0-9]+", "_");
    }

    private static JSONObject field(String name, String column, String type) {
        return new JSONObject().put("name", name).put("column", column).put("type", type);
    }

    /** Makes the entity of the module's records known to the API, in place of an earlier one. */
    public static void register(JSONObject module) {
        String name = getEntityName(module);
        Long moduleId = module.getLong("id");
        // The id field is the identifier, and module defaults to this module's id, so records are
        // tied to it without the caller naming it.
        JSONArray fieldDefs = new JSONArray().put(field("id", "RECORDID", "long").put("identifier", true))
                .put(field("name", "NAME", "string").put("max_length", 250))
                .put(field("module", "MODULEID", "lookup").put("entity", "custom_module").put("default", moduleId).put("internal", true))
                .put(field("cm_fields", "CM_FIELDS", "json"))
                .put(field("has_attachments", "HAS_ATTACHMENTS", "boolean").put("read_only", true))
                .put(new JSONObject().put("name", "attachments").put("type", "collection").put("entity", "attachment").put("ref_field", "record"));
        JSONObject parent = module.optJSONObject("parent_module");
        if (parent != null) {
            // The parent lookup points at the parent module's entity name, built the same way as
            // this one's.
            fieldDefs.put(field("parent", "PARENTID", "lookup").put("entity", getEntityName(parent)).put("internal", true));
        }
        // The handler name has no package, so Entity.getHandlerInstance looks for
        // AdminEntityHandler in the handlerimpl package. The roles form an array, so getRoles
        // requires SDAdmin or ViewTechnician for every operation.
        JSONObject definition = new JSONObject().put("table", "CustomModuleRecord").put("handler", "AdminEntityHandler")
                .put("validator", "com.calvodex.sdpod.v3api.entity.validator.InstanceValidator")
                .put("sys_log_module", module.getString("name")).put("scope", new JSONObject().put("module", moduleId))
                .put("roles", new JSONArray().put("SDAdmin").put("ViewTechnician")).put("fields", fieldDefs);
        // An entity of the same name registered earlier is replaced, since Entity.register puts by
        // name.
        register(new DynamicEntity(name, definition, moduleId, module.optJSONArray("layouts")));
        REGISTERED.add(name);
    }

    /** Registers the entities of all custom modules afresh, dropping those of modules gone or renamed. */
    public static synchronized void registerAll() throws Exception {
        // Old entities are removed before the modules are read, so until a module is registered
        // again, getByName gives null for its entity.
        for (String name : REGISTERED) {
            unregister(name);
        }
        REGISTERED.clear();
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomModule"));
        query.addSelectColumn(Column.getColumn("CustomModule", "MODULEID"));
        // The cast needs the custom_module entity's handler to be an EntityHandler.
        EntityHandler handler = (EntityHandler) getByName("custom_module").getHandlerInstance();
        Iterator<Row> rows = DataAccess.get(query).getRows("CustomModule");
        while (rows.hasNext()) {
            // An exception from reading one module ends the reload, leaving the modules after it
            // unregistered.
            register(handler.get(rows.next().getLong("MODULEID")));
        }
    }
}
