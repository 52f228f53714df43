// Stand-in for the IAM persistence API: a password change is kept in memory for the user's login
// name; no IAM store is written.
package com.zoho.iam2.rest;

import com.adventnet.iam.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class CSPersistenceAPIImpl {
    private static final Logger LOGGER = Logger.getLogger(CSPersistenceAPIImpl.class.getName());
    private static final Map<String, String> PASSWORDS = new ConcurrentHashMap<>();

    public static void changePassword(User user, String oldPassword, String newPassword, boolean isOneTime) {
        PASSWORDS.put(user.getLoginName(), newPassword);
        LOGGER.info("Password of " + user.getLoginName() + " changed" + (isOneTime ? " (one-time)" : ""));
    }
}
