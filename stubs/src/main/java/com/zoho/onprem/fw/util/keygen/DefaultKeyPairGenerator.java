// Stand-in for the framework's key pair generator base: when the subclass asks for a new key, makes a
// key pair with the JDK, encodes both keys with the subclass's encoder, hands them to the subclass and
// then calls its postProcess().
package com.zoho.onprem.fw.util.keygen;

import com.zoho.onprem.fw.functions.ThrowableFunction;

import java.nio.file.Path;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

public abstract class DefaultKeyPairGenerator {
    private final KeyPairAlgorithm algorithm;
    private final int keySize;

    protected DefaultKeyPairGenerator(KeyPairAlgorithm algorithm, int keySize) {
        this.algorithm = algorithm;
        this.keySize = keySize;
    }

    protected abstract boolean isNewKeyGenRequired();

    protected abstract void setPrivateKey(String privateKey);

    protected abstract void setPublicKey(String publicKey);

    protected abstract ThrowableFunction<Key, String> getKeyEncoder();

    protected abstract List<Path> filesToUpdateKey();

    protected abstract void postProcess();

    public void setKey() throws Exception {
        if (!isNewKeyGenRequired()) {
            return;
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm.name());
        generator.initialize(keySize);
        KeyPair keyPair = generator.generateKeyPair();
        ThrowableFunction<Key, String> encoder = getKeyEncoder();
        String privateKey = encoder.apply(keyPair.getPrivate());
        String publicKey = encoder.apply(keyPair.getPublic());
        setPrivateKey(privateKey);
        setPublicKey(publicKey);
        postProcess();
    }
}
