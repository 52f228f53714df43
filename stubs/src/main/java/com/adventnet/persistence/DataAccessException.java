// Stand-in for the framework's persistence failure, thrown by the in-memory DataAccess stand-in.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException(String message) {
        super(message);
    }
}
