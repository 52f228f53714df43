// Stand-in for the hosted setup utilities: the setup name is the hostedIn system property.
package com.zoho.creator.onpremise.util;

public class HostedSetupUtil {
    public static final String SETUP_NAME = System.getProperty("hostedIn", "");
}
