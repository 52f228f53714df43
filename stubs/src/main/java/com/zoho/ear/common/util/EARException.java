// Stand-in for the encryption-at-rest agent's exception: carries an error description.
package com.zoho.ear.common.util;

public class EARException extends Exception {

    private final String errorDescription;

    public EARException(String errorDescription) {
        super(errorDescription);
        this.errorDescription = errorDescription;
    }

    public String getErrorDescription() {
        return errorDescription;
    }
}
