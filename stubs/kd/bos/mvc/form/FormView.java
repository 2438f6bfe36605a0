// Stand-in for the host platform: opens a form from the metadata, raises its plug-ins' events and
// keeps what the user is shown; the public driver members act as the user.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterContainer;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * start builds controls and plug-ins from entity metadata, creates or loads data, then raises
 * registerListener, afterCreateNewData only for new data, beforeBindData and afterBindData before
 * building filter panels. Child views are recorded in the parent's shown list; closing one reports
 * through its close callback or, for a lookup, sets the parent's field.
 */
public class FormView implements IFormView {
    protected final FormShowParameter param;
    protected final FormView parent;
    protected final String entityId;
    protected final EntityType type;
    protected final AbstractFormDataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<FormView> shown = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private String confirmMessage;
    private ConfirmCallBackListener confirmListener;
    private boolean closed;
    private Object returnedData;
    /** Set on a lookup list: the parent's field that takes the selection. */
    private String lookupKey;
    /** The filter panel as the plug-ins left it. */
    protected FilterContainerInitEvent filterPanel;

    protected FormView(FormShowParameter p, FormView parent) {
        this.param = p;
        this.parent = parent;
        this.entityId = p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        this.type = entityId == null ? null : EntityMetadataCache.getDataEntityType(entityId);
        this.model = new AbstractFormDataModel(type, a -> each(pl -> pl.propertyChanged(a)));
    }

    /** Opens a view the way the platform does (a list, a bill or a plain form). */
    public static IFormView open(FormShowParameter p) {
        return open(p, null, null);
    }

    protected static FormView open(FormShowParameter p, FormView parent, DynamicObject data) {
        FormView v = p instanceof ListShowParameter ? new ListView(p, parent)
                : p instanceof BillShowParameter ? new BillView(p, parent) : new FormView(p, parent);
        if (parent != null) {
            parent.shown.add(v);
        }
        v.start(data);
        return v;
    }

    private void start(DynamicObject data) {
        // Without metadata no controls or plug-ins exist, so the events fire on an empty list.
        if (type != null) {
            createControls();
            for (String name : pluginNames()) {
                try {
                    // Each plug-in needs an accessible no-argument constructor; any failure aborts
                    // opening with IllegalStateException.
                    AbstractFormPlugin pl = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                    pl.setView(this);
                    plugins.add(pl);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("cannot create plug-in " + name, e);
                }
            }
        }
        boolean isNew = type != null && createData(data);
        EventObject e = new EventObject(this);
        each(pl -> pl.registerListener(e));
        if (isNew) {
            each(pl -> pl.afterCreateNewData(e));
        }
        each(pl -> pl.beforeBindData(e));
        each(pl -> pl.afterBindData(e));
        if (type != null) {
            afterBind();
        }
    }

    protected List<String> pluginNames() {
        return type.getPlugins();
    }

    protected void createControls() {
        // Field controls come first and keep the first control per key, but metadata controls then
        // overwrite same-named ones.
        fieldControls(type);
        type.getControls().forEach((k, t) -> controls.put(k, newControl(k, t)));
    }

    private void fieldControls(EntityType t) {
        for (IDataEntityProperty p : t.getProperties()) {
            String k = p.getName();
            String ft = t.getFieldType(k);
            if ("entry".equals(ft)) {
                fieldControls(t.getEntryType(k));
            }
            controls.putIfAbsent(k, newControl(k, ft));
        }
    }

    private Control newControl(String key, String kind) {
        switch (kind) {
            case "date": return new DateEdit(key, this);
            case "text": return new TextEdit(key, this);
            case "entry": case "EntryGrid": return new EntryGrid(key, this);
            case "PieChart": return new PieChart(key, this);
            case "PointLineChart": return new PointLineChart(key, this);
            case "FilterContainer": return new FilterContainer(key, this);
            case "BillList": return this instanceof ListView ? new BillList(key, (ListView) this) : new Control(key, this);
            case "integer": case "long": case "decimal": case "boolean": return new Control(key, this);
            // Other kinds starting lowercase become base-data references, e.g. kind "customer"
            // gives a BasedataEdit; empty or capitalised kinds give a plain control.
            default: return kind.isEmpty() || Character.isUpperCase(kind.charAt(0)) ? new Control(key, this) : new BasedataEdit(key, this);
        }
    }

    /** Loads or creates the data; true when it is new data. */
    protected boolean createData(DynamicObject data) {
        // Only a bill opened with a pk id, no passed data and a status other than ADDNEW loads
        // stored data; everything else creates new data.
        if (data == null && param instanceof BillShowParameter && param.getStatus() != OperationStatus.ADDNEW
                && ((BillShowParameter) param).getPkId() != null) {
            model.load(((BillShowParameter) param).getPkId());
            return false;
        }
        model.createNewData(data);
        // Passed-in data counts as not new, so afterCreateNewData is skipped for pushed targets.
        return data == null;
    }

