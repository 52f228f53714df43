// Stand-in for the encryption-at-rest DB agent: keeps the org id interface class name, the org id
// switch and the common service name; nothing is encrypted here.
package com.zoho.ear.dbencryptagent;

public class DBEncryptAgent {

    private static String earOrgIdInterface;
    private static boolean orgIdEnabled = true;
    private static String commonServiceName;

    public static void setEAROrgIdInterface(String className) {
        earOrgIdInterface = className;
    }

    public static void disableOrgID() {
        orgIdEnabled = false;
    }

    public static void setCommonServiceName(String serviceName) {
        commonServiceName = serviceName;
    }
}
