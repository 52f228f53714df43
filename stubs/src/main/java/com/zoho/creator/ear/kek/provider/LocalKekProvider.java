// Stand-in for the local key-encryption-key provider: create() writes a random 32-byte
// <server.home>/conf/MasterKey and a random 16-byte conf/MasterIv when they are absent, and keeps
// existing ones; a write failure is an EARException.
package com.zoho.creator.ear.kek.provider;

import com.zoho.ear.common.util.EARException;
import com.zoho.ear.common.util.RandomGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class LocalKekProvider implements EARKekProvider {

    public LocalKekProvider() {
    }

    @Override
    public void create() throws EARException {
        File conf = new File(System.getProperty("server.home", ".."), "conf");
        writeRandom(new File(conf, "MasterKey"), RandomGenerator.getAESKey());
        writeRandom(new File(conf, "MasterIv"), RandomGenerator.getAESIV());
    }

    private static void writeRandom(File file, byte[] bytes) throws EARException {
        if (file.exists()) {
            return;
        }
        try {
            Files.write(file.toPath(), bytes);
        } catch (IOException e) {
            throw new EARException("Cannot write " + file + ": " + e.getMessage());
        }
    }
}
