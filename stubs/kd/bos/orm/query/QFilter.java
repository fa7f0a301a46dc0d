// Stand-in for the host platform's query condition: "=" or "in" on one property.
package kd.bos.orm.query;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String op;
    private final Object value;

    public QFilter(String property, String op, Object value) {
        this.property = property;
        this.op = op;
        this.value = value;
    }

    public boolean test(DynamicObject row) {
        String actual = row.getString(property);
        if ("in".equalsIgnoreCase(op)) {
            return ((Collection<?>) value).stream().anyMatch(v -> String.valueOf(v).equals(actual));
        }
        // Ops other than "in" act as "=" here, unlike the platform's QFilter.
        return String.valueOf(value).equals(actual);
    }
}
