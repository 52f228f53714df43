// Stand-in for the high-availability take-over handler: no standby takes over here.
package com.zoho.creator.onpremise.ha;

public class HATakeOverHandler {
    public static boolean isStandbyTakeOver = false;
}
