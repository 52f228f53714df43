// Stand-in for the database adapter's PostgreSQL restore handler, the base the hosted plug-ins extend.
// No restore flow runs here: it offers the server home, the temp restore folder, the reading of a
// specs file and the extraction of a password-protected 7z archive (commons-compress).
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;

public class PostgresRestoreHandler {
    protected static String SERVER_HOME = System.getProperty("server.home");

    protected void unZip(File zipFile, File destination, List<String> includeFileList, List<String> excludeFileList, String password) throws BackupRestoreException {
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(zipFile).setPassword(password == null ? null : password.toCharArray()).get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if ((includeFileList != null && !listed(name, includeFileList)) || (excludeFileList != null && listed(name, excludeFileList))) {
                    continue;
                }
                File target = new File(destination, name);
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = sevenZFile.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_UNZIPPING, e);
        }
    }

    private static boolean listed(String name, List<String> paths) {
        for (String path : paths) {
            String p = path.replace('\\', '/').replace(File.separatorChar, '/');
            if (name.equals(p) || name.startsWith(p.endsWith("/") ? p : p + "/")) {
                return true;
            }
        }
        return false;
    }

    protected File getTempBackupDirectory() {
        return new File(SERVER_HOME, "restoretemp");
    }

    protected String getAllVersions(File specsFile) throws IOException {
        return new String(Files.readAllBytes(specsFile.toPath()), StandardCharsets.UTF_8).trim();
    }
}
