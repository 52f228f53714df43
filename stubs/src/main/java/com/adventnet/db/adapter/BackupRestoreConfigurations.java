// Stand-in for the database adapter's backup/restore settings: only the constants the backup cleaner
// and the restore handler name.
package com.adventnet.db.adapter;

public class BackupRestoreConfigurations {
    public enum BACKUP_STATUS {
        BACKUP_SUCCESSFULLY_COMPLETED(1),
        RESTORED_BACKUP(2);

        private final int value;

        BACKUP_STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum BACKUP_TYPE {
        FULL_BACKUP
    }

    public enum RESET_MICKEY {
        DEFAULT
    }
}
