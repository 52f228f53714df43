/*
 * Tests ZRPostgresRestoreHandler's compatibility checks against a throwaway server home. setUp
 * copies build_info.properties and app.properties from the test resources into <temp>/home/conf
 * and points both server.home and PostgresRestoreHandler.SERVER_HOME at that home. backup() builds
 * real archives whose BackupSanity/conf files carry a chosen build number and oem flag, and
 * isBackupCompatible compares them with the home's. The version test instead writes
 * backuprestore.conf and version.conf straight into <home>/restoretemp, where isCompatibleVersion
 * reads them. tearDown clears server.home and the force-restore switch.
 */
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.mfw.VersionHandler;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import static org.junit.jupiter.api.Assertions.*;

class ZRPostgresRestoreHandlerTest {
    /**
     * values()[0] is the first declared constant, whatever its name. Every call in these tests
     * passes this same value.
     */
    private static final BackupRestoreConfigurations.RESET_MICKEY RESET = BackupRestoreConfigurations.RESET_MICKEY.values()[0];

    @TempDir
    Path dir;
    Path home;

    /**
     * Accepts even version numbers only, so version.conf values 4 and 3 give both outcomes. A
     * non-numeric version would throw NumberFormatException from parseInt.
     */
    public static class EvenVersionHandler implements VersionHandler {
        public boolean isCompatible(String version) {
            return Integer.parseInt(version) % 2 == 0;
        }
    }

    @BeforeEach
    void setUp() throws Exception {
        // createDirectories returns home/conf, so getParent yields the home folder itself.
        home = Files.createDirectories(dir.resolve("home/conf")).getParent();
        Path testHome = Path.of(getClass().getResource("/home/conf").toURI());
        Files.copy(testHome.resolve("build_info.properties"), home.resolve("conf/build_info.properties"));
        Files.copy(testHome.resolve("app.properties"), home.resolve("conf/app.properties"));
        System.setProperty("server.home", home.toString());
        // SERVER_HOME is read once when the class loads; each test points it at its own home
        PostgresRestoreHandler.SERVER_HOME = home.toString();
    }

    @AfterEach
    void tearDown() {
        System.clearProperty("server.home");
        System.clearProperty("zrop.force.restore");
    }

    private String backup(String name, String buildNumber) throws Exception {
        // Calling getParent twice turns <name>/BackupSanity/conf back into <name>, the folder that
        // gets zipped. With the first boolean false, its entries start at BackupSanity/.
        Path content = Files.createDirectories(dir.resolve(name + "/BackupSanity/conf")).getParent().getParent();
        Files.writeString(content.resolve("BackupSanity/conf/build_info.properties"), "BUILDNUMBER=" + buildNumber + "\nPRODUCT_NAME=Reports\n");
        Files.writeString(content.resolve("BackupSanity/conf/app.properties"), "is.op.oem=false\n");
        new ZRPostgresBackupHandler().zip(dir.toFile(), name + ".ezip", content.toFile(), false, true, null, null, "pw", null);
        return dir.resolve(name + ".ezip").toString();
    }

    @Test
    void backupOfSameBuildIsCompatibleOtherBuildOrPasswordIsNot() throws Exception {
        // With the home files copied in setUp, the archive built as 5100 must pass and the one
        // built as 5000 must fail.
        String same = backup("same", "5100");
        String other = backup("other", "5000");
        ZRPostgresRestoreHandler handler = new ZRPostgresRestoreHandler();

        assertTrue(handler.isBackupCompatible(same, RESET, "pw"));
        // The check must leave no tmp folder behind in the working directory.
        assertFalse(new File("tmp").exists());
        assertFalse(handler.isBackupCompatible(other, RESET, "pw"));
        // A wrong password makes the check return false instead of throwing.
        assertFalse(handler.isBackupCompatible(same, RESET, "wrong"));
        // Setting the home's is.op.oem to true makes even the 5100 archive fail, because its
        // app.properties says false.
        Files.writeString(home.resolve("conf/app.properties"), "is.op.oem=true\n");
        assertFalse(handler.isBackupCompatible(same, RESET, "pw"));

        // zrop.force.restore=true lets the 5000 archive through. tearDown clears the property.
        System.setProperty("zrop.force.restore", "true");
        assertTrue(handler.isBackupCompatible(other, RESET, "pw"));
    }

    @Test
    void versionsFromBackupConfAgainstSpecsOrVersionConf() throws Exception {
        // x.ezip does not exist, so every result below comes from the files placed in restoretemp
        // and Patch.
        Path temp = Files.createDirectories(home.resolve("restoretemp"));
        ZRPostgresRestoreHandler handler = new ZRPostgresRestoreHandler();

        Files.writeString(temp.resolve("backuprestore.conf"), "AllVersions=a\n");
        Properties props = new Properties();
        // AllVersions=a is refused when there is no Patch/specs.xml and no version.conf. The value
        // read from backuprestore.conf is also copied into the passed Properties.
        assertFalse(handler.isCompatibleVersion("x.ezip", props, "pw"));
        assertEquals("a", props.getProperty("AllVersions"));

        // Once <home>/Patch/specs.xml holds a, the same AllVersions is accepted.
        Files.createDirectories(home.resolve("Patch"));
        Files.writeString(home.resolve("Patch/specs.xml"), "a\n");
        assertTrue(handler.isCompatibleVersion("x.ezip", new Properties(), "pw"));
        Files.delete(home.resolve("Patch/specs.xml"));

        // An empty AllVersions is accepted without specs.xml.
        Files.writeString(temp.resolve("backuprestore.conf"), "AllVersions=\n");
        assertTrue(handler.isCompatibleVersion("x.ezip", new Properties(), "pw"));

        // When version.conf is present, its handler class decides: EvenVersionHandler refuses 3
        // and accepts 4.
        Files.writeString(temp.resolve("version.conf"), "handler=" + EvenVersionHandler.class.getName() + "\nversion=3\n");
        assertFalse(handler.isCompatibleVersion("x.ezip", new Properties(), "pw"));
        Files.writeString(temp.resolve("version.conf"), "handler=" + EvenVersionHandler.class.getName() + "\nversion=4\n");
        assertTrue(handler.isCompatibleVersion("x.ezip", new Properties(), "pw"));
        // A handler that cannot be loaded refuses the backup.
        Files.writeString(temp.resolve("version.conf"), "handler=NoSuchVersionHandler\nversion=4\n");
        assertFalse(handler.isCompatibleVersion("x.ezip", new Properties(), "pw"));

        // AllVersions=a with neither specs.xml nor version.conf failed at the start; with
        // zrop.force.restore=true the same case passes.
        Files.writeString(temp.resolve("backuprestore.conf"), "AllVersions=a\n");
        Files.delete(temp.resolve("version.conf"));
        System.setProperty("zrop.force.restore", "true");
        assertTrue(handler.isCompatibleVersion("x.ezip", new Properties(), "pw"));
    }
}
