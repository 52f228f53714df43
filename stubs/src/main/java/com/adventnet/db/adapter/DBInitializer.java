// Stand-in for the framework's DB server initializer: whether the bundled cluster in
// <server.home>/pgsql/data runs, by pg_ctl status.
package com.adventnet.db.adapter;

public class DBInitializer {

    public boolean isServerStarted() throws Exception {
        return DBAdapter.pgCtl("status") == 0;
    }
}
