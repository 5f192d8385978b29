// Stand-in for the maker's query framework: which rows of a result to fetch, from a 1-based start (0 is taken as 1).
package com.adventnet.ds.query;

public class Range {

    final int startIndex;
    final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }
}
