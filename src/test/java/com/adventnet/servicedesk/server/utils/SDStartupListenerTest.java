package com.adventnet.servicedesk.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.testsupport.TestApp;

import java.io.File;

import org.junit.jupiter.api.Test;

class SDStartupListenerTest {

    @Test
    void startCreatesTheDatabaseFromSchemaAndSeedData() throws Exception {
        TestApp.start();
        assertTrue(new File(TestApp.home(), "db/servicedesk.mv.db").isFile());
        DataObject roles = DataAccessUtil.getInstance().get("SDRole", new Criteria(Column.getColumn("SDRole", "NAME"), "SDAdmin", 0));
        assertEquals(1L, roles.getFirstValue("SDRole", "ROLEID"));
    }
}
