// Stand-in for the framework's key pair algorithm names, as the JDK's KeyPairGenerator knows them.
package com.zoho.onprem.fw.util.keygen;

public enum KeyPairAlgorithm {
    RSA
}
