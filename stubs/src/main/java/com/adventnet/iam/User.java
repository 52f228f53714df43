// Stand-in for the IAM user: a plain holder of the login name and e-mail of a user of org.xml.
package com.adventnet.iam;

public class User {
    private final String loginName;
    private final String primaryEmail;

    public User(String loginName, String primaryEmail) {
        this.loginName = loginName;
        this.primaryEmail = primaryEmail;
    }

    public String getLoginName() {
        return loginName;
    }
}
