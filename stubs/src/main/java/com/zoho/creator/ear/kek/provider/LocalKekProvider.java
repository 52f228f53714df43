// Stand-in for the local key-encryption-key provider: create() writes a random 32-byte
// <server.home>/conf/MasterKey and a random 16-byte conf/MasterIv when they are absent, and keeps
// existing ones; a write failure is an EARException.
package com.zoho.creator.ear.kek.provider;

import com.zoho.ear.common.util.EARException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.SecureRandom;

public class LocalKekProvider implements EARKekProvider {

    public LocalKekProvider() {
    }

    @Override
    public void create() throws EARException {
        File conf = new File(System.getProperty("server.home", ".."), "conf");
        writeRandom(new File(conf, "MasterKey"), 32);
        writeRandom(new File(conf, "MasterIv"), 16);
    }

    private static void writeRandom(File file, int length) throws EARException {
        if (file.exists()) {
            return;
        }
        byte[] bytes = new byte[length];
        new SecureRandom().nextBytes(bytes);
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new EARException("Cannot write " + file + ": " + e.getMessage());
        }
    }
}
