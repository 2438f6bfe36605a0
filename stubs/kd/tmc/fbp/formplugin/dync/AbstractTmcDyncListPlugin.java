// Stand-in for the shared treasury base library: base of the dynamic list pages (an "entryentity" grid
// filled by the plug-in, filtered through the page's filter container).
package kd.tmc.fbp.formplugin.dync;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTmcDyncListPlugin extends AbstractFormPlugin
        implements FilterContainerInitListener, SearchClickListener {

    // Listens to the page's filter container: init goes to filterContainerInit, search to filterSearchClickEvent.
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntityType page = EntityMetadataCache.getDataEntityType(getView().getFormShowParameter().getFormId());
        if (page == null) {
            return;
        }
        for (Map.Entry<String, String> c : page.getControls().entrySet()) {
            if ("FilterContainer".equals(c.getValue())) {
                FilterContainer container = getControl(c.getKey());
                // the org column defaults to the current org, as on the bill lists
                container.addFilterContainerInitListener(ev -> {
                    long orgId = RequestContext.get().getOrgId();
                    ev.getCommonFilterColumns().stream().filter(f -> "org.name".equals(f.getFieldName()) && orgId != 0L)
                            .forEach(f -> f.setDefaultValue(String.valueOf(orgId)));
                    filterContainerInit(ev);
                });
                container.addSearchClickListener(this);
            }
        }
    }

    @Override
    public void search(SearchClickEvent e) {
        filterSearchClickEvent(e);
    }

    public void filterSearchClickEvent(SearchClickEvent event) {
    }

    // The listed bill entity, from the page id "<app>_online_<name>" -> "<app>_<name>"; pages named otherwise override it.
    protected String getEntityName() {
        return getView().getFormShowParameter().getFormId().replaceFirst("_online_", "_");
    }

    // The filters kept in page cache "qfilters" (a JSON list of QFilter.toSerializedString texts).
    protected List<QFilter> getQFilterFromPagCache() {
        List<QFilter> filters = new ArrayList<>();
        String json = getPageCache().get("qfilters");
        if (json != null && !json.isEmpty()) {
            for (String s : JSON.parseArray(json, String.class)) {
                filters.add(QFilter.fromSerializedString(s));
            }
        }
        return filters;
    }

    // Ids ("id") of the selected rows of the "entryentity" grid.
    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        int[] rows = ((EntryGrid) getControl("entryentity")).getSelectRows();
        if (rows != null) {
            for (int row : rows) {
                ids.add(getModel().getEntryRowEntity("entryentity", row).getLong("id"));
            }
        }
        return ids;
    }
}
