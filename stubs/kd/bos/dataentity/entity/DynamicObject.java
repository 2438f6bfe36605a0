// Stand-in for the host platform: a data entity holding values by property name for its type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.Expr;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;

public class DynamicObject implements Serializable {
    private final EntityType type;
    // references set from an id keep the id here until first read
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(EntityType type) {
        this.type = type;
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return type != null ? type.getFieldType(name) != null : values.containsKey(name);
    }

    public Object getPkValue() {
        return get("id");
    }

    private String typeOf(String name) {
        String t = type == null ? null : type.getFieldType(name);
        return t == null || t.isEmpty() ? null : t;
    }

    /** Fields outside the type (and untyped columns) keep the value as given. */
    public void set(String name, Object value) {
        String t = typeOf(name);
        values.put(name, t == null || value == null ? value : convert(name, t, value));
    }

    private Object convert(String name, String t, Object v) {
        switch (t) {
            case "text":
                return v.toString();
            case "integer":
                return toInt(v);
            case "long":
                return toLong(v);
            case "decimal":
                return Expr.dec(v);
            case "boolean":
                return Expr.bool(v);
            case "date":
                return v instanceof String ? parseDate((String) v) : v;
            case "entry":
                return v;
            default:
        }
        if (t.endsWith("[]")) {
            if (v instanceof DynamicObjectCollection) {
                return v;
            }
            DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(name));
            for (Object id : v instanceof Object[] ? Arrays.asList((Object[]) v) : (Collection<?>) v) {
                rows.addNew().set("fbasedataid", id);
            }
            return rows;
        }
        if (v instanceof DynamicObject) {
            return v;
        }
        long id = toLong(v);
        return id == 0 ? null : id;
    }

    private static Date parseDate(String s) {
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        BigDecimal d = Expr.dec(v);
        return d == null ? 0L : d.longValue();
    }

    private static int toInt(Object v) {
        BigDecimal d = Expr.dec(v);
        return d == null ? 0 : d.intValue();
    }

    private Object own(String name) {
        Object v = values.get(name);
        String t = typeOf(name);
        if (t == null) {
            return v;
        }
        switch (t) {
            case "text":
                return v == null ? "" : v;
            case "integer":
                return v == null ? 0 : v;
            case "long":
                return v == null ? 0L : v;
            case "decimal":
                return v == null ? BigDecimal.ZERO : v;
            case "boolean":
                return v == null ? false : v;
            case "date":
                return v;
            default:
        }
        if (v == null) {
            if ("entry".equals(t) || t.endsWith("[]")) {
                values.put(name, v = new DynamicObjectCollection(type.getEntryType(name)));
            }
        } else if (!(v instanceof DynamicObject) && !(v instanceof DynamicObjectCollection)) {
            // a reference held by id: read it from the store (an unknown id keeps just the id)
            DynamicObject ref = DataStore.load(t, v);
            if (ref == null) {
                ref = new DynamicObject(EntityMetadataCache.getDataEntityType(t));
                ref.set("id", v);
            }
            values.put(name, v = ref);
        }
        return v;
    }

    /** Dotted paths go through references and entries (the first row). */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0 || values.containsKey(path)) {
            return own(path);
        }
        Object v = own(path.substring(0, dot));
        if (v instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            v = rows.isEmpty() ? null : rows.get(0);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).get(path.substring(dot + 1)) : null;
    }

    public String getString(String path) {
        Object v = get(path);
        return v == null ? null : v.toString();
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return toInt(get(path));
    }

    public boolean getBoolean(String path) {
        return Expr.bool(get(path));
    }

    public Date getDate(String path) {
        return (Date) get(path);
    }

    public BigDecimal getBigDecimal(String path) {
        return Expr.dec(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        return (DynamicObjectCollection) get(path);
    }
}
