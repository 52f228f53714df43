// Stand-in for the on-premise server's file helper: deletes a folder with everything in it.
package com.adventnet.zoho.db.onpremise.server.util;

import java.io.File;

public class ZROPFileUtil {
    public static boolean deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteDirectory(child);
            }
        }
        return directory.delete();
    }
}