    /** After afterBindData: the filter containers of the form are built. */
    protected void afterBind() {
        for (Control c : controls.values()) {
            if (c instanceof FilterContainer) {
                // Only the last filter container's event is kept, and the filter-column getters
                // read it.
                FilterContainerInitEvent e = filterPanel = filterEvent(c);
                new ArrayList<>(((FilterContainer) c).getFilterContainerInitListeners()).forEach(l -> l.filterContainerInit(e));
            }
        }
    }

    protected FilterContainerInitEvent filterEvent(Object source) {
        List<FilterColumn> common = new ArrayList<>();
        List<FilterColumn> fast = new ArrayList<>();
        for (String f : type.getFilterColumns()) {
            CommonFilterColumn c = new CommonFilterColumn(f);
            c.getDefaultValues().addAll(type.getFilterDefaults().getOrDefault(f, List.of()));
            common.add(c);
        }
        type.getFastFilterColumns().forEach(f -> fast.add(new FilterColumn(f)));
        return new FilterContainerInitEvent(source, common, fast);
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        // Iterates a copy, so a plug-in added during an event does not receive it.
        new ArrayList<>(plugins).forEach(event);
    }

    @Override
    public FormShowParameter getFormShowParameter() { return param; }

    @Override
    public AbstractFormDataModel getModel() { return model; }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) { return cache.get(key); }

            public void put(String key, String value) { cache.put(key, value); }

            public void remove(String key) { cache.remove(key); }

            public Map<String, String> getAll() { return cache; }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) { return (T) controls.get(key); }

    @Override
    public IFormView getParentView() { return parent; }

    @Override
    public String getEntityId() { return entityId; }

    public String getFormId() { return param.getFormId(); }

    @Override
    public void showForm(FormShowParameter p) { open(p, this, null); }

    @Override
    public void showTipNotification(String msg) { notifications.add("tip: " + msg); }

    @Override
    public void showErrorNotification(String msg) { notifications.add("error: " + msg); }

    @Override
    public void showSuccessNotification(String msg) { notifications.add("success: " + msg); }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        confirmMessage = msg;
        confirmListener = listener;
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    @Override
    public void setEnable(Boolean on, String... keys) {
        for (String k : keys) {
            enabled.put(k, on);
        }
    }

    @Override
    public void setEnable(Boolean on, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, on);
        }
    }

    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public OperationResult invokeOperation(String key) { return invokeOperation(key, null); }

    /** Before events (any cancel stops), the operation of the metadata, after events. */
    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        FormOperate op = new FormOperate(key, new LocaleString(key), option != null ? option : OperateOption.create());
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        each(pl -> pl.beforeDoOperation(before));
        // Any plug-in's cancel skips execution and afterDoOperation; the result carries no ids.
        if (before.isCancel()) {
            return new OperationResult(false, new ArrayList<>());
        }
        // Metadata maps an operation key to its kind, e.g. key "pushtoorder" to "push:order";
        // unmapped keys run as themselves.
        boolean ok = execute(type == null ? key : type.getOperations().getOrDefault(key, key), op.getOption());
        OperationResult result = new OperationResult(ok, ok ? successPkIds() : new ArrayList<>());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, key, result);
        each(pl -> pl.afterDoOperation(after));
        return result;
    }

    private boolean execute(String kind, OperateOption option) {
        DynamicObject d = model.getDataEntity();
        if (kind.startsWith("push:") || kind.startsWith("pushsave:")) {
            String target = kind.substring(kind.indexOf(':') + 1);
            List<DynamicObject> targets = ConvertServiceHelper.push(entityId, target, successPkIds(), option);
            if (targets.isEmpty()) {
                return false;
            }
            if (kind.startsWith("pushsave:")) {
                // the targets are saved, not shown
                targets.forEach(DataStore::save);
                return true;
            }
            BillShowParameter p = new BillShowParameter();
            p.setFormId(target);
            p.setStatus(OperationStatus.ADDNEW);
            // Only the first converted bill is opened, as passed-in data that is not treated as
            // new.
            open(p, this, targets.get(0));
        } else if ("refresh".equals(kind)) {
            reload();
        } else if (("save".equals(kind) || "submit".equals(kind)) && d != null) {
            if ("submit".equals(kind) && d.containsProperty("billstatus")) {
                d.set("billstatus", "B");
            }
            model.load(DataStore.save(d));
        } else if ("submit".equals(kind) && this instanceof ListView) {
            // a list submits its selected saved bills; any other fails
            boolean ok = true;
            for (Object pk : successPkIds()) {
                DynamicObject bill = DataStore.load(entityId, pk);
                if (!"A".equals(bill.getString("billstatus"))) {
                    showErrorNotification(bill.getString("billno") + "：单据状态不是暂存，不能提交。");
                    ok = false;
                    continue;
                }
                bill.set("billstatus", "B");
                DataStore.save(bill);
            }
            return ok;
        }
        return true;
    }

    protected void reload() {
        if (!successPkIds().isEmpty()) {
            model.load(successPkIds().get(0));
        }
    }

    /** The bill's id once saved. */
    protected List<Object> successPkIds() {
        List<Object> ids = new ArrayList<>();
        Object pk = model.getDataEntity() == null ? null : model.getDataEntity().getPkValue();
        // A zero numeric pk counts as unsaved, so new data gives an empty list.
        if (pk != null && !(pk instanceof Number && ((Number) pk).longValue() == 0)) {
            ids.add(pk);
        }
        return ids;
    }

    @Override
    public void returnDataToParent(Object data) { returnedData = data; }

    @Override
    public void close() {
        closed = true;
        if (parent == null) {
            return;
        }
        // A close callback takes precedence; the lookup path runs only without one and with rows
        // returned.
        CloseCallBack cb = param.getCloseCallBack();
        if (cb != null) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(this, cb.getActionId(), returnedData));
        } else if (lookupKey != null && returnedData instanceof ListSelectedRowCollection
                && !((ListSelectedRowCollection) returnedData).isEmpty()) {
            Object[] pks = ((ListSelectedRowCollection) returnedData).stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
            // Fields whose type ends in [] get every selected key, others only the first.
            parent.model.setValue(lookupKey, parent.type.getFieldType(lookupKey).endsWith("[]") ? pks : pks[0]);
        }
    }

    // ---- driver: what the user sees

    public List<String> getNotifications() { return notifications; }

    public String getConfirmMessage() { return confirmMessage; }

    public List<FormView> getShownForms() { return shown; }

    public boolean isClosed() { return closed; }

    public Object getReturnedData() { return returnedData; }

    public List<FilterColumn> getCommonFilterColumns() { return filterPanel.getCommonFilterColumns(); }

    public List<FilterColumn> getFastFilterColumns() { return filterPanel.getFastFilterColumns(); }

    public boolean isEnabled(String key) { return enabled.getOrDefault(key, true); }

    public boolean isEnabled(String key, int row) { return enabled.getOrDefault(key + "#" + row, isEnabled(key)); }

    // ---- driver: what the user does

    public void answerConfirm(boolean yes) {
        // Cleared before the callback, so the callback may raise a new confirm; no pending confirm
        // throws NullPointerException.
        ConfirmCallBackListener l = confirmListener;
        confirmMessage = null;
        confirmListener = null;
        ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(
                new MessageBoxClosedEvent(this, l.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No));
    }

    public void postValue(String key, Object value) { postValue(key, -1, value); }

    /** A value typed by the user (row -1 = header): beforeFieldPostBack, then setValue unless cancelled. */
    public void postValue(String key, int row, Object value) {
        Control c = controls.containsKey(key) ? controls.get(key) : new Control(key, this);
        BeforeFieldPostBackEvent e = new BeforeFieldPostBackEvent(c, row, value);
        each(pl -> pl.beforeFieldPostBack(e));
        if (e.isCancel()) {
            return;
        }
        if (row < 0) {
            model.setValue(key, value);
        } else {
            model.setValue(key, value, row);
        }
    }

    public void clickControl(String key) {
        Control c = controls.get(key);
        List<ClickListener> listeners = new ArrayList<>(c.getClickListeners());
        BeforeClickEvent before = new BeforeClickEvent(c);
        listeners.forEach(l -> l.beforeClick(before));
        if (!before.isCancel()) {
            listeners.forEach(l -> l.click(new EventObject(c)));
        }
    }

    public void deleteEntryRows(String entryKey, int... rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(model, model.getProperty(entryKey), rows);
        each(pl -> pl.beforeDeleteRow(e));
        if (e.isCancel()) {
            return;
        }
        DynamicObjectCollection entry = model.getEntryEntity(entryKey);
        // Removes from the highest index down so earlier removals don't shift later rows; rows 3
        // and 1 remove 3, then 1.
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            entry.remove(sorted[i]);
        }
        model.setDataChanged(true);
    }

    /** Opens a reference field's lookup list; null when a listener cancelled it. */
    public ListView openLookup(String fieldKey) {
        String ref = type.getFieldType(fieldKey);
        ListShowParameter p = ShowFormHelper.createShowListForm(ref.replace("[]", ""), ref.endsWith("[]"));
        BasedataEdit c = getControl(fieldKey);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, model.getProperty(fieldKey), p);
        for (BeforeF7SelectListener l : new ArrayList<>(c.getBeforeF7SelectListeners())) {
            l.beforeF7Select(e);
        }
        if (e.isCancel()) {
            return null;
        }
        ListView list = (ListView) open(p, this, null);
        ((FormView) list).lookupKey = fieldKey;
        return list;
    }

    public void clickEntryHyperLink(String fieldName, int row) {
        EntryGrid grid = getControl(model.entryOf(fieldName));
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(grid.getHyperClickListeners())) {
            l.hyperLinkClick(e);
        }
    }

    /** The search click of the form's filter container. */
    public void search(Map<String, List<Map<String, List<Object>>>> values) {
        for (Control c : controls.values()) {
            if (c instanceof FilterContainer) {
                SearchClickEvent e = new SearchClickEvent(c, values);
                new ArrayList<>(((FilterContainer) c).getSearchClickListeners()).forEach(l -> l.search(e));
            }
        }
    }
}
