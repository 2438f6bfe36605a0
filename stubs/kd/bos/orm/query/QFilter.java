// Stand-in for the host platform: a serializable filter tree that the in-memory store evaluates.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;

public class QFilter implements Serializable {
    private static final String EXPR = "expr";
    private final String property;
    private final String cp;
    private final Object value;
    // {"and"|"or", QFilter}, applied left to right: a.and(b).or(c) = (a AND b) OR c
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value instanceof Collection ? new ArrayList<>((Collection<?>) value) : value;
    }

    /** An expression such as "1=1"; ? marks take the params in order. */
    public static QFilter of(String expr, Object... params) {
        return new QFilter(expr, EXPR, params);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public QFilter and(QFilter filter) {
        return nest("and", filter);
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        return nest("or", filter);
    }

    private QFilter nest(String op, QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{op, filter});
        }
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String toSerializedString() {
        return SerializationUtils.serializeToBase64(this);
    }

    public static QFilter fromSerializedString(String text) {
        return SerializationUtils.deSerializeFromBase64(text);
    }

    /** Dotted paths go through references and entries; an entry path matches when any row matches. */
    public boolean test(DynamicObject obj) {
        boolean r;
        if (EXPR.equals(cp)) {
            r = Expr.bool(Expr.eval(property, p -> values(obj, p).get(0), (Object[]) value));
        } else {
            r = values(obj, property).stream().anyMatch(v -> Expr.compare(v, cp, value));
        }
        for (Object[] n : nests) {
            boolean t = ((QFilter) n[1]).test(obj);
            r = "and".equals(n[0]) ? r && t : r || t;
        }
        return r;
    }

    private static List<Object> values(DynamicObject obj, String path) {
        List<Object> out = new ArrayList<>();
        collect(obj, path, out);
        return out;
    }

    private static void collect(Object cur, String path, List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) cur;
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                // multi-select rows stand for their base data
                boolean multi = row.containsProperty("fbasedataid") && (path == null || !path.startsWith("fbasedataid"));
                collect(multi ? row.get("fbasedataid") : row, path, out);
            }
        } else if (path == null) {
            out.add(cur);
        } else if (cur instanceof DynamicObject) {
            int dot = path.indexOf('.');
            collect(((DynamicObject) cur).get(dot < 0 ? path : path.substring(0, dot)), dot < 0 ? null : path.substring(dot + 1), out);
        } else {
            out.add(null);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        nests.forEach(n -> s.append(" ").append(n[0]).append(" ").append(n[1]));
        return s.append(")").toString();
    }
}
