// Stand-in for the host platform: an in-memory data set (iteration can be repeated until it is closed).
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This stub's iterator can be started again any number of times until close() is called, unlike
 * the platform's DataSet, which can be read only once (copy() is the way to read it a second
 * time); a test that passes here by iterating twice can therefore fail on the platform.
 */
public class DataSet implements Iterable<Row> {
    // data sets made and not yet closed: the query resources the host holds for them
    private static int openCount;
    private final List<Row> rows;
    private boolean closed;

    public DataSet(List<Row> rows) {
        this.rows = rows;
        openCount++;
    }

    public static int openCount() {
        return openCount;
    }

    public void close() {
        if (!closed) {
            closed = true;
            openCount--;
        }
    }

    @Override
    public Iterator<Row> iterator() {
        if (closed) {
            throw new IllegalStateException("the data set is closed");
        }
        return rows.iterator();
    }

    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows));
    }

    public DataSet addField(String expr, String alias) {
        List<Row> out = new ArrayList<>();
        for (Row r : rows) {
            Map<String, Object> m = new LinkedHashMap<>(r.values);
            m.put(alias, Expr.eval(expr, r::get));
            out.add(new Row(m));
        }
        return new DataSet(out);
    }

    public GroupBy groupBy(String[] fields) {
        return new GroupBy(fields);
    }

    public Join leftJoin(DataSet right) {
        return new Join(right);
    }

    /** One row per key; each aggregate keeps its field's name (sum, or avg as BigDecimal; nulls skipped). */
    public class GroupBy {
        private final String[] keys;
        private final Map<String, Boolean> aggs = new LinkedHashMap<>();

        GroupBy(String[] keys) {
            this.keys = keys;
        }

        public GroupBy sum(String field) {
            aggs.put(field, false);
            return this;
        }

        public GroupBy avg(String field) {
            aggs.put(field, true);
            return this;
        }

        public DataSet finish() {
            Map<List<Object>, List<Row>> groups = new LinkedHashMap<>();
            for (Row r : rows) {
                groups.computeIfAbsent(Arrays.stream(keys).map(r::get).collect(Collectors.toList()), k -> new ArrayList<>()).add(r);
            }
            List<Row> out = new ArrayList<>();
            groups.forEach((key, members) -> {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < keys.length; i++) {
                    m.put(keys[i], key.get(i));
                }
                aggs.forEach((f, avg) -> {
                    List<BigDecimal> vs = members.stream().map(r -> Expr.dec(r.get(f))).filter(Objects::nonNull).collect(Collectors.toList());
                    BigDecimal sum = vs.isEmpty() ? null : vs.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    m.put(f, sum != null && avg ? sum.divide(BigDecimal.valueOf(vs.size()), MathContext.DECIMAL128) : sum);
                });
                out.add(new Row(m));
            });
            return new DataSet(out);
        }
    }

    /** Left rows with their matching right rows; without a match the right side's fields are null. */
    public class Join {
        private final DataSet right;
        private String leftField;
        private String rightField;
        private String[] items;

        Join(DataSet right) {
            this.right = right;
        }

        public Join on(String leftField, String rightField) {
            this.leftField = leftField;
            this.rightField = rightField;
            return this;
        }

        public Join select(String[] items) {
            this.items = items;
            return this;
        }

        public DataSet finish() {
            List<Row> out = new ArrayList<>();
            for (Row l : rows) {
                List<Row> matches = right.rows.stream().filter(r -> Expr.compare(l.get(leftField), "=", r.get(rightField))).collect(Collectors.toList());
                for (Row r : matches.isEmpty() ? Collections.<Row>singletonList(null) : matches) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (String item : items) {
                        String[] ke = Expr.item(item);
                        m.put(ke[0], Expr.eval(ke[1], f -> l.values.containsKey(f) || r == null ? l.get(f) : r.get(f)));
                    }
                    out.add(new Row(m));
                }
            }
            return new DataSet(out);
        }
    }
}
