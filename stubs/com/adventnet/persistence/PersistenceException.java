// Stand-in for the maker's persistence framework: a failure of the persistence layer itself.
package com.adventnet.persistence;

public class PersistenceException extends Exception {

    public PersistenceException(String message) {
        super(message);
    }

    public PersistenceException(String message, Throwable cause) {
        super(message, cause);
    }
}
