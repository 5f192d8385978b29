// Stand-in for the maker's persistence framework: a column value of XML data that cannot be resolved.
package com.adventnet.persistence.xml;

public class DynamicValueHandlingException extends Exception {

    public DynamicValueHandlingException(String message) {
        super(message);
    }
}
