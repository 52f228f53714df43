/*
 * Checked exception that wraps a cause, with or without a message; DataPkgHandler.handle declares
 * it for its failures.
 */
package com.zoho.servicelauncher.data.pkg;

public class DataPkgException extends Exception
{
    public DataPkgException(Throwable cause)
    {
        super(cause);
    }

    public DataPkgException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
