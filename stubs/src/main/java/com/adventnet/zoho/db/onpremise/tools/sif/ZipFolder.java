// Stand-in for the framework's folder zipper: writes a real zip of srcDir to destZip (JDK zip),
// entries named relative to srcDir.
package com.adventnet.zoho.db.onpremise.tools.sif;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFolder {
    private final File srcDir;
    private final ZipOutputStream out;

    public ZipFolder(String srcDir, String destZip) throws IOException {
        this.srcDir = new File(srcDir);
        if (!this.srcDir.isDirectory()) {
            throw new IOException("Folder to zip not found: " + srcDir);
        }
        this.out = new ZipOutputStream(new FileOutputStream(destZip));
    }

    public void zip() throws IOException {
        add(srcDir, "");
        out.finish();
    }

    private void add(File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                out.putNextEntry(new ZipEntry(name + "/"));
                out.closeEntry();
                add(child, name + "/");
            } else {
                out.putNextEntry(new ZipEntry(name));
                Files.copy(child.toPath(), out);
                out.closeEntry();
            }
        }
    }

    public void closeAll() throws IOException {
        out.close();
    }
}
