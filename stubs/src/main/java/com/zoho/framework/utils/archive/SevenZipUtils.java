// Stand-in for the framework's 7z archive helper: only unZip, a real extraction of a (possibly
// password-protected) 7z archive with commons-compress, limited to the included entries or folders and
// leaving out the excluded ones (null: no limit); a file that is not a readable 7z archive throws.
package com.zoho.framework.utils.archive;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;

public class SevenZipUtils {
    public static void unZip(File archive, File destination, List<String> include, List<String> exclude, String password) throws IOException {
        SevenZFile.Builder builder = SevenZFile.builder().setFile(archive);
        if (password != null) {
            builder.setPassword(password.toCharArray());
        }
        try (SevenZFile sevenZFile = builder.get()) {
            SevenZArchiveEntry entry;
            while ((entry = sevenZFile.getNextEntry()) != null) {
                String name = entry.getName().replace('\\', '/');
                if ((include != null && !listed(name, include)) || (exclude != null && listed(name, exclude))) {
                    continue;
                }
                Path target = destination.toPath().resolve(name);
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

    private static boolean listed(String name, List<String> paths) {
        for (String path : paths) {
            String p = path.replace('\\', '/').replace(File.separatorChar, '/');
            if (name.equals(p) || name.startsWith(p.endsWith("/") ? p : p + "/")) {
                return true;
            }
        }
        return false;
    }
}
