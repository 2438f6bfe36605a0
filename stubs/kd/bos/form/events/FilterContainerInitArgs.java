// Stand-in for the host platform: a list's filter panel being built.
package kd.bos.form.events;

import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) { this.event = event; }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }

    public List<FilterColumn> getCommonFilterColumns() { return event.getCommonFilterColumns(); }

    public List<FilterColumn> getFastFilterColumns() { return event.getFastFilterColumns(); }
}
