// Stand-in for the database adapter's backup/restore failure: an error code and its cause.
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {
    private final BackupErrors error;

    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error + ": " + cause, cause);
        this.error = error;
    }

    public BackupErrors getError() {
        return error;
    }
}
