package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

/**
 * Stand-in for the AD sync framework's domain store: the domains it syncs and how to reach their
 * domain controllers (ADSDomainSettings: DOMAIN_ID, DOMAIN_NAME, SERVER_NAME, PORT_NO, USER_NAME,
 * PASSWORD, NAMING_CONTEXT).
 */
public class ADSDomainHandler {

    public static JSONObject getDomainDetails(String domainName) throws Exception {
        return new JSONObject(settings(domainName).getValues());
    }

    /** The domain's settings as strings, as {@link com.calvodex.ads.fw.jni.ADSNativeHandler} connects with them. */
    public static Properties getDomainCredentialValues(String domainName) throws Exception {
        Properties values = new Properties();
        settings(domainName).getValues().forEach((column, value) -> {
            if (value != null) {
                values.setProperty(column, value.toString());
            }
        });
        return values;
    }

    public static List<String> getDomainNames() throws DataAccessException {
        List<String> names = new ArrayList<>();
        Iterator<Row> rows = CommonUtil.getPersistence().get("ADSDomainSettings", null).getRows("ADSDomainSettings");
        while (rows.hasNext()) {
            names.add(rows.next().getString("DOMAIN_NAME"));
        }
        return names;
    }

    private static Row settings(String domainName) throws Exception {
        DataObject dob = CommonUtil.getPersistence().get("ADSDomainSettings", new Criteria(Column.getColumn("ADSDomainSettings", "DOMAIN_NAME"), domainName, Criteria.EQUAL));
        if (dob.isEmpty()) {
            throw new Exception("The domain " + domainName + " is not configured");
        }
        return dob.getFirstRow("ADSDomainSettings");
    }
}
