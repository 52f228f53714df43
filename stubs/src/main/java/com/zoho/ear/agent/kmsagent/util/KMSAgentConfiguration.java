// Stand-in for the encryption-at-rest KMS agent's settings: keeps the master interface class name;
// a blank name is refused with an EARException.
package com.zoho.ear.agent.kmsagent.util;

import com.zoho.ear.common.util.EARException;

public class KMSAgentConfiguration {

    private static String kmsMasterInterfaceClass;

    public static void setKMSMasterInterfaceClass(String className) throws EARException {
        if (className == null || className.isBlank()) {
            throw new EARException("KMS master interface class name is empty");
        }
        kmsMasterInterfaceClass = className;
    }
}
