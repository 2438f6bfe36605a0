// Stand-in for the host platform: columns and rows for a batch of new entry rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    final List<String> fields = new ArrayList<>();
    final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) { this.fields.addAll(Arrays.asList(fields)); }

    public void addField(String field, Object... dflt) { fields.add(field); }

    public void addRow(Object... values) { rows.add(values); }
}
