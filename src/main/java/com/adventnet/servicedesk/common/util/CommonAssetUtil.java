/*
 * Adds product types from the set-up form as ComponentType rows, and tells whether a resource
 * type's CREATECITYPE flag asks for a CI type. Numeric form fields arrive as text and a small
 * helper turns them into ids, or null when blank, before they are stored.
 */
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SetUpCommonForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import org.apache.struts.action.ActionForm;

/**
 * Asset set-up shared by the screens and the API: product types.
 */
public class CommonAssetUtil {

    private static final CommonAssetUtil INSTANCE = new CommonAssetUtil();

    private CommonAssetUtil() {
    }

    public static CommonAssetUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Adds the product type of the form (name, description, category, resource type) as a
     * ComponentType row; returns the data object holding it. The database refuses a duplicate name,
     * an unknown category or resource type, and a missing name.
     */
    public DataObject addProductTypeInfo(ActionForm form) throws Exception {
        // The cast throws ClassCastException for any form that is not a SetUpCommonForm.
        SetUpCommonForm setupForm = (SetUpCommonForm) form;
        Row row = new Row("ComponentType");
        row.set("COMPONENTTYPENAME", setupForm.getName());
        row.set("DESCRIPTION", setupForm.getDescription());
        // Blank category or resource type text is stored as null rather than a number.
        row.set("RESOURCECATEGORYID", idOf(setupForm.getCategory()));
        row.set("RESOURCETYPEID", idOf(setupForm.getResourceType()));
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        return DataAccessUtil.getInstance().add(dob);
    }

    /** Whether product types of the resource type get a CI type of their own. */
    public boolean creatableCIType(Long resourceTypeId) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("ResourceType", new Criteria(Column.getColumn("ResourceType", "RESOURCETYPEID"), resourceTypeId, Criteria.EQUAL));
        // An unknown id gives false, and so does a null or false CREATECITYPE; only a stored true
        // gives true.
        return !dob.isEmpty() && Boolean.TRUE.equals(dob.getFirstRow("ResourceType").getBoolean("CREATECITYPE"));
    }

    private static Long idOf(String value) {
        // Surrounding spaces are trimmed, so " 12 " gives 12. Null or blank gives null, and any
        // other non-numeric text makes Long.valueOf throw NumberFormatException.
        return value == null || value.trim().isEmpty() ? null : Long.valueOf(value.trim());
    }
}
