// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class Row {
    final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public Long getLong(String field) {
        BigDecimal v = getBigDecimal(field);
        return v == null ? null : v.longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        return Expr.dec(get(field));
    }

    public Date getDate(String field) {
        return (Date) get(field);
    }
}
