package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;

/**
 * Stand-in for the persistence framework's query helper: joins by the foreign keys of the metadata.
 */
public class QueryConstructor {

    private QueryConstructor() {
    }

    /** The foreign key between two tables, in either direction, or null. */
    public static ForeignKeyDefinition getSuitableFK(String tableA, String tableB) {
        for (ForeignKeyDefinition fk : TableDefinition.get(tableA).getForeignKeys()) {
            if (fk.getParentTable().equalsIgnoreCase(tableB)) {
                return fk;
            }
        }
        for (ForeignKeyDefinition fk : TableDefinition.get(tableB).getForeignKeys()) {
            if (fk.getParentTable().equalsIgnoreCase(tableA)) {
                return fk;
            }
        }
        return null;
    }

    /** Adds a join to the table along the foreign key, from the key's other table; outer when asked. */
    public static void addJoin(SelectQuery query, String tableToJoin, ForeignKeyDefinition fk, boolean outerJoin) {
        int type = outerJoin ? Join.LEFT_JOIN : Join.INNER_JOIN;
        if (fk.getChildTable().equalsIgnoreCase(tableToJoin)) {
            query.addJoin(new Join(fk.getParentTable(), tableToJoin, new String[]{fk.getParentColumn()},
                    new String[]{fk.getChildColumn()}, type));
        } else {
            query.addJoin(new Join(fk.getChildTable(), tableToJoin, new String[]{fk.getChildColumn()},
                    new String[]{fk.getParentColumn()}, type));
        }
    }
}
