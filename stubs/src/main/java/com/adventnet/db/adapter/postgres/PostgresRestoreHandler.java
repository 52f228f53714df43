// Stand-in for the database adapter's PostgreSQL restore handler, the base the hosted plug-ins extend.
// No restore flow runs here: it offers the server home, the temp restore folder, the reading of a
// specs file and the extraction of a password-protected 7z archive (through SevenZipUtils).
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupErrors;
import com.adventnet.db.adapter.BackupRestoreException;
import com.zoho.framework.utils.archive.SevenZipUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

public class PostgresRestoreHandler {
    protected static String SERVER_HOME = System.getProperty("server.home");

    protected void unZip(File zipFile, File destination, List<String> includeFileList, List<String> excludeFileList, String password) throws BackupRestoreException {
        try {
            SevenZipUtils.unZip(zipFile, destination, includeFileList, excludeFileList, password);
        } catch (IOException e) {
            throw new BackupRestoreException(BackupErrors.PROBLEM_WHILE_UNZIPPING, e);
        }
    }

    protected File getTempBackupDirectory() {
        return new File(SERVER_HOME, "restoretemp");
    }

    protected String getAllVersions(File specsFile) throws IOException {
        return new String(Files.readAllBytes(specsFile.toPath()), StandardCharsets.UTF_8).trim();
    }
}
