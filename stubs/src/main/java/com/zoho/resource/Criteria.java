// Stand-in for the resource query criteria: a plain column = value pair.
package com.zoho.resource;

public class Criteria {
    private final Object column;
    private final Object value;

    public Criteria(Object column, Object value) {
        this.column = column;
        this.value = value;
    }

    @Override
    public String toString() {
        return column + "=" + value;
    }
}
