/*
 * Copies a single file or a whole directory tree from one path to another, in the manner of cp -r.
 * copyDir chooses the destination and either calls copyFile directly or walks the source with
 * TreeCopier. TreeCopier creates each directory before its entries, copies each file that does not
 * match an excluded suffix, and restores directory modification times afterwards. Symbolic links
 * are followed, attributes are preserved and existing files are replaced. I/O errors on single
 * entries are logged and the walk goes on, so a partial copy can end without an exception.
 */
package com.zoho.servicelauncher.util;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemLoopException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.EnumSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FolderCopy {
    private static final Logger LOGGER = Logger.getLogger(FolderCopy.class.getName());
    /**
     * Answers the question: "Is it okay to overwrite the target file?".
     */
    static boolean okayToOverwrite(Path file) {
       // Returns true for every path, so prompting never blocks an overwrite.
       return true;
    }

    // when prompt is set, an existing target is only overwritten if okayToOverwrite allows it
    static void copyFile(Path source, Path target, boolean prompt, boolean preserve) {
        // REPLACE_EXISTING is in both option sets, so an existing target file is replaced whether
        // or not attributes are kept; failures are logged, not thrown.
        CopyOption[] options = (preserve) ?
            new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES, StandardCopyOption.REPLACE_EXISTING } :
            new CopyOption[] { StandardCopyOption.REPLACE_EXISTING };

        if (!prompt || Files.notExists(target) || okayToOverwrite(target)) {
            try {
                Files.copy(source, target, options);
            } catch (IOException x) {
                LOGGER.log(Level.SEVERE, "Unable to copy: {0}: {1}", new Object[] { source, x });
            }
        }
    }

   /**
    * A {@code FileVisitor} that copies a file-tree ("cp -r")
    */
    static class TreeCopier implements FileVisitor<Path> {
        private final Path source;
        private final Path target;
        private final boolean prompt;
        private final boolean preserve;
        /**
         * Suffixes matched against the whole path string; a null or empty list excludes nothing.
         */
        List<String> excludeFileExtns;

        TreeCopier(Path source, Path target, boolean prompt, boolean preserve, List<String> excludeFileExtns) {
            this.source = source;
            this.target = target;
            this.prompt = prompt;
            this.preserve = preserve;
            this.excludeFileExtns = excludeFileExtns;
        }

        // before visiting entries in a directory we copy the directory
        // (okay if directory already exists).
        @Override
        public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) {
            CopyOption[] options = (preserve) ?
                new CopyOption[] { StandardCopyOption.COPY_ATTRIBUTES } : new CopyOption[0];

            // Maps the visited directory onto the destination, e.g. source /a, target /b/a and dir
            // /a/x/y give /b/a/x/y. Copying a directory creates it empty, and its entries arrive
            // as separate visits.
            Path newdir = target.resolve(source.relativize(dir));
            try {
                Files.copy(dir, newdir, options);
            } catch (FileAlreadyExistsException ex) {
                LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
            } catch (IOException x) {
                LOGGER.log(Level.SEVERE, "Unable to create: {0}: {1}", new Object[] { newdir, x });
                // Any other creation failure skips the whole subtree, since its files would have
                // nowhere to go.
                return FileVisitResult.SKIP_SUBTREE;
            }
            return FileVisitResult.CONTINUE;
        }

        private boolean isExcludedFileExtn(Path file) {
            if(file!=null && this.excludeFileExtns!=null && !this.excludeFileExtns.isEmpty()){
                for(String excludedFileExtn:this.excludeFileExtns){
                    // Plain suffix match, e.g. ".log" excludes logs/server.log; only files from
                    // visitFile are checked, never directories.
                    if(file.toString().endsWith(excludedFileExtn))
                    {
                        LOGGER.log(Level.INFO, "Excluded file : {0}",file.toString());
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
            if(!isExcludedFileExtn(file)){
                copyFile(file, target.resolve(source.relativize(file)), prompt, preserve);
            }

            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
            // fix up modification time of directory when done
            if (exc == null && preserve) {
                Path newdir = target.resolve(source.relativize(dir));
                try {
                    FileTime time = Files.getLastModifiedTime(dir);
                    Files.setLastModifiedTime(newdir, time);
                } catch (IOException x) {
                    LOGGER.log(Level.SEVERE, "Unable to copy all attributes to: {0}: {1}", new Object[] { newdir, x });
                }
            }
            return FileVisitResult.CONTINUE;
        }

        @Override
        public FileVisitResult visitFileFailed(Path file, IOException exc) {
            // With FOLLOW_LINKS, a link back to an ancestor reports FileSystemLoopException; it is
            // logged and that entry is skipped.
            if(exc instanceof FileSystemLoopException){
                LOGGER.log(Level.SEVERE, "cycle detected: {0}", file);
            }else{
                LOGGER.log(Level.SEVERE, "Unable to copy: {0}: {1}", new Object[] { file, exc });
            }
            return FileVisitResult.CONTINUE;
        }
    }

    public static void copyDir(String srcDirPath,String destPath,boolean recursive,List<String> excludeFileExtensions) throws Exception{
         Path source = Paths.get(srcDirPath);
         Path target = Paths.get(destPath);

        // follow links when copying files
        EnumSet<FileVisitOption> opts = EnumSet.of(FileVisitOption.FOLLOW_LINKS);

        // check if target is a directory
        boolean isDir = Files.isDirectory(target);

        // copy source to target
        Path dest = (isDir) ? target.resolve(source.getFileName()) : target;
        if (recursive) {
            TreeCopier tc = new TreeCopier(source, dest, false, true,excludeFileExtensions);
            // No depth limit; prompt is off and attributes are preserved.
            Files.walkFileTree(source, opts, Integer.MAX_VALUE, tc);
        } else {
            // not recursive so source must not be a directory
            if (Files.isDirectory(source)) {
                LOGGER.log(Level.SEVERE, "{0}: is a directory%n", source);
                return;
            }
            copyFile(source, dest, false, true);
        }
    }
}
