// Stand-in for the framework's adapter of the bundled PostgreSQL: the properties of
// conf/database_params.conf, and start/stop of the cluster in <server.home>/pgsql/data through
// pg_ctl (from <server.home>/pgsql/bin if present, else Debian's /usr/lib/postgresql/<major>/bin).
// pg_ctl refuses root, so as root it runs as the owner of the data folder (runuser -u <owner> --).
package com.adventnet.db.adapter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class DBAdapter {
    private static final Logger LOGGER = Logger.getLogger(DBAdapter.class.getName());
    private final Properties dbProps;
    private final DBInitializer dbInitializer = new DBInitializer();

    public DBAdapter(Properties dbProps) {
        this.dbProps = dbProps;
    }

    public Properties getDBProps() {
        return dbProps;
    }

    public DBInitializer getDBInitializer() {
        return dbInitializer;
    }

    public void startDB(String url, String userName, String password) throws Exception {
        if (pgCtl("-w", "-l", new File(getDataDir(), "pg_ctl.log").getPath(), "start") != 0) {
            throw new IllegalStateException("Unable to start the DB server in " + getDataDir());
        }
    }

    public void stopDB(String url, String userName, String password) throws Exception {
        if (pgCtl("-w", "-m", "fast", "stop") != 0) {
            throw new IllegalStateException("Unable to stop the DB server in " + getDataDir());
        }
    }

    public static File getDataDir() {
        return new File(System.getProperty("server.home", ".."), "pgsql" + File.separator + "data");
    }

    /**
     * Runs pg_ctl -D <data dir> with args and returns its exit code; its output is logged.
     */
    public static int pgCtl(String... args) throws IOException, InterruptedException {
        File dataDir = getDataDir();
        List<String> cmd = new ArrayList<>();
        if ("root".equals(System.getProperty("user.name")) && dataDir.exists()) {
            cmd.addAll(Arrays.asList("runuser", "-u", Files.getOwner(dataDir.toPath()).getName(), "--"));
        }
        cmd.addAll(Arrays.asList(new File(getBinDir(dataDir), "pg_ctl").getPath(), "-D", dataDir.getAbsolutePath()));
        cmd.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        LOGGER.info(String.join(" ", cmd) + " -> " + exitCode + "\n" + output);
        return exitCode;
    }

    private static File getBinDir(File dataDir) throws IOException {
        File bundled = new File(dataDir.getParentFile(), "bin");
        if (bundled.isDirectory()) {
            return bundled;
        }
        File versionFile = new File(dataDir, "PG_VERSION");
        String major = versionFile.exists() ? Files.readString(versionFile.toPath()).trim() : null;
        File debian = new File("/usr/lib/postgresql");
        if (major == null) {
            String[] majors = debian.list();
            if (majors != null && majors.length > 0) {
                Arrays.sort(majors);
                major = majors[majors.length - 1];
            }
        }
        return new File(debian, major + File.separator + "bin");
    }
}
