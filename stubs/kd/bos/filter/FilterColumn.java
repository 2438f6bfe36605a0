// Stand-in for the host platform: a column of a filter panel.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
    private final String fieldName;
    private final List<Object> defaultValues = new ArrayList<>();
    private LocaleString caption;

    public FilterColumn(String fieldName) { this.fieldName = fieldName; }

    public String getFieldName() { return fieldName; }

    public String getFilterFieldName() { return fieldName; }

    public void setDefaultValue(String value) {
        defaultValues.clear();
        if (value != null && !value.isEmpty()) {
            defaultValues.add(value);
        }
    }

    public List<Object> getDefaultValues() { return defaultValues; }

    public void setCaption(LocaleString caption) { this.caption = caption; }

    public LocaleString getCaption() { return caption; }
}
