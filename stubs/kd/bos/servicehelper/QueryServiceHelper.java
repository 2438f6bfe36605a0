// Stand-in for the host platform: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Expr;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Select items are split on commas: a field path, "path as alias" or "expression as alias"; rows are keyed by the
 * item text or alias, and a reference gives its id. Naming an entry (in the select, a filter or the order) gives
 * one row per entry row. Order by "field [asc|desc]"; top/limit -1 (or 0) means all.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Map<String, Object> columns = new LinkedHashMap<>();
        Arrays.stream(selectFields.split(",")).forEach(item -> columns.put(Expr.item(item)[0], ""));
        DynamicObjectCollection out = new DynamicObjectCollection(new EntityType(entity, Map.of("fields", columns)));
        for (Map<String, Object> row : rows(entity, selectFields, filters, orderBy, top)) {
            DynamicObject obj = out.addNew();
            row.forEach(obj::set);
        }
        return out;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int limit) {
        return rows(entity, "id", filters, orderBy, -1).stream().map(r -> r.get("id")).distinct()
                .limit(limit > 0 ? limit : Long.MAX_VALUE).collect(Collectors.toList());
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !rows(entity, "id", filters, null, 1).isEmpty();
    }

    /**
     * The algoKey argument is ignored in this stub. The platform uses it to name the query's data
     * set.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(rows(entity, selectFields, filters, orderBy, -1).stream().map(Row::new).collect(Collectors.toList()));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        String[][] items = Arrays.stream(selectFields.split(",")).map(Expr::item).toArray(String[][]::new);
        String[] orders = orderBy == null || orderBy.isBlank() ? new String[0] : orderBy.split(",");
        String entry = type == null ? null : entryNamed(type, selectFields + " " + orderBy + " " + Arrays.toString(filters));
        List<Object[]> found = new ArrayList<>();
        // Every stored row of the entity is loaded here, then filtered, ordered and cut to top in
        // memory, where the platform sends one database query.
        for (DynamicObject obj : DataStore.load(entity, (QFilter[]) null)) {
            DynamicObjectCollection all = entry == null ? null : obj.getDynamicObjectCollection(entry);
            for (int i = 0; i < (all == null || all.isEmpty() ? 1 : all.size()); i++) {
                if (all != null) {
                    // the object is seen with this one entry row
                    DynamicObjectCollection one = new DynamicObjectCollection(all.getDynamicObjectType());
                    if (!all.isEmpty()) {
                        one.add(all.get(i));
                    }
                    obj.set(entry, one);
                }
                if (filters != null && !Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] item : items) {
                    row.put(item[0], Expr.eval(item[1], p -> value(obj, p)));
                }
                found.add(new Object[]{row, Arrays.stream(orders).map(o -> value(obj, o.trim().split("\\s+")[0])).toArray()});
            }
        }
        Comparator<Object[]> order = (a, b) -> 0;
        for (int i = 0; i < orders.length; i++) {
            int k = i;
            Comparator<Object[]> c = Comparator.comparing(r -> ((Object[]) r[1])[k], Expr::cmp);
            order = order.thenComparing(orders[i].trim().toLowerCase().endsWith(" desc") ? c.reversed() : c);
        }
        found.sort(order);
        return found.stream().limit(top > 0 ? top : Long.MAX_VALUE).map(r -> (Map<String, Object>) r[0]).collect(Collectors.toList());
    }

    private static String entryNamed(EntityType type, String text) {
        return type.getProperties().stream().map(p -> p.getName())
                .filter(f -> "entry".equals(type.getFieldType(f)) && Pattern.compile("(?<![\\w.])" + f + "\\b").matcher(text).find())
                .findFirst().orElse(null);
    }

    private static Object value(DynamicObject obj, String path) {
        Object v = obj.get(path);
        if (v instanceof DynamicObjectCollection) {
            // an entry named alone gives its row's id
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            v = rows.isEmpty() ? null : rows.get(0);
        }
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }
}
