// Stand-in for the IAM client's request layer: it only keeps the TLS context and host name verifier
// that IAM calls are to use.
package com.adventnet.iam;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;

public class IAMPDU {

    private static SSLContext sslContext;
    private static HostnameVerifier hostnameVerifier;

    public static void setSSLTrustStore(SSLContext context, HostnameVerifier verifier) {
        sslContext = context;
        hostnameVerifier = verifier;
    }
}
