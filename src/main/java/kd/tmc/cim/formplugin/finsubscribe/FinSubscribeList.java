/*
 * Governs the list view of the financial subscription bill (cim_finsubscribe): which rows are
 * listed, how the redemption pattern column is shown, which filter columns appear, and when list
 * operations may run. beforeDoOperation loads the selected bill and cancels redeem, revenue,
 * payment, revenue-plan and valuation operations when its audit status, business status,
 * redemption way or trade channel does not allow them. afterDoOperation opens the follow-up form
 * only when the operation result is a success. Those forms report back through closedCallBack,
 * keyed by action id. Submit confirmation loops through confirmCallBack, using the page cache key
 * passSubmit so that the re-invoked submit skips the prompt.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cim.common.bean.WriteOffFormBean;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.FinSubscribeValuationHelper;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.cim.common.helper.WriteOffHelper;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @ClassName: FinSubscribeList
 * @Description: 理财申购单列表插件
 *
 */
public class FinSubscribeList extends AbstractTmcListPlugin {


    /**
     * Picks the row filter by the form id of the bill list control. The init list
     * (cim_finsubscribe_init) shows only bills with isinit true. Every other list shows all
     * non-init bills plus only those init bills whose billstatus is the audited value.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        BillList billList = (BillList) this.getControl("billlistap");
        if (billList.getBillFormId().equals("cim_finsubscribe_init")) {
            QFilter qFilter = new QFilter("isinit", "=", true);
            qFilters.add(qFilter);
        } else {
            QFilter qFilter = new QFilter("isinit", "=", true);
            QFilter initQfilter = qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue());
            // The combined condition is (isinit = true AND billstatus = audited) OR isinit =
            // false, so an unaudited init bill never appears outside the init list.
            QFilter unionFilter = initQfilter.or(new QFilter("isinit", "=", false));
            qFilters.add(unionFilter);
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the standard provider so that each page of rows is post-processed after the normal
        // query returns it.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);

                if (rows.isEmpty()) {
                    return rows;
                }

                // The property check is made once, on the first row's entity type, because the
                // list may not have both fields. When either field is absent, the rows are
                // returned untouched.
                DynamicObject firstDyna = rows.get(0);
                DataEntityPropertyCollection properties = firstDyna.getDataEntityType().getProperties();
                if (properties.containsKey("redeempattern") && properties.containsKey("redeempatternstr")) {
                    // 设置赎回模式显示值
                    for (DynamicObject row : rows) {
                        int redeemPattern = row.getInt("redeempattern");
                        // Builds the display text from the integer pattern. For example,
                        // redeempattern 3 becomes "T + 3", and a stored 0 becomes "T + 0".
                        row.set("redeempatternstr", "T + " + redeemPattern);
                    }
                }

                return rows;
            }
        });
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Removal runs before the loop below, so the columns dropped in removeSpareFilter are
        // never visited. Only the first column named org.name has its default cleared, because the
        // loop breaks on the first match.
        removeSpareFilter(args);

        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            if ("org.name".equals(fieldName)) {
                commonFilter.setDefaultValue("");
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Each case can cancel the operation through args. Cases that do not cancel let the
        // platform run it. The same keys are handled again in afterDoOperation once the operation
        // succeeds.
        switch (op.getOperateKey()) {
            case "pushredeem":
                if (!checkCanPushRedeemBill()) {
                    args.setCancel(true);
                }
                break;
            case "pushrevenue":
                if (!checkCanPushRevenueBill()) {
                    args.setCancel(true);
                }
                break;
            case "submit":
                beforeSubmit(args);
                break;
            case "updaterevenueplan":
                beforeUpdateRevenuePlanOp(args);
                break;
            case "pushtopay":
                beforePush2PayBill(args);
                break;
            case "valuateupdate":
                // getSelectedId returns an empty value when the selection cannot be reduced to one
                // id. The valuation update is then cancelled, so showValuationUpdate is only
                // reached with a selection present.
                Long selectedId = getSelectedId();
                if (EmptyUtil.isEmpty(selectedId)) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    private void beforePush2PayBill(BeforeDoOperationEventArgs args) {
        // Only checks that a single id is selected; nothing on the bill itself is validated before
        // the push to payment.
        Long billPkId = getSelectedId();
        if (EmptyUtil.isEmpty(billPkId)) {
            args.setCancel(true);
            return;
        }
    }

    private void beforeSubmit(BeforeDoOperationEventArgs args) {
        // An empty selection cancels the submit. For a multi-row selection, no expiry check is
        // made and the submit runs unchanged.
        List<Long> selectedIdList = super.getSelectedIdList();
        if (EmptyUtil.isEmpty(selectedIdList)) {
            args.setCancel(true);
        } else if (selectedIdList.size() == 1) {
            DynamicObject selBill = TmcDataServiceHelper.loadSingle(selectedIdList.get(0),
                    CimEntityEnum.cim_finsubscribe.getValue(), "expiredate,id");
            Date expireDate = selBill.getDate("expiredate");
            // Round trip: with an empty expiredate and no flag, showOperationConfirm cancels this
            // submit and asks the user. Answering Yes stores passSubmit and invokes submit again.
            // On that second pass the flag is present, so the prompt is skipped.
            if (EmptyUtil.isEmpty(expireDate) && !this.getPageCache().getAll().containsKey("passSubmit")) {
                showOperationConfirm(args);
            }
            // The flag is removed on every single-row submit, so each new submit of a bill without
            // an expiry date asks again.
            this.getPageCache().remove("passSubmit");
        }
    }

    /**
     * @Description: 校验单据
     */
    private void beforeUpdateRevenuePlanOp(BeforeDoOperationEventArgs args) {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        // More than one selected row cancels the revenue plan update. Otherwise the first selected
        // row's bill is loaded for the checks below.
        if (selectedRows.size() > 1) {
            // 多条加载无效
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_7.loadKDString());
            args.setCancel(true);
        } else {
            DynamicObject finBill =
                    TmcDataServiceHelper.loadSingle(selectedRows.get(0).getPrimaryKeyValue(), "cim_finsubscribe",
                            "finservicestatus,redeemway,endinstdate,cleardate");
            //获取单据业务状态
            if (FinServiceStatusEnum.isSubscribeEnd(finBill.getString("finservicestatus"))) {
                //清算日期为止息日期的次日
                Date lastIntDate = finBill.getDate("endinstdate");
                Date clearDate = finBill.getDate("cleardate");
                if (!EmptyUtil.isAnyoneEmpty(lastIntDate, clearDate)) {
                    // The bill is treated as matured with no revenue plan when the clear date is
                    // exactly the day after the end-interest date. For example, endinstdate 10th
                    // and cleardate 11th cancel the operation, while cleardate 12th passes. Either
                    // date being empty skips this check.
                    if (DateUtils.getNextDay(lastIntDate, 1).compareTo(clearDate) == 0) {
                        //投资到期无收益计划
                        getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_8.loadKDString());
                        args.setCancel(true);
                        return;
                    }
                }
            }
            //判断是否为份额赎回
            if (RedeemWayEnum.isCopiesRedeem(finBill.getString("redeemway"))) {
                //赎回方式为份额赎回无收益计划
                getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_10.loadKDString());
                // A bill redeemed by copies is rejected even when the date check above passed,
                // because the redemption way is checked independently of business status.
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Follow-up forms open only on a non-null, successful result. The selected ids are read
        // after the operation, so they reflect the selection at that time.
        if (operationResult != null && operationResult.isSuccess()) {
            List<Long> selectedIdList = getSelectedIdList();
            switch (operateKey) {
                case "premodifyrate":
                    showModifyRateForm();
                    break;
                case "updaterevenueplan":
                    showRevenuePlanForm();
                    break;
                case "valuateupdate":
                    showValuationUpdate();
                    break;
                case "bankwriteoff":
                    // Passes the bill entity and the names of its settlement account, currency,
                    // organisation and purchase date fields, which the write-off helper uses to
                    // build the write-off form for the pay direction.
                    WriteOffFormBean wf = new WriteOffFormBean("cim_finsubscribe",
                            "settleaccount", "currency", "org", "purchasedate");
                    WriteOffHelper.showWriteOffForm(getView(), selectedIdList, "pay", wf);
                    break;
                case "trackwriteoff":
                    // The trailing true is forwarded to trackWriteOff together with the list's
                    // bill form id and the selected ids.
                    WriteOffHelper.trackWriteOff(getView(), getBillFormId(), true, selectedIdList);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * @Description: 更新赎回估值
     */
    private void showValuationUpdate() {
        //判断是否选择了请求的数据
        Long selectedId = getSelectedId();
        if (EmptyUtil.isEmpty(selectedId)) {
            return;
        }
        //判断该申购单是否存在不为有效的赎回单
        if (FinSubscribeValuationHelper.isExistOngoingRedeemBill(selectedId)) {
            // The form is not opened while a redemption bill linked to this subscription is still
            // in progress. The helper decides what counts as ongoing.
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_17.loadKDString());
            return;
        }
        // Queries the bill joined with its valuation entry rows, sorted by valuation date
        // descending with a limit of one. Only the most recent valuation row's copies, IOPV and
        // valuation reach the form.
        DynamicObjectCollection finsubCols = QueryServiceHelper.query("cim_finsubscribe",
                "currency,redeemway,valuationentry," +
                        "valuationentry.e_surpcopies as e_surpcopies," +
                        "valuationentry.e_iopv as e_iopv," +
                        "valuationentry.e_valuation as e_valuation," +
                        "valuationentry.e_valuationdate as e_valuationdate",
                new QFilter[]{new QFilter("id", "=", selectedId)},
                "valuationentry.e_valuationdate desc", 1);

        if (EmptyUtil.isEmpty(finsubCols)) {
            return;
        }
        // The single returned row carries both the header fields (currency, redemption way) and
        // the latest entry's aliased fields.
        DynamicObject dynamicObject = finsubCols.get(0);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cim_valuation_update");
        showParameter.getOpenStyle().setShowType(ShowType.NonModal);
        showParameter.getCustomParams().put("currency", dynamicObject.getLong("currency"));
        showParameter.getCustomParams().put("redeemway", dynamicObject.getString("redeemway"));
        showParameter.getCustomParams().put("e_valuation", dynamicObject.getBigDecimal("e_valuation"));
        showParameter.getCustomParams().put("e_surpcopies", dynamicObject.getBigDecimal("e_surpcopies"));
        showParameter.getCustomParams().put("e_iopv", dynamicObject.getBigDecimal("e_iopv"));
        // The form receives the bill id under ids. Its close callback id valuateupdate is matched
        // in closedCallBack, which reports success only when the returned map's success flag is
        // true.
        showParameter.getCustomParams().put("ids", selectedId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "valuateupdate"));
        this.getView().showForm(showParameter);
    }

