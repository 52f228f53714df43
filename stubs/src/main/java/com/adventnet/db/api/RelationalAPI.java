// Stand-in for the framework's relational API: only the DB adapter that
// PersistenceInitializer.initializeRelationalAPI made from conf/database_params.conf.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;

public class RelationalAPI {
    private static RelationalAPI instance;
    private final DBAdapter dbAdapter;

    private RelationalAPI(DBAdapter dbAdapter) {
        this.dbAdapter = dbAdapter;
    }

    public static synchronized void initialize(DBAdapter dbAdapter) {
        instance = new RelationalAPI(dbAdapter);
    }

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            throw new IllegalStateException("RelationalAPI is not initialized");
        }
        return instance;
    }

    public DBAdapter getDBAdapter() {
        return dbAdapter;
    }
}
