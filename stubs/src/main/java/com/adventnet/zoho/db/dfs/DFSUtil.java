// Stand-in for the product's file-storage helper: copies a stream into another, then closes the
// output.
package com.adventnet.zoho.db.dfs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DFSUtil {
    public static void writeIpInOut(OutputStream out, InputStream in) throws IOException {
        try {
            in.transferTo(out);
        } finally {
            out.close();
        }
    }
}