    private void showRevenuePlanForm() {
        IListView listview = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        BillShowParameter param = new BillShowParameter();
        // Opens the revenue plan form for the first selected row only. beforeUpdateRevenuePlanOp
        // has already rejected multi-row selections.
        param.setPkId(selectedRows.get(0).getPrimaryKeyValue());
        param.setFormId("cim_finsubscribe_revplan");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page status is EDIT while the bill status is VIEW.
        param.setStatus(OperationStatus.EDIT);
        param.setBillStatus(BillOperationStatus.VIEW);
        getView().showForm(param);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // modifyrate_action comes from the modal opened by showModifyRateForm. Its returned map
        // drives the bulk rate update in modifyPlanRevenue.
        if (StringUtils.equals("modifyrate_action", actionId)) {
            Map returnData = (Map) evt.getReturnData();
            modifyPlanRevenue(returnData);
        } else if (StringUtils.equals("valuateupdate", actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            // A null or empty map, such as a form closed without confirming, shows nothing. The
            // cast assumes success holds a Boolean whenever the map is non-empty.
            if (EmptyUtil.isNoEmpty(returnData) && (Boolean) returnData.get("success")) {
                this.getView().showSuccessNotification(ResManager.loadKDString("更新估值成功。", "FinSubscribeList_12", "tmc-cim-formplugin"));
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        // Only the sourbillno column is intercepted. Cancelling the default link action lets
        // doHyperLinkForSourBillNo open the source bill instead, while other columns keep their
        // normal link behaviour.
        if (StringUtils.equals("sourbillno", args.getFieldName())) {
            args.setCancel(true);
            doHyperLinkForSourBillNo(billlistap);
        }
    }

    private void doHyperLinkForSourBillNo(BillList billlistap) {
        ListSelectedRow currentSelectedRowInfo = billlistap.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        // Reads the clicked row's source bill number, then looks up subscription bills whose
        // billno equals it.
        DynamicObject currentFinSubBill = QueryServiceHelper.queryOne("cim_finsubscribe", "sourbillno",
                new QFilter[]{new QFilter("id", "=", primaryKeyValue)});

        // A limit of -1 returns all matches unordered. When several bills share the number,
        // whichever id comes first is opened.
        List<Object> srcFinSubBillIds = QueryServiceHelper.queryPrimaryKeys("cim_finsubscribe",
                new QFilter[]{new QFilter("billno", "=", currentFinSubBill.getString("sourbillno"))}, "", -1);

        if (EmptyUtil.isEmpty(srcFinSubBillIds)) {
            this.getView().showTipNotification(CimFormResourceEnum.DepositDealList_3.loadKDString());
            return;
        }

        BillShowParameter parameter = new BillShowParameter();
        parameter.setStatus(OperationStatus.VIEW);
        parameter.setFormId("cim_finsubscribe");
        // The source bill opens read-only in a new main tab.
        parameter.setPkId(srcFinSubBillIds.get(0));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(parameter);
    }

    private boolean checkCanPushRedeemBill() {
        // All three checks below must pass. Each failure shows its own tip and returns false,
        // which cancels pushredeem in beforeDoOperation.
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }
        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(id, CimEntityEnum.cim_finsubscribe.getValue(),
                "bebankstatus,billstatus,finservicestatus,tradechannel,buycopies,settleaccount");
        // check 1 审核状态
        if (!BillStatusEnum.isAudit(finSubscribe.getString("billstatus"))) {
            getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_0.loadKDString());
            return false;
        }
        // check 2 业务状态
        String bizStatus = finSubscribe.getString("finservicestatus");
        // The business status must be either fully subscribed or partly subscribed. Any other
        // status blocks redemption.
        if (!FinServiceStatusEnum.isSubscribeDone(bizStatus) && !FinServiceStatusEnum.isSubscribePart(bizStatus)) {
            getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_5.loadKDString());
            return false;
        }

        // check 3 是否已生成赎回申请单
        String tradeChannel = finSubscribe.getString("tradechannel");
        // Only online-channel bills are checked for an existing redemption. Offline bills pass
        // once the first two checks hold.
        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)) {

            QFilter idFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue());
            // First branch: a redemption bill linked through finbillno that is not yet audited.
            QFilter auditFilter = idFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
            // Second branch: an audited, online, non-renewal redemption bill whose bank status is
            // not TF or TS. Either branch existing blocks a new redemption push.
            QFilter beBankFilter = new QFilter("finbillno", "=", finSubscribe.getPkValue())
                    .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                    .and("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())
                    .and("isrenewal", "=", false)
                    .and("bebankstatus", "not in", new String[]{BebankStatusEnum.TF.getValue(), BebankStatusEnum.TS.getValue()});
            QFilter qFilter = auditFilter.or(beBankFilter);
            boolean existsRed = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());
            if (existsRed) {
                getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_9.loadKDString());
                return false;
            }
        }
        return true;
    }

    private boolean checkCanPushRevenueBill() {
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)) {
            return false;
        }

        DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(id, CimEntityEnum.cim_finsubscribe.getValue(),
                "billstatus,finservicestatus,redeemway,tradechannel,endinstdate,cleardate");
        // Only an audited bill may push to revenue. Unlike checkCanPushRedeemBill, the comparison
        // is on the raw value.
        if (!BillStatusEnum.AUDIT.getValue().equals(finSubscribe.getString("billstatus"))) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_0.loadKDString());
            return false;
        }

        Date lastIntDate = finSubscribe.getDate("endinstdate");
        Date clearDate = finSubscribe.getDate("cleardate");
        // Same maturity rule as the revenue plan check: for an ended subscription, a clear date
        // exactly one day after the end-interest date means no revenue to push.
        if (FinServiceStatusEnum.isSubscribeEnd(finSubscribe.getString("finservicestatus"))
                && !EmptyUtil.isAnyoneEmpty(lastIntDate, clearDate)) {
            if (DateUtils.getNextDay(lastIntDate, 1).compareTo(clearDate) == 0) {
                this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_3.loadKDString());
                return false;
            }
        }

        String redeemWay = finSubscribe.getString("redeemway");
        // Bills redeemed by copies cannot push revenue.
        if (RedeemWayEnum.copies_redeem.getValue().equals(redeemWay)) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_4.loadKDString());
            return false;
        }

        String tradeChannel = finSubscribe.getString("tradechannel");
        // Online bills additionally need the fully subscribed status. Partly subscribed online
        // bills are refused, while offline bills skip this check.
        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel)
                && !FinServiceStatusEnum.subscribe_done.getValue().equals(finSubscribe.getString("finservicestatus"))) {
            this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_6.loadKDString());
            return false;
        }
        return true;
    }

    private void showOperationConfirm(BeforeDoOperationEventArgs args) {
        // The callback id sumbitConfig is the one matched in confirmCallBack.
        this.getView().showConfirm(CimFormResourceEnum.FinSubscribeEdit_1.loadKDString(),
                MessageBoxOptions.YesNo,
                ConfirmTypes.Default,
                new ConfirmCallBackListener("sumbitConfig", this));
        // The current submit is always cancelled here. It only proceeds when the user confirms and
        // confirmCallBack re-invokes it.
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a Yes answer on this callback id sets the flag and re-runs submit. No or closing
        // the box leaves the submit cancelled.
        if (StringUtils.equals("sumbitConfig", evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            this.getPageCache().put("passSubmit", "true");
            // The flag must be stored before invoking, because the re-invoked submit reads it in
            // beforeSubmit.
            this.getView().invokeOperation("submit");
        }
    }

    /**
     * 过滤器面板上【标的物】进行特殊过滤显示
     *
     * @param fieldName 过滤标识
     */
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        List<QFilter> filters = new ArrayList<>(1);
        // For the investment variety name column, choices are limited to those whose investtype is
        // finance. For any other field, an empty list is returned.
        if (StringUtils.equals("investvarieties.name", fieldName)) {
            filters.add(new QFilter("investtype", "=", InvestTypeEnum.finance));
        }
        return filters;
    }

    private void removeSpareFilter(FilterContainerInitArgs args) {
        // 移除组织
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Drops the common filter columns named finorginfo.name, bebankstatus and submittime. From
        // the fast filters, only finorginfo.name is removed.
        commonFilterColumns.removeIf(v -> kd.tmc.cim.common.util.StringUtils.equalsAny(v.getFieldName(),
                new String[]{"finorginfo.name", "bebankstatus", "submittime"}));
        List<FilterColumn> fastFilterColumns = args.getFastFilterColumns();
        fastFilterColumns.removeIf(v -> kd.tmc.cim.common.util.StringUtils.equalsAny(v.getFieldName(),
                new String[]{"finorginfo.name"}));
    }

    private void modifyPlanRevenue(Map returnData) {
        if (EmptyUtil.isEmpty(returnData)) {
            return;
        }
        // The modifyrate operation is invoked first, on the current selection. The bulk update
        // below then works on the ids returned by the modal.
        this.getView().invokeOperation("modifyrate");
        List<Long> finsubbillids = (List<Long>) returnData.get("finsubbillids");
        DynamicObject[] finSubBills = TmcDataServiceHelper.load(finsubbillids.toArray(), MetadataServiceHelper.getDataEntityType("cim_finsubscribe"));
        // Only audited bills that are fully or partly subscribed are changed. Other returned ids
        // are silently skipped, and when none qualify, nothing is saved or refreshed.
        List<String> bizStatusList = Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue());
        List<DynamicObject> filteredFinBills = Arrays.stream(finSubBills)
                .filter(r -> BillStatusEnum.AUDIT.getValue().equals(r.getString("billstatus"))
                                && bizStatusList.contains(r.getString("finservicestatus")))
                .collect(Collectors.toList());
        if (EmptyUtil.isEmpty(filteredFinBills)) {
            return;
        }
        List<Long> realNeedUpdateIds = new ArrayList<>(filteredFinBills.size());
        // The same new plan rate from the modal is applied to every qualifying bill.
        BigDecimal newPlanRate = (BigDecimal) returnData.get("planrevenue");
        for (DynamicObject finSubBill : filteredFinBills) {
            finSubBill.set("planrevenue", newPlanRate);
            // The plan amount is recomputed by the redeem helper from the bill with its new rate
            // already set, so the rate must be written before this call.
            BigDecimal calAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(finSubBill));
            finSubBill.set("planamount", calAmount);
            finSubBill.set("modifier", RequestContext.get().getCurrUserId());
            finSubBill.set("modifytime", new Date());

            realNeedUpdateIds.add(finSubBill.getLong("id"));
        }
        // 更新
        SaveServiceHelper.update(filteredFinBills.toArray(new DynamicObject[0]));
        // 更新计划收益
        Map<String, String> operationVariable = new HashMap<>(2);
        // The revenue plan is recalculated bill by bill after the save, so each calculation sees
        // the stored new rate. All calls share one empty operation variable map.
        for (int i = 0; i < realNeedUpdateIds.size(); i++) {
            RevenuePlanCalHelper.calRevenuePlan(realNeedUpdateIds.get(i),
                    CimEntityEnum.cim_finsubscribe.getValue(),
                    operationVariable);
        }
        // Refreshes the list so the new rate and amount are shown.
        this.getView().invokeOperation("refresh");
    }

    private void showModifyRateForm() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("cim_modifyplanrate");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        List<Long> selectedIdList = getSelectedIdList();
        // All selected ids go to the modal, which returns them as finsubbillids for
        // modifyPlanRevenue to filter.
        showParameter.setCustomParam("finsubbillids", selectedIdList);

        // With exactly one bill selected, its current plan rate is also passed as ori_planrevenue.
        // Multi-row selections open without it.
        if (selectedIdList.size() == 1) {
            DynamicObject finSubBill = QueryServiceHelper.queryOne(CimEntityEnum.cim_finsubscribe.getValue(), "planrevenue",
                    new QFilter[]{new QFilter("id", "=", selectedIdList.get(0))});
            showParameter.setCustomParam("ori_planrevenue", finSubBill.getBigDecimal("planrevenue"));
        }
        // The callback id modifyrate_action routes the modal's result to closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "modifyrate_action"));
        this.getView().showForm(showParameter);
    }

}
