// Stand-in for the StarDict library's Location: where one entry's data lies in the .dict file.
package com.googlecode.toolkits.stardict;

public class Location {
    public long offset;
    public int size;

    public Location(long offset, int size) {
        this.offset = offset;
        this.size = size;
    }
}
