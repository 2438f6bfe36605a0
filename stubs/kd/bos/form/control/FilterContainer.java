// Stand-in for the host platform: the filter panel of a dynamic list page.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Control {
    private final List<FilterContainerInitListener> initListeners = new ArrayList<>();
    private final List<SearchClickListener> searchListeners = new ArrayList<>();

    public FilterContainer(String key, IFormView view) { super(key, view); }

    public void addFilterContainerInitListener(FilterContainerInitListener l) { initListeners.add(l); }

    public void addSearchClickListener(SearchClickListener l) { searchListeners.add(l); }

    public List<FilterContainerInitListener> getFilterContainerInitListeners() { return initListeners; }

    public List<SearchClickListener> getSearchClickListeners() { return searchListeners; }
}
