// Example: does the backup/restore host's part for ZRPostgresRestoreSanityChecker. Calls
// checkBackup and checkRestore(new RestoreResult(FOLDER, FILE)) and prints what they return and the
// Module rows then in the in-memory store. Run with -DIS_MULTIDB=false for the migration restore.
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.adapter.RestoreResult;
import com.adventnet.db.adapter.postgres.ZRPostgresRestoreSanityChecker;
import com.adventnet.persistence.DataAccess;

import java.util.Iterator;

public class SanityCheckExample {
    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: SanityCheckExample BACKUP_FOLDER BACKUP_FILE");
            System.exit(1);
        }
        ZRPostgresRestoreSanityChecker checker = new ZRPostgresRestoreSanityChecker();
        System.out.println("checkBackup = " + checker.checkBackup(new BackupResult()));
        System.out.println("checkRestore = " + checker.checkRestore(new RestoreResult(args[0], args[1])));
        for (Iterator<?> rows = DataAccess.get("Module", null).getRows("Module"); rows.hasNext();) {
            System.out.println("module " + rows.next());
        }
    }
}
