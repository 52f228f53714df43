// Stand-in for the product's file helper: deletes one file.
package com.adventnet.zoho.db.util;

import java.io.File;

public class ZDBFileUtil {
    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }
}
