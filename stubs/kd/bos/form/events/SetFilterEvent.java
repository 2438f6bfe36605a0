// Stand-in for the host platform: filters of a list load or of a filter column's candidates.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {
    private final String fieldName;
    private final List<QFilter> qFilters = new ArrayList<>();
    private QFilter mainOrgQFilter;

    public SetFilterEvent(Object source, String fieldName) {
        super(source);
        this.fieldName = fieldName;
    }

    public String getFieldName() { return fieldName; }

    public List<QFilter> getQFilters() { return qFilters; }

    public QFilter getMainOrgQFilter() { return mainOrgQFilter; }

    public void setMainOrgQFilter(QFilter filter) { this.mainOrgQFilter = filter; }
}
