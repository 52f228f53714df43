// Stand-in for the toolkit's 7z archiver. Writing encrypted 7z archives is handed on to Debian's
// 7zz (package 7zip): 7zz a -t7z -p<password> -mhe=on [-mmt=N] <archive> <entries> [-x!<entry>...].
// An existing archive is added to. Reading is left to commons-compress (SevenZFile).
package com.zoho.toolkit.commons.archive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

public class SevenZip {
    public static SevenZipCompress.Builder compressBuilder() {
        return new SevenZipCompress.Builder();
    }

    public void compress(SevenZipCompress compress) throws Exception {
        Path base = compress.getBaseDirectory().toAbsolutePath();
        Path archive = compress.getArchiveFile().toAbsolutePath();
        List<String> entries = new ArrayList<>();
        File workDir;
        switch (compress.getBaseDirInclusion()) {
            case ENTIRE:
                workDir = base.getParent().toFile();
                entries.add(base.getFileName().toString());
                break;
            case ONLY_FILES:
                workDir = base.toFile();
                entries.add("*");
                break;
            default:
                workDir = base.toFile();
                entries.addAll(compress.getEntriesToInclude());
                if (entries.isEmpty()) {
                    // 7zz given no names would add everything
                    return;
                }
        }
        // 7zz puts .7z after a name without extension, so such an archive is written under that name
        // and moved back.
        boolean noExtension = !archive.getFileName().toString().contains(".");
        Path target = noExtension ? archive.resolveSibling(archive.getFileName() + ".7z") : archive;
        if (noExtension && Files.exists(archive)) {
            Files.move(archive, target, StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> command = new ArrayList<>();
        command.add("7zz");
        command.add("a");
        command.add("-t7z");
        if (compress.getPassword() != null) {
            command.add("-p" + new String(compress.getPassword()));
            command.add("-mhe=on");
        }
        if (compress.getNoOfThreads() > 0) {
            command.add("-mmt=" + compress.getNoOfThreads());
        }
        command.add(target.toString());
        command.addAll(entries);
        for (String exclude : compress.getEntriesToExclude()) {
            command.add("-x!" + exclude);
        }
        Process process = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        int exitCode = process.waitFor();
        if (noExtension && Files.exists(target)) {
            Files.move(target, archive, StandardCopyOption.REPLACE_EXISTING);
        }
        if (exitCode != 0) {
            throw new IOException("7zz exited with " + exitCode + ": " + output);
        }
    }
}
