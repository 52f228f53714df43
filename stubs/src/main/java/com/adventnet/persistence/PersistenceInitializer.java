// Stand-in for the framework's persistence start-up: no database is populated here. isColdStart()
// is true on the first start of a server home (no conf/Persistence/initialized marker yet) and
// false on later ones; the answer is fixed for the JVM at the first call. addModule adds a Module
// row {MODULENAME} to the in-memory table store (see DataAccess) unless one with that name exists.
// initializeRelationalAPI(confDir) reads confDir/database_params.conf (fails when it is missing) into
// the DB adapter that RelationalAPI.getInstance().getDBAdapter() then gives.
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;

public class PersistenceInitializer {
    private static Boolean coldStart;

    public static synchronized void addModule(String moduleName) throws DataAccessException {
        if (DataAccess.get("Module", new Criteria(Column.getColumn("Module", "MODULENAME"), moduleName, Criteria.EQUAL)).isEmpty()) {
            DataObject dataObject = new WritableDataObject();
            Row row = new Row("Module");
            row.set("MODULENAME", moduleName);
            dataObject.addRow(row);
            DataAccess.add(dataObject);
        }
    }

    public static synchronized void initializeRelationalAPI(String confDir) throws Exception {
        RelationalAPI.initialize(new DBAdapter(FileUtils.readPropertyFile(new File(confDir, "database_params.conf"))));
    }

    public static synchronized boolean isColdStart() {
        if (coldStart == null) {
            File marker = new File(System.getProperty("server.home", ".."), "conf" + File.separator + "Persistence" + File.separator + "initialized");
            coldStart = !marker.exists();
            if (coldStart) {
                marker.getParentFile().mkdirs();
                try {
                    marker.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException("Cannot mark " + marker + " as initialized", e);
                }
            }
        }
        return coldStart;
    }
}
