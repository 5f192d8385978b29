// Stand-in for the maker's query framework: an arithmetic operation on a column, such as VALUE_INDEX - 1.
package com.adventnet.ds.query;

public class Operation {

    public enum operationType {
        SUBTRACT
    }
}
