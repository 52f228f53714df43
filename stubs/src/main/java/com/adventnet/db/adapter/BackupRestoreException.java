// Stand-in for the database adapter's backup/restore failure: an error code and its cause, in the message.
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception {
    public BackupRestoreException(BackupErrors error, Throwable cause) {
        super(error + ": " + cause, cause);
    }
}
