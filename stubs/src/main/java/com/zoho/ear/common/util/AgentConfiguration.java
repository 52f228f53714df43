// Stand-in for the encryption-at-rest agent's settings: keeps the standalone mode flag.
package com.zoho.ear.common.util;

public class AgentConfiguration {

    private static boolean standAloneMode;

    public static void setStandAloneMode(boolean standAlone) {
        standAloneMode = standAlone;
    }
}
