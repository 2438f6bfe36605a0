// Stand-in for the host platform: a filter panel being built, with its live column lists.
package kd.bos.form.control.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitEvent extends EventObject {
    private final List<FilterColumn> schemeFilterColumns = new ArrayList<>();
    private final List<FilterColumn> commonFilterColumns;
    private final List<FilterColumn> fastFilterColumns;

    public FilterContainerInitEvent(Object source, List<FilterColumn> common, List<FilterColumn> fast) {
        super(source);
        this.commonFilterColumns = common;
        this.fastFilterColumns = fast;
    }

    public List<FilterColumn> getSchemeFilterColumns() { return schemeFilterColumns; }

    public List<FilterColumn> getCommonFilterColumns() { return commonFilterColumns; }

    public List<FilterColumn> getFastFilterColumns() { return fastFilterColumns; }
}
