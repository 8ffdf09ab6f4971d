package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The CMDB's CI types: the built-in ones (which the administrator may rename or hide) and those made
 * for product types.
 */
public class CMDBUtil {

    private static final CMDBUtil INSTANCE = new CMDBUtil();

    private CMDBUtil() {
    }

    public static CMDBUtil getInstance() {
        return INSTANCE;
    }

    /** The names of the hidden CI types. */
    public List getHiddenCITypeNames() throws Exception {
        List<String> names = new ArrayList<>();
        DataObject dob = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "ISHIDDEN"), true, 0));
        for (Iterator<Row> rows = dob.getRows("CIType"); rows.hasNext();) {
            names.add(rows.next().getString("CITYPENAME"));
        }
        return names;
    }

    /** The current name of the built-in CI type of the given default name, or null. */
    public String getEditedCIType(String defaultName) throws Exception {
        DataObject dob = DataAccessUtil.getInstance().get("CIType", new Criteria(Column.getColumn("CIType", "DEFAULTNAME"), defaultName, 0));
        return (String) dob.getFirstValue("CIType", "CITYPENAME");
    }

    /** Creates the CI type of a product type just added (its ComponentType row), of the same name. */
    public void createCITypeFormProductType(DataObject productTypeDO) throws Exception {
        Row productType = productTypeDO.getFirstRow("ComponentType");
        Row row = new Row("CIType");
        row.set("CITYPENAME", productType.get("COMPONENTTYPENAME"));
        row.set("COMPONENTTYPEID", productType.get("COMPONENTTYPEID"));
        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
        dob.addRow(row);
        DataAccessUtil.getInstance().add(dob);
    }
}
