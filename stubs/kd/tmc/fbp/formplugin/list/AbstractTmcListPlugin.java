// Stand-in for the shared treasury base library: base of the treasury bill-list plug-ins.
package kd.tmc.fbp.formplugin.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public abstract class AbstractTmcListPlugin extends AbstractListPlugin {

    // The org filter column defaults to the current org.
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        long orgId = RequestContext.get().getOrgId();
        for (FilterColumn column : args.getCommonFilterColumns()) {
            if ("org.name".equals(column.getFieldName()) && orgId != 0L) {
                column.setDefaultValue(String.valueOf(orgId));
            }
        }
    }

    // A column's candidate rows also get the filters of addCustomFilterForFilterCol.
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        args.getQFilters().addAll(addCustomFilterForFilterCol(args.getFieldName()));
    }

    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        return new ArrayList<>();
    }

    // The id of the one selected row; null when none or several are selected.
    public Long getSelectedId() {
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        return rows == null || rows.size() != 1 ? null : toLong(rows.get(0).getPrimaryKeyValue());
    }

    public List<Long> getSelectedIdList() {
        List<Long> ids = new ArrayList<>();
        ListSelectedRowCollection rows = ((IListView) getView()).getSelectedRows();
        if (rows != null) {
            for (ListSelectedRow row : rows) {
                ids.add(toLong(row.getPrimaryKeyValue()));
            }
        }
        return ids;
    }

    public String getBillFormId() {
        return ((IListView) getView()).getBillFormId();
    }

    // Entity of the list control "billlistap".
    public String getDataEntityName() {
        return ((BillList) getControl("billlistap")).getEntityType().getName();
    }

    private static Long toLong(Object pk) {
        return pk instanceof Number ? ((Number) pk).longValue() : Long.valueOf(String.valueOf(pk));
    }
}
