// Stand-in for the framework's PostgreSQL user tool, over JDBC as the super user: sets
// password_encryption to the "algorithm" property, creates the login role (or sets the password of
// an existing one) and, for the "readonly" role, grants CONNECT, USAGE on schema public and SELECT
// on its tables, now and by default. Names and passwords go in as parameters of format(%I, %L).
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.zoho.mickey.tools.CreateDBUser;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class CreatePostgresDBUser implements CreateDBUser {

    public CreatePostgresDBUser() {
    }

    @Override
    public void createUser(DBAdapter dbAdapter, String url, String superUser, String superUserPassword, String userName, String password, String role, Properties userProperties) throws Exception {
        if (!"readonly".equals(role)) {
            throw new IllegalArgumentException("Unsupported role: " + role);
        }
        try (Connection connection = DriverManager.getConnection(url, superUser, superUserPassword)) {
            execute(connection, "SELECT format('SET password_encryption = %L', ?)", userProperties.getProperty("algorithm", "scram-sha-256"));
            boolean exists;
            try (PreparedStatement ps = connection.prepareStatement("SELECT 1 FROM pg_roles WHERE rolname = ?")) {
                ps.setString(1, userName);
                try (ResultSet rs = ps.executeQuery()) {
                    exists = rs.next();
                }
            }
            execute(connection, exists ? "SELECT format('ALTER ROLE %I LOGIN PASSWORD %L', ?, ?)" : "SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', ?, ?)", userName, password);
            execute(connection, "SELECT format('GRANT CONNECT ON DATABASE %I TO %I', current_database(), ?)", userName);
            execute(connection, "SELECT format('GRANT USAGE ON SCHEMA public TO %I', ?)", userName);
            execute(connection, "SELECT format('GRANT SELECT ON ALL TABLES IN SCHEMA public TO %I', ?)", userName);
            execute(connection, "SELECT format('ALTER DEFAULT PRIVILEGES IN SCHEMA public GRANT SELECT ON TABLES TO %I', ?)", userName);
        }
    }

    /** Builds the statement with the server's format() from the values, then runs it. */
    private static void execute(Connection connection, String formatQuery, String... values) throws Exception {
        String sql;
        try (PreparedStatement ps = connection.prepareStatement(formatQuery)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                sql = rs.getString(1);
            }
        }
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
