// Stand-in for the framework's 7z archive helper: only unZip, a real extraction of a (possibly
// password-protected) 7z archive with commons-compress; a file that is not a readable 7z archive throws.
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZipUtils {
    // The third and fourth arguments are not used here; the callers pass null.
    public static void unZip(File archive, File destination, Object unused1, Object unused2, String password) throws IOException {
        SevenZFile.Builder builder = SevenZFile.builder().setFile(archive);
        if (password != null) {
            builder.setPassword(password.toCharArray());
        }
        try (SevenZFile sevenZFile = builder.get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                Path target = destination.toPath().resolve(entry.getName());
                if (entry.isDirectory()) {
                    Files.createDirectories(target);
                    continue;
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = sevenZFile.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
