// Stand-in for the framework's query Criteria, evaluated on rows of the in-memory persistence
// stand-in. Comparators: 0 EQUAL (numbers by value whatever their box, else equals), 7 LESS_THAN
// (numbers or comparable values), 8 IN (an array, primitive too, or a Collection). A column the row
// does not hold never matches. and/negate return new criteria.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria {
    public static final int EQUAL = 0;
    public static final int LESS_THAN = 7;
    public static final int IN = 8;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, null, null, false);
    }

    private Criteria(Column column, Object value, int comparator, Criteria left, Criteria right, boolean negated) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = left;
        this.right = right;
        this.negated = negated;
    }

    public Criteria and(Criteria other) {
        return new Criteria(null, null, -1, this, other, false);
    }

    public Criteria negate() {
        return new Criteria(null, null, -1, this, null, true);
    }

    public boolean matches(Row row) {
        if (negated) {
            return !left.matches(row);
        }
        if (left != null) {
            return left.matches(row) && right.matches(row);
        }
        if (!row.hasColumn(column.getColumnName()) || row.get(column.getColumnName()) == null) {
            return false;
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator) {
            case EQUAL:
                return isEqual(actual, value);
            case LESS_THAN:
                return value != null && compareValues(actual, value) < 0;
            case IN:
                for (Object candidate : toList(value)) {
                    if (isEqual(actual, candidate)) {
                        return true;
                    }
                }
                return false;
            default:
                throw new IllegalArgumentException("Comparator not supported: " + comparator);
        }
    }

    private static List<Object> toList(Object values) {
        List<Object> list = new ArrayList<>();
        if (values instanceof Collection) {
            list.addAll((Collection<?>) values);
        } else if (values != null && values.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(values); i++) {
                list.add(Array.get(values, i));
            }
        } else {
            list.add(values);
        }
        return list;
    }

    private static boolean isEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return compareValues(a, b) == 0;
        }
        return a != null && a.equals(b);
    }

    // Orders numbers by value whatever their box, other values by their natural order.
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return ((Comparable) a).compareTo(b);
    }
}
