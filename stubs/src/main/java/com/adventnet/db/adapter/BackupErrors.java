// Stand-in for the database adapter's backup/restore error codes.
package com.adventnet.db.adapter;

public enum BackupErrors {
    PROBLEM_WHILE_ZIPPING,
    PROBLEM_WHILE_UNZIPPING
}
