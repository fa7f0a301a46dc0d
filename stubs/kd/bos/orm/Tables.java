// Stand-in for the host platform's database: tables (entity name -> rows) held in memory,
// loaded from a host data file {"user": id, "tables": {entity: [row, ...]}}.
package kd.bos.orm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class Tables {
    private static final Map<String, List<DynamicObject>> TABLES = new ConcurrentHashMap<>();

    public static void load(String file) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        TABLES.clear();
        RequestContext.get().setCurrUserId(data.getLongValue("user"));
        JSONObject tables = data.getJSONObject("tables");
        for (String entity : tables.keySet()) {
            for (Object row : tables.getJSONArray(entity)) {
                save(new DynamicObject(entity, new LinkedHashMap<>((JSONObject) row)));
            }
        }
    }

    public static List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(entity, e -> new CopyOnWriteArrayList<>());
    }

    public static List<DynamicObject> query(String entity, QFilter... filters) {
        return rows(entity).stream().filter(r -> Arrays.stream(filters).allMatch(f -> f.test(r))).collect(Collectors.toList());
    }

    public static DynamicObject find(String entity, Object pk) {
        List<DynamicObject> found = query(entity, new QFilter("id", "=", pk));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Inserts the row (with a new id when it has none) or merges its fields into the stored row. */
    public static DynamicObject save(DynamicObject row) {
        String id = row.getString("id");
        if (id == null || id.isEmpty() || "0".equals(id)) {
            row.set("id", ID.genLongId());
        }
        DynamicObject stored = find(row.getEntity(), row.get("id"));
        if (stored == null) {
            rows(row.getEntity()).add(stored = new DynamicObject(row.getEntity(), new LinkedHashMap<>(row.getValues())));
        } else {
            stored.getValues().putAll(row.getValues());
        }
        return stored;
    }

    public static void delete(String entity, QFilter... filters) {
        rows(entity).removeAll(query(entity, filters));
    }

    /** A copy of the row with the id and the named fields ("a,b"), or all fields for null. */
    public static DynamicObject copy(DynamicObject row, String fields) {
        if (row == null) {
            return null;
        }
        DynamicObject copy = new DynamicObject(row.getEntity());
        copy.set("id", row.get("id"));
        for (String f : fields == null ? row.getValues().keySet().toArray(new String[0]) : fields.split(",")) {
            copy.set(f.trim(), row.get(f.trim()));
        }
        return copy;
    }
}
