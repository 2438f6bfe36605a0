/*
 * Serves as the base for home-page expiry warning cards that list bills whose expiry date falls in
 * a chosen window. A subclass supplies the entity, a comma-separated list of fields, the expiry
 * date field and an extra filter. transDate and getDateFilter turn the expireday choice into a
 * date QFilter, loadData queries with it, and renderView refills the "entryentity" grid. The grid
 * loads at open and on refresh, but only when a permission check passes. The refresh button validates
 * the custom inputs and reloads the grid, and clicking a row's link opens that bill in view mode.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;

import org.apache.commons.lang3.tuple.Pair;

public abstract class AbstractExpireWarnPlugin extends AbstractFormPlugin implements HyperLinkClickListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Without the permission, the grid is left empty at open.
        if (hasPermission()) {
            DataSet dataSet = loadData();
            renderView(dataSet);
        }
    }

    /**
     * Checks a fixed permission item for the current user and org on the subclass entity.
     */
    private boolean hasPermission() {
        String appId = this.getView().getFormShowParameter().getAppId();
        long orgId = RequestContext.get().getOrgId();
        return TmcOrgDataHelper.hasPermission(appId, RequestContext.get().getCurrUserId(), orgId, getEntityName(), "47150e89000000ac");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("refresh_btn");
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("refresh_btn".equals(key)) {
            // A custom range needs an end date. The start date is optional, but when it is present
            // it may not be after the end date.
            if ("customrange".equals(getModel().getValue("expireday"))) {
                Date endDate = (Date) this.getModel().getValue("custexpireenddate");
                if (endDate == null) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "到期日期必填。", "AbstractExpireWarnPlugin_0", "tmc-cim-formplugin"));
                    return;
                }

                // 起始日期大于截止日期
                Date startDate = (Date) this.getModel().getValue("custexpirestartdate");
                if (startDate != null && startDate.after(endDate)) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "起始日期不能大于截止日期。", "AbstractExpireWarnPlugin_3", "tmc-cim-formplugin"));
                    return;
                }
            }
            if ("customday".equals(getModel().getValue("expireday"))) {
                Integer day = (Integer) this.getModel().getValue("day");
                // A custom day count must be between 1 and 365. A null or out-of-range value stops
                // the refresh.
                if (day == null || day <= 0 || day > 365) {
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请填写提前预警天数，范围为1~365天", "AbstractExpireWarnPlugin_1", "tmc-cim-formplugin"));
                    return;
                }
            }

            // The same permission check as at open: without it the grid is not reloaded.
            if (!hasPermission()) {
                return;
            }
            DataSet dataSet = loadData();
            // renderView always returns true, so the success notice shows after every refresh that
            // passed validation and the permission check.
            boolean result = renderView(dataSet);
            if (result) {
                this.getView().showSuccessNotification(ResManager.loadKDString(
                        "刷新成功。", "AbstractExpireWarnPlugin_2", "tmc-cim-formplugin"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "expireday":
                // "day" is mandatory only for customday. Both the customrange branch and the
                // default branch clear it.
                if ("customrange".equals(getModel().getValue("expireday"))) {
                    TmcViewInputHelper.registerMustInput(getView(), false, "day");
                } else if ("customday".equals(getModel().getValue("expireday"))) {
                    TmcViewInputHelper.registerMustInput(getView(), true, "day");
                } else {
                    TmcViewInputHelper.registerMustInput(getView(), false, "day");
                }
                break;
        }
    }

    /**
     * 按过滤条件加载预警数据
     *
     * @return 数据
     */
    private DataSet loadData() {
        // The form id serves as the query's algo key. The filter comes from getFilter, and no
        // order is given, so rows appear in the order the query returns them.
        String formId = getView().getFormShowParameter().getFormId();
        return QueryServiceHelper.queryDataSet(formId,
                getEntityName(), getSelectedField(),
                getFilter(), null);
    }


    public boolean renderView(DataSet dataSet) {
        AbstractFormDataModel dataModel = (AbstractFormDataModel) getModel();
        // Existing rows are cleared first, so a refresh replaces the grid contents instead of
        // appending to them.
        dataModel.deleteEntryData("entryentity");

        // Columns are added in the same order as the selected field list, and every row's values
        // are read in that same order. Each name must therefore be both a query result column and
        // an entry field key.
        TableValueSetter valueSetter = new TableValueSetter();
        Arrays.stream(getSelectedField().split(",")).forEach(field -> {
            valueSetter.addField(field);
        });

        for (Row row : dataSet) {
            List<Object> collect = Arrays.stream(getSelectedField().split(",")).map(s -> row.get(s)).collect(Collectors.toList());
            valueSetter.addRow(collect.toArray());
        }
        dataSet.close();

        // The batch row creation runs inside the model's init mode, and updateView then pushes the
        // rebuilt grid to the client.
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow("entryentity", valueSetter);
        dataModel.endInit();
        getView().updateView("entryentity");
        return true;
    }

    public QFilter getDateFilter() {
        Pair<Date, Date> dateDatePair = transDate();
        Date startDate = dateDatePair.getLeft();
        Date endDate = dateDatePair.getRight();
        // The upper bound always applies. The lower bound is added only when a start date exists,
        // which can be false for a customrange with no start.
        QFilter dateFilter = new QFilter(getExpireDateFieldName(), "<=", endDate);
        if (startDate != null) {
            dateFilter.and(new QFilter(getExpireDateFieldName(), ">=", startDate));
        }
        return dateFilter;
    }

    public QFilter getCustomFilter() {
        return null;
    }


    /**
     * Combines the date window with the subclass filter. The base getCustomFilter returns null.
     */
    public QFilter[] getFilter() {
        QFilter dateFilter = getDateFilter();
        QFilter customFilter = getCustomFilter();
        return new QFilter[]{dateFilter, customFilter};
    }

    public abstract String getExpireDateFieldName();

    /**
     * 根据不同的选择转化日期
     *
     * @return 开始结束日期, 开始日期可为空
     */
    private Pair<Date, Date> transDate() {
        Date startDate = DateUtils.getCurrentDate();
        Date endDate = DateUtils.getCurrentDate();
        String expireday = (String) this.getModel().getValue("expireday");
        if ("thisweek".equals(expireday)) {
            //本周
            startDate = DateUtils.getFirstDayOfWeek(startDate);
            endDate = DateUtils.getMaxWeekDate(endDate);
        } else if ("thismonth".equals(expireday)) {
            //本月
            startDate = DateUtils.getFirstDayOfMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(endDate);
        } else if ("nextweek".equals(expireday)) {
            //次周
            startDate = DateUtils.getNextWeekMonday(startDate);
            // The next-week and next-month windows derive their end from the shifted start date,
            // not from today.
            endDate = DateUtils.getMaxWeekDate(startDate);
        } else if ("nextmonth".equals(expireday)) {
            //次月
            startDate = DateUtils.getFirstDateOfNextMonth(startDate);
            endDate = DateUtils.getMaxMonthDate(startDate);
        } else if ("customrange".equals(expireday)) {
            //范围
            startDate = (Date) this.getModel().getValue("custexpirestartdate");
            endDate = (Date) this.getModel().getValue("custexpireenddate");
            // The custom end date is passed through getDataFormat before it is used as the upper
            // bound.
            endDate = DateUtils.getDataFormat(endDate, false);
        } else if ("customday".equals(expireday)) {
            endDate = DateUtils.getNextDay(endDate, (Integer) this.getModel().getValue("day"));
            endDate = DateUtils.getDataFormat(endDate, false);
        }
        return Pair.of(startDate, endDate);
    }

    public abstract String getSelectedField();

    public abstract String getEntityName();

    /**
     * Uses the row's "id" value as the bill's primary key, so the subclass's selected fields must
     * include id.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        // 点击跳转
        Object id = entryRowEntity.get("id");
        BillShowParameter param = new BillShowParameter();
        param.setFormId(getHyperLinkFormId());
        param.setPkId(id);
        param.setStatus(OperationStatus.VIEW);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * By default the link opens the queried entity itself. A subclass can override this to open a
     * different form.
     */
    public String getHyperLinkFormId() {
        return getEntityName();
    }
}
