// Stand-in for the IAM helper of a standalone app server: no IAM server runs here, so the private
// key of the internal requests is not fetched; populatePrivateKey() only logs that it was asked.
package com.zoho.creator.onpremise.util;

import java.util.logging.Logger;

public class CreatorOPIAMUtil {
    private static final Logger LOGGER = Logger.getLogger(CreatorOPIAMUtil.class.getName());

    public static void populatePrivateKey() {
        LOGGER.info("No IAM server here: the private key is not populated");
    }
}
