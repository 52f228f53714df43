// Stand-in for the accounts framework's constants: the MFA preference names that the callers
// turn into configuration keys.
package com.zoho.accounts;

public class AccountsConstants {
    public enum MFAPreference {
        SMS, ONEAUTH_TOUCH_ID, ONEAUTH_SCAN_QR, ONEAUTH_PUSH_NOTIF, ONEAUTH_TOTP, ONEAUTH_FACE_ID,
        ONEAUTH_OFFLINE_CODE, HARDWARE_KEY, EXO_STAR, MYZOHO_BIOMETRIC, MYZOHO_APP, PASSKEY, PASS_PHRASE, EMAIL
    }

    // The org types an app account is created with (BIService cold start).
    public enum OrgType {
        INTERNAL(0);

        private final int type;

        OrgType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }
    }
}
