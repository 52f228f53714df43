// Stand-in for the framework's DB user tool: the interface its database-specific creators
// (CreatePostgresDBUser) implement.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;

import java.util.Properties;

public interface CreateDBUser {

    void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String role, Properties userProperties) throws Exception;
}
