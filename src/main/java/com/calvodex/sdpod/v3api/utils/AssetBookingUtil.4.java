package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.ListResponse;
import com.calvodex.sdpod.v3api.bean.BookingFieldBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * This is a Util class for Booking.
 *
 */
public class AssetBookingUtil
{

    /**
     *
     * This method is used for returning the list of booking field_names and its corresponding values
     *
     * @param request
     * @return
     * @throws Exception
     */
    public ListResponse getBookingFieldValues(APIRequest request) throws Exception
    {
        // Empty defaults keep later reads working when the request carries no input or list info.
        JSONObject inputJSON = new JSONObject();
        Long startTime = null;
        Long endTime = null;
        JSONObject userCriteria = null;
        Long productTypeId = null;
        ListInfo listinfo = new ListInfo();
        if (request.inputData != null && request.inputData.getListInfo() != null)
        {
            listinfo = request.inputData.getListInfo();
        }
        if (request.inputData != null && request.inputData.getInputJSON() != null)
        {
            inputJSON = request.inputData.getInputJSON();
        }
        JSONArray fieldBeans = new JSONArray();
        if (request.entityId != null)
        {

            // A single field is fetched as a bean, and its product type drives the criteria check
            // below.
            BookingFieldBean beanObj = (BookingFieldBean) SDPAPIUtil.getJSONObjectForEntity(request.getEntityOrRelationshipName(), request.entityId, EntityOperation.GET, null, null, true, null);
            fieldBeans.put(beanObj);
            productTypeId = beanObj.getProductTypeId();

        }
        else
        {
            JSONObject product_type = inputJSON.optJSONObject("product_type");
            productTypeId = inputJSON.optJSONObject("product_type").optLong("id");

            // Only a BookingAdmin on the booking_settings filter sees disabled fields. Everyone
            // else gets the is_enabled = true criterion.
            boolean isAdminSettingsPage = false;
            if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))
            {
                JSONObject listInfoObj = listinfo.getListInfo();
                if (listInfoObj != null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name"))
                {
                    JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                    if (filterBy != null && "booking_settings".equals(filterBy.optString("name")))
                    {
                        isAdminSettingsPage = true;
                    }
                }
            }
            JSONArray searchCri = null;
            if (!isAdminSettingsPage)
            {
                searchCri = new JSONArray();

                JSONObject childcri1 = new JSONObject()
                        .put("field", "is_enabled")
                        .put("value", true)
                        .put("condition", "=")
                        .put("logical_operator", "AND");

                searchCri.put(childcri1);
            }
            fieldBeans = getFields(Long.valueOf(product_type.optLong("id")), true, searchCri);
            // Lists fetch 11 rows, one more than the 10 shown, so the extra row signals
            // hasMoreRows in the loop below.
            listinfo.setRowCount(11);
        }
        if (inputJSON != null)
        {
            JSONObject start_time = inputJSON.optJSONObject("start_time");
            JSONObject end_time = inputJSON.optJSONObject("end_time");
            if (start_time != null && end_time != null)
            {
                // optLong yields 0 when "value" is absent. Both times are set only when both
                // objects are present.
                startTime = start_time.optLong("value");
                endTime = end_time.optLong("value");
            }
            userCriteria = inputJSON.optJSONObject("criteria");
            //Validate the criteria for the product type
            userCriteria = this.getValidCriteria(userCriteria, productTypeId);
        }

        JSONArray criteriaArray = new JSONArray();
        ArrayList<String> criteriaNames = new ArrayList<>();
        // The top-level field and its children are flattened into field/values pairs. Only the
        // top-level name is recorded in criteriaNames.
        if (userCriteria != null && userCriteria.has("field"))
        {
            JSONObject criObj = new JSONObject();
            criteriaNames.add(userCriteria.optString("field"));
            criObj.put("field", userCriteria.optString("field")).put("values", userCriteria.optJSONArray("values"));
            criteriaArray.put(criObj);

            if (userCriteria.has("children"))
            {
                JSONArray children = userCriteria.optJSONArray("children");
                int childCount = children.length();
                for (int i = 0; i < childCount; i++)
                {
                    criObj = new JSONObject();
                    criObj.put("field", children.optJSONObject(i).optString("field")).put("values", children.optJSONObject(i).optJSONArray("values"));
                    criteriaArray.put(criObj);
                }
            }
        }
        JSONArray newArray = new JSONArray();

