// Example: does the scheduler's and the backup/restore framework's part for 001's plug-ins.
//   clean: one BackupDetails row (full, successful, not cleaned, ended when the file was last modified)
//          per *.ezip/*.zip in backup.directory goes into the in-memory store; then
//          ZROPBackupCleanerTask.executeTask runs and each row's BACKUP_ZIP_CLEANED and file are printed.
//   backup TYPE DIR ARCHIVE PASSWORD [FILE...]: ZRPostgresBackupHandler.isValid(backup.content.type=TYPE),
//          zip of DIR's files into ARCHIVE, then appendInZip of FILEs (relative to ARCHIVE's folder).
//   restore ARCHIVE PASSWORD: ZRPostgresRestoreHandler.isBackupCompatible; when true, as the restore
//          flow does, backuprestore.conf and version.conf are extracted into <home>/restoretemp, then
//          isCompatibleVersion.
// The framework calls the protected methods from its own package; here they are called by reflection.
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.postgres.ZRPostgresBackupHandler;
import com.adventnet.db.adapter.postgres.ZRPostgresRestoreHandler;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.adventnet.zoho.db.backup.ZROPBackupCleanerTask;
import com.adventnet.zoho.db.common.newscheduler.TaskContext;
import com.adventnet.zoho.db.onpremise.server.util.ZROPFileUtil;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class BackupExample {
    public static void main(String[] args) throws Exception {
        String mode = args.length > 0 ? args[0] : "";
        if (mode.equals("clean") && args.length == 1) {
            clean();
        } else if (mode.equals("backup") && args.length >= 5) {
            ZRPostgresBackupHandler handler = new ZRPostgresBackupHandler();
            Properties props = new Properties();
            props.setProperty("backup.content.type", args[1]);
            boolean valid = handler.isValid(props);
            System.out.println("isValid = " + valid);
            if (!valid) {
                return;
            }
            File archive = new File(args[3]).getAbsoluteFile();
            call(handler, "zip", archive.getParentFile(), archive.getName(), new File(args[2]), false, true, null, null, args[4], null);
            System.out.println("zip wrote " + archive);
            if (args.length > 5) {
                List<String> files = Arrays.asList(args).subList(5, args.length);
                call(handler, "appendInZip", archive.getPath(), files, args[4], null);
                System.out.println("appendInZip added " + files);
            }
        } else if (mode.equals("restore") && args.length == 3) {
            ZRPostgresRestoreHandler handler = new ZRPostgresRestoreHandler();
            String archive = new File(args[1]).getAbsolutePath();
            boolean compatible = (Boolean) call(handler, "isBackupCompatible", archive, BackupRestoreConfigurations.RESET_MICKEY.DEFAULT, args[2]);
            System.out.println("isBackupCompatible = " + compatible);
            if (!compatible) {
                return;
            }
            File temp = (File) call(handler, "getTempBackupDirectory");
            ZROPFileUtil.deleteDirectory(temp);
            call(handler, "unZip", new File(archive), temp, List.of("backuprestore.conf", "version.conf"), null, args[2]);
            System.out.println(temp + " holds " + Arrays.toString(temp.list()));
            Properties props = new Properties();
            System.out.println("isCompatibleVersion = " + call(handler, "isCompatibleVersion", archive, props, args[2]) + ", AllVersions = " + props.getProperty("AllVersions"));
        } else {
            System.err.println("usage: BackupExample clean | backup TYPE DIR ARCHIVE PASSWORD [FILE...] | restore ARCHIVE PASSWORD");
            System.exit(1);
        }
    }

    static void clean() throws Exception {
        File dir = new File(DbBackupTask.getBackupConfigurations().getProperty("backup.directory"));
        File[] zips = dir.listFiles((d, name) -> name.endsWith(".ezip") || name.endsWith(".zip"));
        zips = zips == null ? new File[0] : zips;
        Arrays.sort(zips);
        WritableDataObject rows = new WritableDataObject();
        for (File zip : zips) {
            Row row = new Row("BackupDetails");
            row.set("BACKUP_ZIPNAME", zip.getName());
            row.set("BACKUP_STATUS", BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue());
            row.set("BACKUP_ZIP_CLEANED", false);
            row.set("BACKUP_TYPE", BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP);
            row.set("BACKUP_ENDTIME", zip.lastModified());
            rows.addRow(row);
        }
        DataAccess.add(rows);
        new ZROPBackupCleanerTask().executeTask(new TaskContext());
        for (Iterator<Row> it = DataAccess.get("BackupDetails", null).getRows("BackupDetails"); it.hasNext();) {
            Row row = it.next();
            long days = (System.currentTimeMillis() - (Long) row.get("BACKUP_ENDTIME")) / 86400000L;
            System.out.println(row.getString("BACKUP_ZIPNAME") + " ended " + days + " days ago: BACKUP_ZIP_CLEANED = "
                    + row.get("BACKUP_ZIP_CLEANED") + ", zip left = " + new File(dir, row.getString("BACKUP_ZIPNAME")).exists());
        }
    }

    // Calls a (protected) method of the handler or of its framework base class by name.
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    try {
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                    }
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
