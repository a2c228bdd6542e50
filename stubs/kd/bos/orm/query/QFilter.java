// Stand-in of the host platform: a filter on rows, "=", "!=" or "in", joined with and().
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {

    private final String property;

    private final String cp;

    private final Object value;

    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    /**
     * Whether the row passes this filter and every filter joined to it.
     */
    public boolean test(DynamicObject row) {
        Object actual = row.get(property);
        boolean match;
        // Only "=", "!=" and "in" are handled here, and any other compare, such as ">" or "like",
        // throws; the platform's filter supports those too.
        switch (cp) {
            case "=":
                match = same(actual, value);
                break;
            case "!=":
                match = !same(actual, value);
                break;
            case "in":
                match = false;
                for (Object each : asList(value)) {
                    match = match || same(actual, each);
                }
                break;
            default:
                throw new IllegalArgumentException("unsupported compare: " + cp);
        }
        for (QFilter filter : ands) {
            match = match && filter.test(row);
        }
        return match;
    }

    private static Collection<?> asList(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        return value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
    }

    /**
     * A reference compares by its id, numbers by value, anything else by its text.
     */
    private static boolean same(Object actual, Object expected) {
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).get("id");
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number && expected instanceof Number) {
            return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
        }
        return actual.toString().equals(expected.toString());
    }
}