        if (fieldBeans.length() >= 1)
        {
            int fieldCount = fieldBeans.length();

            for (int i = 0; i < fieldCount; i++)
            {
                BookingFieldBean bean = (BookingFieldBean) fieldBeans.optJSONObject(i);

                Field field = this.getFieldDetailsForQuery(bean.getProductTypeId(), bean.getGroupName(), bean.getFieldName());
                String fieldName = bean.getGroupName() + "." + bean.getFieldName();
                // criteriaNames holds only the top-level criteria field, so a match gives index 0.
                // That field echoes the first value already chosen instead of querying its values.
                int criteriaIndex = criteriaNames.indexOf(fieldName);
                if (criteriaArray.length() > 0 && criteriaIndex != -1)
                {
                    JSONArray values = new JSONArray();
                    JSONObject valueJSON = new JSONObject();
                    // A long field takes its first value through optLong, so getDisplayJSON builds
                    // the gigabyte range. Other types pass the raw value.
                    if (field.getType().equals("long"))
                    {
                        valueJSON = this.getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").optLong(0));
                    }
                    else
                    {
                        valueJSON = this.getDisplayJSON(criteriaArray.optJSONObject(criteriaIndex).optJSONArray("values").opt(0));
                    }
                    values.put(valueJSON);
                    bean.put("values", values);
                    newArray.put(bean);
                }
                else
                {
                    // The list view reports 10 rows per field. The single-entity view uses the row
                    // count from the request.
                    int actualRowCount = 10;
                    if (request.entityId == null)
                    {
                        if ("physical_memory".equals(field.getName()))
                        {
                            // Memory sizes get a larger fetch of 20 rows, yet the loop still stops
                            // after actualRowCount rows.
                            listinfo.setRowCount(20);
                        }
                        else
                        {
                            listinfo.setRowCount(11);
                        }
                    }
                    else
                    {
                        actualRowCount = listinfo.getRowCount();
                    }
                    SelectQueryImpl sQuery = this.getFieldSelectQuery(bean, listinfo, startTime, endTime, userCriteria);
                    DataObject resDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sQuery);
                    JSONArray values = new JSONArray();
                    ArrayList valuesList = new ArrayList<String>();
                    boolean hasMoreRows = false;
                    int rowCount = 0;
                    if (field != null)
                    {
                        String tableName = field.getTableName();
                        String colName = field.getColumnName();

                        if (!resDO.isEmpty() && resDO.containsTable(tableName))
                        {
                            Iterator itr = resDO.getRows(tableName);
                            while (itr.hasNext())
                            {
                                Row row = (Row) itr.next();
                                /**
                                 * To fetch extra row for getting hasMoreRows information
                                 */
                                if (++rowCount > actualRowCount)
                                {
                                    hasMoreRows = true;
                                    break;
                                }
                                if (row != null & row.get(colName) != null)
                                {
                                    Object value = (Object) row.get(colName);
                                    String display_value = getDisplayValue(value, field);

                                    // The display string is the dedupe key, so raw values that
                                    // render alike (such as the two 16 GB examples) appear once.
                                    // Blank displays are dropped.
                                    if (!"".equals(display_value.trim()) && !valuesList.contains(display_value))
                                    {
                                        JSONObject valueJSON = getDisplayJSON(value);
                                        values.put(valueJSON);
                                        valuesList.add(display_value);
                                    }
                                }

                            }
                        }

                        if (request.entityId != null)
                        {
                            // In the single-field view, hasMoreRows comes from the total count,
                            // not the probe row. The page's last row index is startIndex +
                            // rowCount - 1; with start 1, count 10 and a total of 25, more rows
                            // exist. The method returns here with this field's values alone.
                            int rowcount = listinfo.getStartIndex() + listinfo.getRowCount() - 1;
                            CVTableModel cvt = SelectQueryUtil.getInstance().getTableModel(sQuery);
                            long totalCount = cvt.getTotalRecordsCount();
                            listinfo.setTotalCount(totalCount);
                            hasMoreRows = (totalCount > rowcount);
                            ListResponse response;
                            response = new ListResponse(request.convenienceOperationName, values, listinfo, new EntityMessages(), values.length(), hasMoreRows);
                            return response;
                        }
                    }
                    bean.put("values", values);
                    bean.put("hasMoreRows", hasMoreRows);
                    bean.put("rowCount", actualRowCount);
                    newArray.put(bean);

                }
            }
        }
        ListResponse response;
        response = new ListResponse(request.convenienceOperationName, newArray, listinfo, new EntityMessages(), newArray.length(), false);

        return response;

    }

    /**
     * This method is used for returning the field details for the booking field name.
     *
     * @param productTypeId
     * @param group_name
     * @param field_name
     * @return
     */
    private Field getFieldDetailsForQuery(Long productTypeId, String group_name, String field_name)
    {
        // The lookup tries the group name first. A group holder resolves field_name on the same
        // entity, a reference resolves it on the referenced entity, and a UDF holder resolves a
        // dynamic field. When the group is not found, field_name is looked up directly.
        String entityName =  getEntityNameForProductType(productTypeId);
        Field f = EntityFields.getFieldByName(Entity.getByName(entityName), group_name);
        if (f != null)
        {
            if (f.isGroupHolder())
            {
                f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
            }
            if (f.getRefEntityName() != null)
            {
                f = EntityFields.getFieldByName(Entity.getByName(f.getRefEntityName()), field_name);
            }
            if (f.isUDFFieldHolder())
            {
                f = UDFValueHandler.getDynamicField(f, field_name);
            }
        }
        else
        {
            f = EntityFields.getFieldByName(Entity.getByName(entityName), field_name);
        }
        return f;

    }

    /**
     * This method is used for returing the Field details of the given field string
     * The field_str is can be group.field_name or field_name directly
     *
     * @param productTypeId
     * @param field_str
     * @return
     */
    public Field getFieldDetailsForCriteria(Long productTypeId, String field_str)
    {
        // Only a two-part "group.field" string is split. Any other string, including one with more
        // than one dot, is used whole as the group with a null field name.
        String[] nameArr = field_str.split("[.]");
        String groupname = null;
        String fieldname = null;
        if (nameArr.length == 2)
        {
            groupname = nameArr[0];
            fieldname = nameArr[1];
        }
        else
        {
            groupname = field_str;
        }
        Field f = getFieldDetailsToDisplay(productTypeId, groupname, fieldname);
        return f;
    }

    /**
     * This method is used for getting the select query for the give bean
     *
     * @param bean
     * @param endTime
     * @param startTime
     * @param listinfo
     * @return
     * @throws Exception
     */
    private SelectQueryImpl getFieldSelectQuery(BookingFieldBean bean, ListInfo listinfo, Long startTime, Long endTime, JSONObject userCriteria) throws Exception
    {
        Long productTypeId = bean.getProductTypeId();
        String group = bean.getGroupName();

        String entityName =  getEntityNameForProductType(productTypeId);

        Field f = null;

        if ((bean.getGroupName() != null) && (!"".equals(group)))
        {
            f = EntityFields.getFieldByName(Entity.getByName(entityName), group);
        }
        else
        {
            f = EntityFields.getFieldByName(Entity.getByName(entityName), bean.getFieldName());
        }

        // The key starts as the identifier of the group's entity. It is replaced by the identifier
        // of the resolved field's entity when that differs, and the UDF template key takes
        // precedence over both. It feeds the mapping joins and the MAX column.
        Field primaryfield = EntityFields.getIdentifierField(f.getEntity());
        String primarykey = primaryfield.getColumnName();

        Field field = this.getFieldDetailsForQuery(bean.getProductTypeId(), bean.getGroupName(), bean.getFieldName());

        if (!entityName.equals(field.getEntity().getName()))
        {
            primaryfield = EntityFields.getIdentifierField(field.getEntity());
            primarykey = primaryfield.getColumnName();
        }
        if (f.getUdfTemplateTablePK() != null)
        {
            primarykey = f.getUdfTemplateTablePK();
        }

        String tableName = field.getTableName();
        String colName = field.getColumnName();
        String[] cTypeIds =
        {
            "COMPONENTTYPEID"
        };
        String[] compIds =
        {
            "COMPONENTID"
        };
        String[] resIds =
        {
            "RESOURCEID"
        };

        String[] mappingIds = new String[1];
        mappingIds[0] = primarykey;

        // The base query covers loanable resources joined to their location, keeping only rows
        // whose value column is non-null.
        SelectQueryImpl sQuery = new SelectQueryImpl(Table.getTable("Resources"));

        sQuery.addJoin(new Join("Resources", "ResourceLocation", resIds, resIds, 1));

        Criteria criteria = new Criteria(Column.getColumn("Resources", "ISLOANABLE"), Boolean.TRUE, 0);

        criteria = criteria.and(Column.getColumn(tableName, colName), null, 1);

        if ("workstation".equals(entityName))
        {
            sQuery.addJoin(QueryUtil.getJoin("Resources", "SystemInfo", "RESOURCEID", "WORKSTATIONID", 1));

            boolean isServer = true;

            // isServer is false only when the product type equals the Workstation type id. Every
            // other product type on this entity is treated as a server.
            Long wsID = AssetUtil.getInstance().getComponentTypeId(AssetUtil.getInstance().getEditedProductType("Workstation"));
            if (wsID.equals(productTypeId))
            {
                isServer = false;
            }

            criteria = criteria.and(Column.getColumn("SystemInfo", "ISSERVER"), isServer, 0);

            if (tableName.equals("OsInfo") || tableName.equals("ProcessorInfo") || tableName.equals("MemoryInfo") || tableName.equals("Workstation_Fields"))
            {
                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", tableName, "WORKSTATIONID", "WORKSTATIONID", 1));
            }
            if (tableName.equals("ComponentDefinition"))
            {
                sQuery.addJoin(new Join("Resources", tableName, mappingIds, mappingIds, 1));
            }
        }
        else
        {

            // Other entities reach the product type through ComponentDefinition and ComponentType,
            // filtered on the given product type id.
            sQuery.addJoin(new Join("Resources", "ComponentDefinition", compIds, compIds, 1));
            sQuery.addJoin(new Join("ComponentDefinition", "ComponentType", cTypeIds, cTypeIds, 1));

            criteria = criteria.and(Column.getColumn("ComponentType", "COMPONENTTYPEID"), productTypeId, 0);

        }

        if (tableName.equals("Resource_Fields"))
        {
            sQuery.addJoin(new Join("Resources", tableName, mappingIds, mappingIds, 1));
        }

        Criteria searchCri = null;

        if (listinfo.getSearchInput() != null)
        {
            for (ListInfo.SearchInput searchInput : listinfo.getSearchInput())
            {
                String fieldValue = searchInput.getFieldValue();

                // Each search term is wrapped in '*' on both sides, and several terms are OR-ed
                // before merging into the base criteria.
                fieldValue = "*" + fieldValue + "*";
                Column scol = Column.getColumn(tableName, colName);
                if (searchCri == null)
                {
                    searchCri = new Criteria(scol, fieldValue, 2);
                }
                else
                {
                    searchCri = searchCri.or(scol, fieldValue, 2);
                }
            }
            criteria = SDPAPIUtil.mergeCriteria(criteria, searchCri);
        }

        boolean isAdminSettingsPage = false;
        if (ServiceDeskUtil.getInstance().isUserContainsRole("BookingAdmin"))
        {
            JSONObject listInfoObj = listinfo.getListInfo();
            if (listInfoObj != null && !listInfoObj.isNull("filter_by") && !listInfoObj.optJSONObject("filter_by").isNull("name"))
            {
                JSONObject filterBy = listInfoObj.optJSONObject("filter_by");
                if (filterBy != null && "booking_settings".equals(filterBy.optString("name")))
                {
                    isAdminSettingsPage = true;
                }
            }
        }

        if (!isAdminSettingsPage)
        {
            Long siteId = ServiceDeskUtil.getInstance().getUserSite(MDHThreadLocal.getUserId());
            // A site of -1 becomes null before it is used in the SITEID criterion.
            if (siteId == -1L)
            {
                siteId = null;
            }

            criteria = criteria.and(QueryUtil.getCriteria("ResourceLocation", "SITEID", siteId, 0));

            if (startTime != null && endTime != null)
            {
                if (userCriteria != null)
                {
                    //Validate the criteria for the product type
                    JSONObject validCri = AssetBookingUtil.getInstance().getValidCriteria(userCriteria, productTypeId);
                    if (validCri == null)
                    {
                        userCriteria = null;
                    }
                    else
                    {
                        // Tables already in the query, or the field's own table, are skipped so
                        // each joins once. The rest are joined so the user criteria columns
                        // resolve.
                        List tables = sQuery.getTableList();
                        List tablenames = new ArrayList();
                        for (Object table : tables)
                        {
                            Table str = (Table) table;
                            tablenames.add(str.getTableName());
                        }
                        if ("workstation".equals(entityName))
                        {
                            if (!(tablenames.contains("OsInfo")) && !(tableName.equals("OsInfo")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "OsInfo", "WORKSTATIONID", "WORKSTATIONID", 1));
                            }
                            if (!(tablenames.contains("Workstation_Fields")) && !(tableName.equals("Workstation_Fields")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "Workstation_Fields", "WORKSTATIONID", "WORKSTATIONID", 1));
                            }
                            if (!(tablenames.contains("MemoryInfo")) && !(tableName.equals("MemoryInfo")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "MemoryInfo", "WORKSTATIONID", "WORKSTATIONID", 1));
                            }
                            if (!(tablenames.contains("ProcessorInfo")) && !(tableName.equals("ProcessorInfo")))
                            {
                                sQuery.addJoin(QueryUtil.getJoin("SystemInfo", "ProcessorInfo", "WORKSTATIONID", "WORKSTATIONID", 1));
                            }
                        }
                        if (!(tablenames.contains("Resource_Fields")) && !(tableName.equals("Resource_Fields")))
                        {
                            sQuery.addJoin(QueryUtil.getJoin("Resources", "Resource_Fields", "RESOURCEID", "RESOURCEID", 1));
                        }
                    }
                }

                // This assignment replaces the criteria built above (loanable, non-null, search
                // and site). When both times are given, only the booking criteria applies.
                Criteria bookingCri = constructBookingCriteria(startTime, endTime, productTypeId, userCriteria, siteId, null, null, Boolean.FALSE, null);
                criteria = bookingCri;
            }
        }
        sQuery.setCriteria(criteria);

        Column col = Column.getColumn(tableName, colName);
        sQuery.addSelectColumn(col);

        // The value column is grouped, so each distinct value yields one row. The key is added as
        // MAX under its own column name and alias so the row still carries an identifier.
        Column c = Column.getColumn(tableName, primarykey).maximum();
        c.setColumnName(primarykey);
        c.setColumnAlias(primarykey);
        c.setTableAlias(tableName);
        sQuery.addSelectColumn(c);

        boolean sortAsc = true;

        JSONObject listInfoJSON = listinfo.getListInfo();
        int row_count = 10;

        // The row count defaults to 10 and is capped at 100. The start index defaults to 1, and
        // the sort is ascending unless sort_order says otherwise.
        if (listInfoJSON.has("row_count"))
        {
            row_count = listinfo.getRowCount();
            row_count = Math.min(row_count, 100);
        }
        int start_index = 1;

        if (listInfoJSON.has("start_index"))
        {
            start_index = listinfo.getStartIndex();
        }
        if (listInfoJSON.has("sort_order"))
        {
            sortAsc = "asc".equalsIgnoreCase(listInfoJSON.optString("sort_order"));
        }
        Range range = new Range(start_index, row_count);
        sQuery.setRange(range);

        SortColumn sort = new SortColumn(Column.getColumn(tableName, colName), sortAsc);
        sQuery.addSortColumn(sort);

        List list = new ArrayList(1);
        list.add(Column.getColumn(tableName, colName));
        GroupByClause groupby = new GroupByClause(list);

        sQuery.setGroupByClause(groupby);

        return sQuery;
    }

    /**
     *
     * This is used for returning the display value of the given object.
     *
     * @param value
     * @param f
     * @return
     */
    private String getDisplayValue(Object value, Field f)
    {
        String display_value = "";
        if (value != null)
        {
            // The gigabyte conversion applies when the field type string is "long", in any case. A
            // JSONArray is joined with ", ".
            if (f != null && "long".equalsIgnoreCase(f.getFieldType().getTypeAsStr()))
            {
                long valueInLong = (Long) value;
                // Byte counts are shown in whole gigabytes. The decimal divisor is tried first and
                // kept when it gives a whole number, otherwise the binary divisor is used. For
                // example, 16000000000 gives 16.0 and 17179869184 gives 16.0 after the retry, so
                // both read "16 GB". Anything below one unit is shown as "1 GB".
                double to_value = valueInLong / (1000 * 1000 * 1000.0);
                if (Math.round(to_value) != to_value)
                {
                    to_value = valueInLong / (1024 * 1024 * 1024.0);
                }
                long convertedValue = Math.round(to_value);
                if (convertedValue < 1)
                {
                    convertedValue = 1;
                }
                value = convertedValue + " GB";
            }
            else if (value instanceof JSONArray)
            {
                StringBuilder convertedValue = new StringBuilder();
                JSONArray values = (JSONArray) value;
                int len = values.length();
                for (int i = 0; i < len; i++)
                {
                    if (i != 0)
                    {
                        convertedValue.append(", ");
                    }
                    convertedValue.append(values.optString(i));
                }
                value = convertedValue.toString();
            }
            display_value = value.toString();
        }
        return display_value;
    }

    /**
     * This method is used for returning a JSON with value and display value of the given object
     *
     * @param value
     * @return
     */
    private JSONObject getDisplayJSON(Object value)
    {
        JSONObject valueJSON = new JSONObject();
        String display_value = "";
        if (value != null)
        {
            if (value instanceof Long)
            {
                long valueInLong = (Long) value;

                // The long is read as bytes and rounded to binary gigabytes, clamped to at least
                // 1. The returned range is plus or minus 512 MiB around that size, so later
                // matching catches nearby raw sizes. For 8589934592 this gives value 8, min-value
                // 8053063680 and max-value 9126805504.
                double to_value = valueInLong / (1024 * 1024 * 1024.0);
                long convertedValue = Math.round(to_value);
                long minValue = 1;
                if (convertedValue < 1)
                {
                    convertedValue = 1;
                }

                // At 1 GB the lower bound stays 1, so every positive size up to 1610612736 bytes
                // falls inside the range. The multiplication is on a long because convertedValue
                // is long.
                if (convertedValue > 1)
                {
                    minValue = (convertedValue * 1024 * 1024 * 1024) - (512 * 1024 * 1024);
                }

                long maxvalue = (convertedValue * 1024 * 1024 * 1024) + (512 * 1024 * 1024);

                valueJSON.put("min-value", minValue);
                valueJSON.put("max-value", maxvalue);
                valueJSON.put("value", convertedValue);

                display_value = convertedValue + " GB";
            }
            else
            {
                valueJSON.put("value", value);
                display_value = value.toString();
            }
        }
        valueJSON.put("display_value", display_value);
        return valueJSON;
    }

}
