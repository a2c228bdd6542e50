// Stand-in of the host platform: its in-memory store, kept in one JSON data file between runs.
package host;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;

/**
 * The rows per entity (ids unique across the store), the app cache per app, the code-rule
 * counters, the sent messages and the current user id. The data file holds the same, under
 * "rows", "cache", "counters", "messages" and "userId".
 */
public class HostStore {

    private static final ObjectMapper MAPPER = new ObjectMapper()
            .enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .enable(SerializationFeature.INDENT_OUTPUT);

    private static HostStore current = new HostStore();

    private final Map<String, Map<Long, DynamicObject>> rows = new LinkedHashMap<>();

    private Map<String, Map<String, Object>> cache = new LinkedHashMap<>();

    private Map<String, Long> counters = new LinkedHashMap<>();

    private final List<Map<String, Object>> messages = new ArrayList<>();

    private String userId;

    private long lastId;

    public static HostStore get() {
        return current;
    }

    /**
     * The stored rows of the entity by id, in the order they were stored.
     */
    public Map<Long, DynamicObject> rows(String entity) {
        return rows.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    public long newId() {
        return ++lastId;
    }

    public Map<String, Object> cache(String app) {
        return cache.computeIfAbsent(app, key -> new LinkedHashMap<>());
    }

    /**
     * The entity's code-rule counter, moved on by one.
     */
    public long nextNumber(String entity) {
        return counters.merge(entity, 1L, Long::sum);
    }

    public List<Map<String, Object>> messages() {
        return messages;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Makes the data file's content the current store.
     */
    @SuppressWarnings("unchecked")
    public static HostStore load(File file) throws IOException {
        Map<String, Object> data = MAPPER.readValue(file, Map.class);
        HostStore store = new HostStore();
        Map<String, List<Map<String, Object>>> rows = (Map) data.getOrDefault("rows", new LinkedHashMap<>());
        rows.forEach((entity, list) -> {
            for (Map<String, Object> map : list) {
                DynamicObject row = toRow(entity, map);
                store.rows(entity).put(row.getLong("id"), row);
                store.lastId = Math.max(store.lastId, row.getLong("id"));
            }
        });
        for (Map<String, Object> message : (List<Map<String, Object>>) data.getOrDefault("messages", new ArrayList<>())) {
            message.put("id", ((Number) message.get("id")).longValue());
            store.messages.add(message);
            store.lastId = Math.max(store.lastId, (Long) message.get("id"));
        }
        store.cache = (Map) data.getOrDefault("cache", new LinkedHashMap<>());
        ((Map<String, Number>) data.getOrDefault("counters", new LinkedHashMap<>()))
                .forEach((entity, count) -> store.counters.put(entity, count.longValue()));
        Object user = data.get("userId");
        store.userId = user == null ? null : user.toString();
        current = store;
        return store;
    }

    public void write(File file) throws IOException {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("userId", userId);
        data.put("cache", cache);
        data.put("counters", counters);
        data.put("messages", messages);
        Map<String, List<Object>> out = new LinkedHashMap<>();
        rows.forEach((entity, byId) -> {
            List<Object> list = new ArrayList<>();
            byId.values().forEach(row -> list.add(toMap(row)));
            out.put(entity, list);
        });
        data.put("rows", out);
        MAPPER.writeValue(file, data);
    }

    /**
     * A row from JSON: nested objects become rows, lists of objects entry rows, whole numbers
     * Longs, and texts written yyyy-MM-dd or yyyy-MM-dd HH:mm:ss dates.
     */
    @SuppressWarnings("unchecked")
    public static DynamicObject toRow(String entity, Map<String, Object> map) {
        DynamicObject row = new DynamicObject(new DynamicObjectType(entity));
        map.forEach((name, value) -> {
            if (value instanceof Map) {
                value = toRow(name, (Map<String, Object>) value);
            } else if (value instanceof List) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (Object entry : (List<Object>) value) {
                    entries.add(toRow(name, (Map<String, Object>) entry));
                }
                value = entries;
            } else if (value instanceof Integer || value instanceof BigInteger) {
                value = ((Number) value).longValue();
            } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
                value = parseDate((String) value);
            }
            row.set(name, value);
        });
        return row;
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(text, e);
        }
    }

    static Map<String, Object> toMap(DynamicObject row) {
        Map<String, Object> map = new LinkedHashMap<>();
        row.getValues().forEach((name, value) -> {
            if (value instanceof DynamicObject) {
                value = toMap((DynamicObject) value);
            } else if (value instanceof DynamicObjectCollection) {
                List<Object> entries = new ArrayList<>();
                ((DynamicObjectCollection) value).forEach(entry -> entries.add(toMap(entry)));
                value = entries;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
            }
            map.put(name, value);
        });
        return map;
    }
}
