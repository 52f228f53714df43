/*
 * Tests ZRPostgresBackupHandler's validity check and its password-protected 7z archive writing.
 * Each archive test builds a small content tree in a JUnit temp folder, calls zip or appendInZip
 * directly from the handler's own package, and reads the entry names back with Commons Compress.
 * content() builds the tree the archive tests start from, and files() lists an archive's file
 * entries using a given password. tearDown clears the dump-backup system property so a test that
 * sets it cannot leak into later tests.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreException;
import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.jupiter.api.Assertions.*;

class ZRPostgresBackupHandlerTest {
    @TempDir
    Path dir;

    @AfterEach
    void tearDown() {
        System.clearProperty("zrop.disable.dump.backup");
    }

    /**
     * Collects only file entries, so directory entries such as sub/ never reach the compared set.
     * The TreeSet sorts the names, and Set.equals ignores order anyway.
     */
    static Set<String> files(File archive, String password) throws Exception {
        Set<String> names = new TreeSet<>();
        try (SevenZFile sevenZFile = SevenZFile.builder().setFile(archive).setPassword(password.toCharArray()).get()) {
            for (SevenZArchiveEntry entry : sevenZFile.getEntries()) {
                if (!entry.isDirectory()) {
                    names.add(entry.getName());
                }
            }
        }
        return names;
    }

    /**
     * Creates content/a.txt, content/skip.log and content/sub/s.txt, then returns content rather
     * than content/sub. createDirectories returns the deepest folder, which is why getParent is
     * called.
     */
    private Path content() throws Exception {
        Path content = Files.createDirectories(dir.resolve("content/sub"));
        Files.writeString(content.resolve("s.txt"), "s");
        Files.writeString(content.getParent().resolve("a.txt"), "a");
        Files.writeString(content.getParent().resolve("skip.log"), "x");
        return content.getParent();
    }

    /**
     * isValid refuses backup.content.type dump while zrop.disable.dump.backup is unset and accepts
     * it once the property is "false". Binary is accepted with the property cleared again.
     */
    @Test
    void dumpBackupIsRefusedUnlessEnabled() throws Exception {
        Properties props = new Properties();
        props.setProperty("backup.content.type", "dump");
        assertFalse(new ZRPostgresBackupHandler().isValid(props));
        System.setProperty("zrop.disable.dump.backup", "false");
        assertTrue(new ZRPostgresBackupHandler().isValid(props));
        System.clearProperty("zrop.disable.dump.backup");
        props.setProperty("backup.content.type", "binary");
        assertTrue(new ZRPostgresBackupHandler().isValid(props));
    }

    @Test
    void zipWritesPasswordArchiveForEachInclusion() throws Exception {
        Path content = content();
        Path zips = Files.createDirectories(dir.resolve("zips"));
        ZRPostgresBackupHandler handler = new ZRPostgresBackupHandler();

        // With the first boolean false, the second true, no include list and skip.log excluded,
        // entries are relative to content: a.txt and sub/s.txt, with skip.log left out.
        handler.zip(zips.toFile(), "files.ezip", content.toFile(), false, true, null, List.of("skip.log"), "pw", "AES");
        assertEquals(Set.of("a.txt", "sub/s.txt"), files(zips.resolve("files.ezip").toFile(), "pw"));

        // A first boolean of true puts the content folder's own name in front of every entry. With
        // no exclusion list, skip.log is kept.
        handler.zip(zips.toFile(), "entire.ezip", content.toFile(), true, true, null, null, "pw", null);
        assertEquals(Set.of("content/a.txt", "content/skip.log", "content/sub/s.txt"), files(zips.resolve("entire.ezip").toFile(), "pw"));

        // A second boolean of false with the include list [sub] archives only that subtree, so the
        // result is sub/s.txt alone, without a.txt or skip.log.
        handler.zip(zips.toFile(), "some.ezip", content.toFile(), false, false, Arrays.asList("sub"), null, "pw", null);
        assertEquals(Set.of("sub/s.txt"), files(zips.resolve("some.ezip").toFile(), "pw"));

        // no content directory: entries are taken relative to the zip folder's parent
        handler.zip(zips.toFile(), "parent.ezip", null, false, false, Arrays.asList("content/a.txt"), null, "pw", null);
        assertEquals(Set.of("content/a.txt"), files(zips.resolve("parent.ezip").toFile(), "pw"));
    }

    @Test
    void appendInZipAddsWithSamePasswordAndFailsWithAnother() throws Exception {
        Path content = content();
        ZRPostgresBackupHandler handler = new ZRPostgresBackupHandler();
        // Archives content/sub into content/b.ezip, so at first it holds only s.txt. Names passed
        // to appendInZip resolve against the archive's folder, content, so a.txt lands at the top
        // level next to s.txt.
        handler.zip(content.toFile(), "b.ezip", content.resolve("sub").toFile(), false, true, null, null, "pw", null);

        handler.appendInZip(content.resolve("b.ezip").toString(), List.of("a.txt"), "pw", null);
        assertEquals(Set.of("a.txt", "s.txt"), files(content.resolve("b.ezip").toFile(), "pw"));

        // Appending with a password other than the archive's raises BackupRestoreException.
        assertThrows(BackupRestoreException.class,
                () -> handler.appendInZip(content.resolve("b.ezip").toString(), List.of("skip.log"), "other", null));
        // zip with a null password raises the same exception.
        assertThrows(BackupRestoreException.class,
                () -> handler.zip(content.toFile(), "c.ezip", content.toFile(), true, false, null, null, null, null));
    }
}
