// Stand-in for the host platform: the list of a bill form; rows from the store through the list
// plug-ins' filters and data provider.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListView extends FormView implements IListView {
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Object> selected = new ArrayList<>();
    private ListDataProvider provider;

    public ListView(FormShowParameter p, FormView parent) { super(p, parent); }

    @Override
    protected List<String> pluginNames() { return type.getListPlugins(); }

    @Override
    protected void createControls() { controls.put("billlistap", new BillList("billlistap", this)); }

    @Override
    protected boolean createData(DynamicObject data) { return false; }

    /** Filter panel, data provider, then the rows. */
    @Override
    protected void afterBind() {
        filterPanel = filterEvent(this);
        FilterContainerInitArgs args = new FilterContainerInitArgs(filterPanel);
        eachList(l -> l.filterContainerInit(args));
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(this);
        eachList(l -> l.beforeCreateListDataProvider(pa));
        provider = pa.getListDataProvider() != null ? pa.getListDataProvider() : new ListDataProvider();
        provider.view = this;
        refresh();
    }

    private void eachList(Consumer<AbstractListPlugin> event) {
        each(pl -> {
            if (pl instanceof AbstractListPlugin) {
                event.accept((AbstractListPlugin) pl);
            }
        });
    }

    /** Reloads the rows: setFilter, then the query through the provider; the selection is kept. */
    @Override
    public void refresh() {
        if (provider == null) {
            return;
        }
        // the event starts with the filters the list was opened with, as the plug-ins see them
        ListFilterParameter lf = ((ListShowParameter) param).getListFilterParameter();
        SetFilterEvent e = new SetFilterEvent(this, null);
        e.getQFilters().addAll(lf.getQFilters());
        eachList(l -> l.setFilter(e));
        List<QFilter> filters = new ArrayList<>(e.getQFilters());
        filters.add(e.getMainOrgQFilter());
        filters.add(lf.getFilter());
        filters.removeIf(Objects::isNull);
        provider.filters = filters.toArray(new QFilter[0]);
        // Every row is fetched at once (start 0, limit -1) on each refresh, unlike the platform's
        // list, which asks its data provider for one page of rows at a time.
        rows = provider.getData(0, -1);
    }

    @Override
    protected void reload() { refresh(); }

    @Override
    protected List<Object> successPkIds() { return new ArrayList<>(selected); }

    @Override
    public String getBillFormId() { return entityId; }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        selected.forEach(pk -> c.add(row(pk)));
        return c;
    }

    private ListSelectedRow row(Object pk) {
        for (DynamicObject r : rows) {
            if (String.valueOf(r.getPkValue()).equals(String.valueOf(pk))) {
                // Selected rows carry only the pk, bill number and number in this stub, unlike the
                // platform's selected rows, which also carry entry-row and main-organization data.
                return new ListSelectedRow(r.getPkValue(), text(r, "billno"), text(r, "number"));
            }
        }
        return new ListSelectedRow(pk, null, null);
    }

    private static String text(DynamicObject r, String key) { return r.containsProperty(key) ? r.getString(key) : null; }

    // ---- driver

    public List<DynamicObject> getRows() { return rows; }

    public void selectRows(Object... pks) {
        selected.clear();
        selected.addAll(Arrays.asList(pks));
    }

    /** A link cell of the row clicked: billListHyperLinkClick, then the bill opens in view mode unless cancelled. */
    public void clickHyperLink(String fieldName, Object pk) {
        ((BillList) getControl("billlistap")).setCurrentSelectedRowInfo(row(pk));
        HyperLinkClickArgs args = new HyperLinkClickArgs(this, fieldName);
        eachList(l -> l.billListHyperLinkClick(args));
        if (!args.isCancel()) {
            BillShowParameter p = new BillShowParameter();
            p.setFormId(getBillFormId());
            p.setPkId(pk);
            p.setStatus(OperationStatus.VIEW);
            p.setBillStatus(BillOperationStatus.VIEW);
            showForm(p);
        }
    }

    /** Candidate rows of a filter column's reference entity, through filterColumnSetFilter. */
    public List<DynamicObject> getColumnCandidates(String fieldName) {
        SetFilterEvent e = new SetFilterEvent(this, fieldName);
        eachList(l -> l.filterColumnSetFilter(e));
        String ref = type.getFieldType(fieldName.split("\\.")[0]).replace("[]", "");
        return DataStore.load(ref, e.getQFilters().toArray(new QFilter[0]));
    }

    /** A picker sends its selected rows to the parent and closes. */
    public void returnSelection() {
        returnDataToParent(getSelectedRows());
        close();
    }
}
