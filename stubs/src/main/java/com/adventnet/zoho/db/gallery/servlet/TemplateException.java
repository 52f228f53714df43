// Stand-in for the product's template failure, thrown by EncryptConnector's encryption.
package com.adventnet.zoho.db.gallery.servlet;

public class TemplateException extends Exception {
    public TemplateException(String message, Throwable cause) {
        super(message, cause);
    }
}
