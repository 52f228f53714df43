// Stand-in for the framework's query Range: rows from a 1-based start index, a count of -1 meaning
// all the rest; applied by the in-memory persistence stand-in after sorting.
package com.adventnet.ds.query;

public class Range {
    private final int startIndex;
    private final int numberOfObjects;

    public Range(int startIndex, int numberOfObjects) {
        this.startIndex = startIndex;
        this.numberOfObjects = numberOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numberOfObjects;
    }
}
