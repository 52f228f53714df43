// Stand-in for the encryption agent's random generator: a fresh AES-256 key and a 16-byte IV from
// SecureRandom.
package com.zoho.ear.common.util;

import java.security.SecureRandom;

public class RandomGenerator {
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] getAESKey() {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        return key;
    }

    public static byte[] getAESIV() {
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        return iv;
    }
}
