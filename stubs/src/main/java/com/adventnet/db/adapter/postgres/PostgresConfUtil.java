// Stand-in for the framework's pg_hba.conf editor: grantAccessForHost appends a
// "type db user host method" line to <server.home>/pgsql/data/pg_hba.conf, revokeAccessForHost
// removes the host lines of that db, host and method; with reload set, a running server rereads
// the file (pg_ctl reload).
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

public class PostgresConfUtil {

    public static void grantAccessForHost(String host, String db, String user, String method, String type, boolean reload) throws IOException {
        Path pgHba = getPgHbaConf();
        String content = Files.readString(pgHba);
        String line = type + " " + db + " " + user + " " + host + " " + method + "\n";
        Files.writeString(pgHba, content + (content.isEmpty() || content.endsWith("\n") ? "" : "\n") + line);
        if (reload) {
            reload();
        }
    }

    public static void revokeAccessForHost(String host, String db, boolean reload, String method) throws IOException {
        Path pgHba = getPgHbaConf();
        List<String> kept = Files.readAllLines(pgHba).stream().filter(l -> !isHostLine(l, host, db, method)).collect(Collectors.toList());
        Files.write(pgHba, kept);
        if (reload) {
            reload();
        }
    }

    private static boolean isHostLine(String line, String host, String db, String method) {
        String[] fields = line.trim().split("\\s+");
        return fields.length >= 5 && fields[0].startsWith("host") && fields[1].equals(db) && fields[3].equals(host) && fields[4].equals(method);
    }

    private static Path getPgHbaConf() {
        return new File(DBAdapter.getDataDir(), "pg_hba.conf").toPath();
    }

    private static void reload() throws IOException {
        try {
            if (DBAdapter.pgCtl("status") == 0 && DBAdapter.pgCtl("reload") != 0) {
                throw new IOException("pg_ctl reload failed");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }
}
