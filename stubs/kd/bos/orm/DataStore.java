// Stand-in for the host platform: the one in-memory store of every table's rows (copies in, copies out).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

/** A row holds values by field name (references as ids, entries as row lists); entities sharing a table see their own fields. */
public class DataStore {
    private static final Map<String, TreeMap<Long, Map<String, Object>>> TABLES = new HashMap<>();
    private static long seq = 100000L;
    private static long lastStamp;

    public static synchronized DynamicObject load(String entity, Object pk) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> row = type == null ? null : table(type).get(id(pk));
        return row == null ? null : read(type, row);
    }

    /** Rows matching every non-null filter, in id order. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> out = new ArrayList<>();
        if (type == null) {
            return out;
        }
        for (Map<String, Object> row : table(type).values()) {
            DynamicObject obj = read(type, row);
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))) {
                out.add(obj);
            }
        }
        return out;
    }

    /** Gives the object (and new entry rows) ids on first save, stores a copy, returns the pk. */
    public static synchronized Object save(DynamicObject obj) {
        TreeMap<Long, Map<String, Object>> table = table(obj.getDataEntityType());
        Map<String, Object> row = write(obj, table.get(id(obj.getPkValue())));
        table.put((Long) row.get("id"), row);
        return obj.getPkValue();
    }

    public static synchronized void delete(String entity, Object pk) {
        table(EntityMetadataCache.getDataEntityType(entity)).remove(id(pk));
    }

    public static synchronized void clear() {
        TABLES.clear();
    }

    private static TreeMap<Long, Map<String, Object>> table(EntityType type) {
        return TABLES.computeIfAbsent(type.getTable(), k -> new TreeMap<>());
    }

    private static long id(Object pk) {
        if (pk instanceof DynamicObject) {
            return id(((DynamicObject) pk).getPkValue());
        }
        return pk == null || Expr.dec(pk) == null ? 0L : Expr.dec(pk).longValue();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> write(DynamicObject obj, Map<String, Object> old) {
        EntityType type = obj.getDataEntityType();
        if (id(obj.getPkValue()) == 0) {
            // New objects get ids from a plain counter in save order, so the first save gets
            // 100001. The platform instead generates its own long ids.
            obj.set("id", ++seq);
            // a new bill's creation time, later than the one saved before
            if (type.getFieldType("createtime") != null && obj.get("createtime") == null) {
                obj.set("createtime", new Date(lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1)));
            }
        }
        Map<String, Object> row = old == null ? new HashMap<>() : new HashMap<>(old);
        for (IDataEntityProperty p : type.getProperties()) {
            String f = p.getName();
            String t = type.getFieldType(f);
            Object v = obj.get(f);
            if ("entry".equals(t)) {
                Map<Long, Map<String, Object>> oldRows = new HashMap<>();
                ((List<Map<String, Object>>) row.getOrDefault(f, new ArrayList<>())).forEach(r -> oldRows.put((Long) r.get("id"), r));
                List<Map<String, Object>> rows = new ArrayList<>();
                DynamicObjectCollection entry = (DynamicObjectCollection) v;
                for (int i = 0; i < entry.size(); i++) {
                    entry.get(i).set("seq", i + 1);
                    rows.add(write(entry.get(i), oldRows.get(id(entry.get(i).getPkValue()))));
                }
                v = rows;
            } else if (t.endsWith("[]")) {
                v = ((DynamicObjectCollection) v).stream().map(r -> id(r.get("fbasedataid"))).collect(Collectors.toList());
            } else if (v instanceof DynamicObject) {
                v = id(v);
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            }
            row.put(f, v);
        }
        return row;
    }

    @SuppressWarnings("unchecked")
    private static DynamicObject read(EntityType type, Map<String, Object> row) {
        DynamicObject obj = new DynamicObject(type);
        for (IDataEntityProperty p : type.getProperties()) {
            String f = p.getName();
            Object v = row.get(f);
            if (v != null && "entry".equals(type.getFieldType(f))) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(f);
                ((List<Map<String, Object>>) v).forEach(r -> entry.add(read(type.getEntryType(f), r)));
            } else if (v != null) {
                obj.set(f, v instanceof Date ? new Date(((Date) v).getTime()) : v);
            }
        }
        return obj;
    }
}
