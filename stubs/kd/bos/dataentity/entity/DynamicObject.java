// Stand-in for the host platform's dynamic business record: an entity name and its field values.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final String entity;
    private final Map<String, Object> values;

    public DynamicObject(String entity) { this(entity, new LinkedHashMap<>()); }

    public DynamicObject(String entity, Map<String, Object> values) {
        this.entity = entity;
        this.values = values;
    }

    public String getEntity() { return entity; }

    public Map<String, Object> getValues() { return values; }

    public Object get(String field) { return values.get(field); }

    public void set(String field, Object value) { values.put(field, value); }

    public String getString(String field) {
        Object v = values.get(field);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String field) {
        Object v = values.get(field);
        return v instanceof Number ? ((Number) v).longValue() : v == null || "".equals(v) ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String field) { return (int) getLong(field); }

    public boolean getBoolean(String field) {
        Object v = values.get(field);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }
}
