/*
 * Shows records of the list's entity in the "entryentity" grid of a dynamic list page, and
 * rebuilds the grid from a fresh query whenever filters change, a refresh or status sync runs, or
 * the modify dialog closes. Filter choices become serialized QFilter strings kept in the page
 * cache under "qfilters". fillPageData reads them back, adds fixed status, invest-type and
 * org-permission filters, queries, and batch-loads the rows. beforeDoOperation checks
 * "modifystatus" and "syncstatus", and afterDoOperation follows up by opening modify forms or
 * reloading while keeping the selection. Subclasses supply the caption, columns, invest-type
 * filter, modify form and status lookup.
 */
package kd.tmc.cim.formplugin.online;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.helper.OnlineServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.dync.AbstractTmcDyncListPlugin;

/**
 * @description: 对象类型：交易确认单抽象列表插件
 *
 */
public abstract class AbstractOnlineList extends AbstractTmcDyncListPlugin implements HyperLinkClickListener {

    /**
     * Set on every filterContainerInit, and read by initFilterItem and modifyFilterCaption, so
     * those two must not run before the filter container has initialized at least once or they
     * throw a NullPointerException.
     */
    protected FilterContainerInitArgs initArgs;

    // 绑定监听事件
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entrysGrid = (EntryGrid) this.getControl("entryentity");
        // Registers this plugin so hyperLinkClick receives clicks on cells of the grid.
        entrysGrid.addHyperClickListener(this);
    }

    // 【过滤条件初始化】过滤框架
    public void filterContainerInit(FilterContainerInitEvent event) {
        this.initArgs = new FilterContainerInitArgs(event);
        // The "isFirstInit" page-cache flag makes the default filters get built and the grid
        // loaded only on the first init of this page; later inits just replace initArgs.
        if (EmptyUtil.isEmpty(this.getPageCache().get("isFirstInit"))) {
            this.getPageCache().put("isFirstInit", "true");
            // 过滤条件构造
            this.initFilterItem();
            // 重新查询数据
            this.fillPageData();
        }
    }

    // 【过滤条件变化】触发搜索按钮
    @Override
    public void filterSearchClickEvent(SearchClickEvent event) {
        super.filterSearchClickEvent(event);
        // 重新构建过滤条件进pageCache
        this.initFilterItem();
        // initFilterItem has just stored filters built from default values; dropping them means
        // the search uses only what the user submitted, and if nothing usable was submitted the
        // key stays absent, so fillPageData adds no cached filters.
        this.getPageCache().remove("qfilters"); // 删除旧的

        Map<String, List<Map<String, List<Object>>>> filterMap = event.getFilterValues();
        List<String> commonFilterColumns = this.getCommonFilterColumns();
        // Converts the submitted values, limited to the columns named by getCommonFilterColumns,
        // into serialized filter strings in the same JSON-list form initFilterItem writes.
        List<String> filterJsonList = OnlineServiceHelper.getDynamicListFilters(filterMap, commonFilterColumns);
        if (EmptyUtil.isNoEmpty(filterJsonList)) {
            this.getPageCache().put("qfilters", SerializationUtils.toJsonString(filterJsonList));
        }

        // 重新查询数据
        this.fillPageData();
    }

    // 【表格列超链接】显示详细信息
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (StringUtils.equals(fieldName, "billno")) {
            // The event's row index picks the grid row, and that row's "id" becomes the primary
            // key of the bill opened read-only in a new main tab.
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", evt.getRowIndex());

            BillShowParameter parameter = new BillShowParameter();
            parameter.setStatus(OperationStatus.VIEW);
            parameter.setFormId(this.getEntityName());
            parameter.setPkId(entryRowEntity.getLong("id"));
            parameter.setCaption(this.getEntityCaption());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

            this.getView().showForm(parameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // "modifystatus" goes ahead only with exactly one selected row whose status is NC;
        // otherwise validateBeforeModifyStatus cancels it.
        if (StringUtils.equals("modifystatus", operateKey)) {
            this.validateBeforeModifyStatus(args);
        } else if (StringUtils.equals("syncstatus", operateKey)) {
            // A sync with nothing selected is cancelled without a message; otherwise the selected
            // ids travel to the operation as a JSON array of Long in the option variable
            // "selectRowId".
            List<Long> selectedIdList = this.getSelectedIdList();
            if (EmptyUtil.isEmpty(selectedIdList)) {
                args.setCancel(true);
                return;
            }
            operate.getOption().setVariableValue("selectRowId", SerializationUtils.toJsonString(selectedIdList.toArray(new Long[0])));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        // "refresh" reloads whatever its result, while the other keys act only when their
        // operation reported success.
        if (StringUtils.equals(operateKey, "refresh")) {
            this.fillPageData();
        } else if (StringUtils.equals(operateKey, "modifystatus") && eventArgs.getOperationResult().isSuccess()) {
            this.showModifyPage();
        } else if (StringUtils.equals(operateKey, "syncstatus") && eventArgs.getOperationResult().isSuccess()) {
            this.refreshData();
        } else if (StringUtils.equals(operateKey, "modifyrecord") && eventArgs.getOperationResult().isSuccess()) {
            this.showModifyRecord();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // This action id is the one showModifyPage sets, so only closing that dialog reloads the
        // grid and restores the selection.
        if (StringUtils.equals("CLOASECALLBACKID_MODIFYSTATUS", event.getActionId())) {
            this.refreshData();
        }
    }

    protected void fillPageData() {
        List<QFilter> qFilters = new ArrayList<>();

        // Only records in these five bank statuses are ever listed, whatever filters the user
        // chooses.
        qFilters.add(new QFilter("bebankstatus", "in",
                new String[]{BebankStatusEnum.OS.getValue(), BebankStatusEnum.BP.getValue(), BebankStatusEnum.TS.getValue(), BebankStatusEnum.TF.getValue(), BebankStatusEnum.NC.getValue(),}));

        qFilters.add(this.getInvestTypeQFilter());
        //过滤条件合入
        if (!CollectionUtils.isEmpty(this.getQFilterFromPagCache())) {
            qFilters.addAll(this.getQFilterFromPagCache());
        }
        // Permission filter for the current app and entity; when the helper returns null no org
        // restriction is added.
        QFilter authMainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(this.getView().getFormShowParameter().getAppId(), this.getEntityName());
        if (null != authMainOrgFilter) {
            qFilters.add(authMainOrgFilter);
        }
        //查询数据
        DataSet dataSet = QueryServiceHelper.queryDataSet("currentToFixedQuery", this.getEntityName(), String.join(",", this.getQueryAttributes()), qFilters.toArray(new QFilter[0]), "submittime desc");
        //批量插入列表
        this.batchInsertListData(dataSet);
        dataSet.close();
    }

    /**
     * Rebuilds "qfilters" from default values only: scheme columns are cleared, "bizdate" is
     * removed, and each common column with a non-empty default adds one serialized filter. The
     * list is stored even when empty, overwriting any earlier value.
     */
    protected void initFilterItem() {
        this.modifyFilterCaption();

        IPageCache pageCache = this.getPageCache();
        List<String> filterJsonList = new ArrayList<>();
        this.initArgs.getFilterContainerInitEvent().getSchemeFilterColumns().clear(); //删除方案
        List<FilterColumn> commonFilterColumns = this.initArgs.getFilterContainerInitEvent().getCommonFilterColumns();
        commonFilterColumns.removeIf(v -> v.getFieldName().equals("bizdate"));//不需要业务日期

        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;

            String fieldName = commonFilterColumn.getFieldName();
            List<Object> defaultValues = commonFilterColumn.getDefaultValues();
            if (EmptyUtil.isEmpty(defaultValues)) { //默认值为空
                continue;
            }
            if (StringUtils.equals(getBillMainBizeOrg() + ".name", fieldName)) { //资金组织
                // The column is matched by org name but the filter uses the id: empty strings are
                // dropped and the rest parsed as Long, so defaults ["101", ""] give org.id in
                // (101), and a non-numeric value throws NumberFormatException.
                Object[] orgList = defaultValues.stream().filter(v->StringUtils.isNotEmpty(v.toString())).map(v -> Long.valueOf(v.toString())).toArray();
                filterJsonList.add(new QFilter(getBillMainBizeOrg() + ".id", "in", orgList).toSerializedString());
            } else if (StringUtils.equals(fieldName, "bebankstatus")) { //操作状态
                filterJsonList.add(new QFilter("bebankstatus", "in", defaultValues).toSerializedString());
            } else if (StringUtils.equals(fieldName, "submittime")) { //提交日期
                // The helper may return an empty filter for these defaults, in which case no date
                // condition is added.
                QFilter subtimeFilter = OnlineServiceHelper.getDateQfilter(fieldName, defaultValues);
                if (EmptyUtil.isNoEmpty(subtimeFilter)) {
                    filterJsonList.add(subtimeFilter.toSerializedString());
                }
            }
        }
        pageCache.put("qfilters", SerializationUtils.toJsonString(filterJsonList));
    }

    /**
     * Only the first selected id is passed, which is enough because validateBeforeModifyStatus
     * already required exactly one row. "cim_modifystatus" opens as a plain form, and any other
     * modify form id opens as a bill.
     */
    private void showModifyPage() {
        List<Long> selectedIdList = this.getSelectedIdList();
        if (CollectionUtils.isEmpty(selectedIdList)) {
            return;
        }
        String formId = this.getModifyFormId();
        FormShowParameter showParameter;
        if ("cim_modifystatus".equals(formId)) {
            showParameter = new FormShowParameter();
        } else {
            showParameter = new BillShowParameter();
        }

        showParameter.setFormId(this.getModifyFormId());
        showParameter.getOpenStyle().setShowType(this.getShowType());
        showParameter.getCustomParams().put("selectedId", selectedIdList.get(0));
        showParameter.getCustomParams().put("entityName", this.getEntityName());
        showParameter.setStatus(OperationStatus.EDIT);
        // The callback id must match the check in closedCallBack, or the grid is not reloaded when
        // this form closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "CLOASECALLBACKID_MODIFYSTATUS"));
        this.getView().showForm(showParameter);
    }
    
    /**
     * Opens the modify form's records in the standard "bos_list" list, filtered by nothing here
     * but given the first selected id and the entity name as custom params; no close callback is
     * set, so the grid is not reloaded afterwards.
     */
    private void showModifyRecord() {
    	List<Long> selectedIdList = this.getSelectedIdList();
        if (CollectionUtils.isEmpty(selectedIdList)) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId(this.getModifyFormId());
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(this.getShowType());
        showParameter.getCustomParams().put("selectedId", selectedIdList.get(0));
        showParameter.getCustomParams().put("entityName", this.getEntityName());
        this.getView().showForm(showParameter);
    }

    // 【修改确认状态】校验操作状态必须是交易未确认的
    private void validateBeforeModifyStatus(BeforeDoOperationEventArgs args) {
        // Empty selection cancels silently; more than one row shows a tip and cancels.
        List<Long> selectedIdList = this.getSelectedIdList();
        if (EmptyUtil.isEmpty(selectedIdList)) {
            args.setCancel(true);
            return;
        } else if (selectedIdList.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761\u6570\u636e\u64cd\u4f5c\u3002", "AbstractOnlineList_1", "tmc-cim-formplugin"));
            args.setCancel(true);
            return;
        }
        // The subclass looks up the current status; anything other than NC, including null, shows
        // getErrorMsg and cancels.
        String operatestatus = getOperateStatus(selectedIdList.get(0));
        // 校验操作状态
        if (!StringUtils.equals(operatestatus, BebankStatusEnum.NC.getValue())) {
            this.getView().showErrorNotification(this.getErrorMsg());
            args.setCancel(true);
        }
    }

    /**
     * Default error text for a status other than NC; subclasses can override it.
     */
    protected String getErrorMsg() {
        return ResManager.loadKDString("\u8bf7\u9009\u62e9\u64cd\u4f5c\u72b6\u6001\u4e3a\u4ea4\u6613\u672a\u786e\u8ba4\u7684\u5355\u636e\u3002", "AbstractOnlineList_0", "tmc-cim-formplugin");
    }

    /**
     * Must return the status in the same string form as BebankStatusEnum values, since the result
     * is compared with NC.getValue().
     */
    protected abstract String getOperateStatus(Long selectedId);

    // 【同步操作状态】方法
    protected void refreshData() {
        // Ids are captured before reloading because fillPageData deletes and recreates every row,
        // so the old row indexes no longer point to the same records; the cast needs the grid's
        // "id" value to be a Long.
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        int[] rows = entry.getSelectRows();
        if (rows == null || rows.length == 0) {
            return;
        }
        List<Long> selectedIdList = new ArrayList<>(rows.length);
        for (int index : rows) {
            selectedIdList.add((Long) this.getModel().getValue("id", index));
        }

        // 刷新控件
        this.fillPageData();
        // 重新选择之前选中数据
        this.reSelectData(selectedIdList);
    }

    // 【同步操作状态】根据选中ids重新选择数据
    private void reSelectData(List<Long> selectDataIds) {
        // Rows whose id no longer appears after the reload, such as a record whose status left the
        // five listed ones, are simply not reselected.
        if (EmptyUtil.isEmpty(selectDataIds)) {
            return;
        }
        EntryGrid entry = (EntryGrid) this.getControl("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        List<Integer> selectIndexs = new ArrayList<>();
        int len = entryEntity.size();
        for (int i = 0; i < len; i++) {
            if (selectDataIds.contains(entryEntity.get(i).getLong("id"))) {
                selectIndexs.add(i);
            }
        }
        int[] selectIndexArr = selectIndexs.stream().mapToInt(Integer::intValue).toArray();
        entry.selectRows(selectIndexArr, 0);
    }

    // 【工具方法】批量插入列表数据
    private void batchInsertListData(DataSet dataSet) {
        // 列表属性集合
        String[] queryAttributes = this.getQueryAttributes();

        // All existing rows are removed first, so the grid always shows exactly the current query
        // result; beginInit and endInit bracket the bulk load.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();

        // Each attribute name serves as both a query field and a grid field key, so every entry of
        // getQueryAttributes must exist in the entity and in "entryentity"; values are copied in
        // the same order as the names.
        int len = queryAttributes.length;
        // 设置vs的列名
        for (int i = 0; i < len; i++) {
            vs.addField(queryAttributes[i]);
        }
        for (Row row : dataSet) {
            Object[] values = new Object[len];
            for (int i = 0; i < len; i++) {
                values[i] = row.get(queryAttributes[i]);
            }
            vs.addRow(values);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // Sends the rebuilt grid to the client; without it the page keeps showing the old rows.
        this.getView().updateView("entryentity");
    }

    /**
     * Keeps only the four listed common filter columns, in place; for example, columns bizdate,
     * billno and bebankstatus leave only bebankstatus. Subclasses can override this to keep
     * others.
     */
    protected void removeSpareFilter(List<FilterColumn> filterColumns) {
        List<String> commonFilterNames = Arrays.asList(getBillMainBizeOrg() + ".name", "finorginfo.name", "bebankstatus", "submittime");
        filterColumns.removeIf(v -> !commonFilterNames.contains(v.getFieldName()));
    }

    /**
     * Edits the filter container's own lists, first trimming the common columns with
     * removeSpareFilter and then relabelling the status, bill number and org columns.
     */
    protected void modifyFilterCaption() {
        //常用条件
        List<FilterColumn> commonFilterColumns = this.initArgs.getFilterContainerInitEvent().getCommonFilterColumns();
        this.removeSpareFilter(commonFilterColumns);
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilterColumn.getFieldName();
            if (StringUtils.equals(fieldName, "bebankstatus")) { //操作状态
                commonFilterColumn.setCaption(new LocaleString(ResManager.loadKDString("\u64cd\u4f5c\u72b6\u6001", "AbstractOnlineList_3", "tmc-cim-formplugin")));
            }
        }
        //快速搜索
        List<FilterColumn> fastFilterColumns = this.initArgs.getFilterContainerInitEvent().getFastFilterColumns();
        for (FilterColumn filterColumn : fastFilterColumns) {
            String filterFieldName = filterColumn.getFilterFieldName();
            if (StringUtils.equals(filterFieldName, "billno")) { //单据编号
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("\u5355\u636e\u7f16\u53f7", "AbstractOnlineList_4", "tmc-cim-formplugin")));
            } else if(StringUtils.equals(filterFieldName, getBillMainBizeOrg() + ".name")){ //资金组织
                filterColumn.setCaption(new LocaleString(ResManager.loadKDString("\u8d44\u91d1\u7ec4\u7ec7", "AbstractOnlineList_5", "tmc-cim-formplugin")));
            }
        }
    }

    // 标题
    protected abstract String getEntityCaption();

    /**
     * Names joined with commas as the select list and used as grid keys; they should include "id",
     * which hyperLinkClick and reSelectData read.
     */
    protected abstract String[] getQueryAttributes();

    /**
     * Always added to the query filters without a null check, so it must return a filter.
     */
    protected abstract QFilter getInvestTypeQFilter();

    /**
     * Form opened by showModifyPage and listed by showModifyRecord.
     */
    protected abstract String getModifyFormId();

    protected abstract ShowType getShowType();

    /**
     * Names the filter columns whose submitted values filterSearchClickEvent turns into query
     * filters.
     */
    protected abstract List<String> getCommonFilterColumns();

    /**
     * Field holding the main organization, used in the org filter and filter captions; it defaults
     * to "org" and subclasses can override it.
     */
    protected String getBillMainBizeOrg(){
        return "org";
    }
}
