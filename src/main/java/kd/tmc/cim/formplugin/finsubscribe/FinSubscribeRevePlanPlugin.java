/*
 * Drives an edit form for the revenue plan of one subscription bill: the user picks a bill through
 * the finsubscribe field, edits the revenue_entry rows, then calculates or saves the plan. The
 * finsubscribe field mirrors the loaded bill's number and also marks whether a bill is chosen,
 * which calculate, save and switching on manual mode all check first. Revenue dates are validated
 * both when a single date is posted and across all rows before save or manual calculation, through
 * the shared rule in checkRevenueDate. Rows whose revenuestate is 1 are treated as executed:
 * validation and manual calculation skip them, they cannot be deleted, and they are locked for
 * editing.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.cim.common.helper.RevenuePlanCalHelper;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class FinSubscribeRevePlanPlugin extends AbstractBasePlugIn {

    /**
     * Prefix for confirm callback ids; showConfirmTip appends an underscore and the operation key.
     */
    private final static String HANDREVENUEPLAN_CALLBACKID = "handRevenuePlan_callBackId";
    /**
     * Equals the prefix joined with "calreveplan", the id showConfirmTip builds for that operation
     * and the only one confirmCallBack acts on.
     */
    private final static String HANDREVENUEPLAN_CALLBACKID_HAND = "handRevenuePlan_callBackId_calreveplan";
    /**
     * Operation option key; a value of "true" skips the calreveplan confirmation.
     */
    private final static String ISPASS_VOID = "ispassVoid";


    @Override
    public void registerListener(EventObject e) {
        // Clicks on the bill field are routed to click, which opens the bill picker.
        TextEdit finBillNumber = this.getControl("finsubscribe");
        if (EmptyUtil.isNoEmpty(finBillNumber)) {
            finBillNumber.addClickListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Set without firing change events, so a new form starts with no bill chosen and the
        // selection check fails until one is picked.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),"finsubscribe", null);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // For an existing record the field shows the record's own bill number, which counts as a
        // chosen bill.
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus()) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "finsubscribe", this.getModel().getValue("billno"));
        }
        setCanEditByIntState();
    }

    private void showConfirmTip( String flag) {
        // Example: flag "calreveplan" gives the callback id
        // "handRevenuePlan_callBackId_calreveplan", matching the constant handled in
        // confirmCallBack.
        this.getView().showConfirm(CimFormResourceEnum.FinSubscribeIntPlanPlugin_1.loadKDString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(String.format("%s_%s",HANDREVENUEPLAN_CALLBACKID,flag), this));
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        int rowIndex = e.getRowIndex();
        Object value = e.getValue();
        switch (key) {
            case "handreveplan":
                handinstPlanBeforePost(e, rowIndex, (Boolean) value);
                break;
            case "revenuedate":
                interestBeforePost(e, rowIndex, value);
                break;
        }
    }

    private void interestBeforePost(BeforeFieldPostBackEvent e, int rowIndex, Object value) {
        Date revenueDate = null;
        if (value != null) {
            // The posted value arrives as text, so it is parsed with the date control's own
            // format; a null value stays null and is reported as missing by checkRevenueDate.
            String dateFormat = ((DateEdit) this.getControl("revenuedate")).getFormatString();
            revenueDate = DateUtils.stringToDate(value.toString(), dateFormat);
        }
        DynamicObjectCollection entrys = this.getModel().getDataEntity(true).getDynamicObjectCollection("revenue_entry");
        // Dates already held by all rows form the comparison set, so a date equal to any row's
        // current date is rejected as a duplicate.
        Set<Date> dateSet = entrys.stream().map(i -> i.getDate("revenuedate")).collect(Collectors.toSet());
        String error = checkRevenueDate(dateSet, revenueDate);
        if (EmptyUtil.isNotEmpty(error)) {
            e.setCancel(true);
            this.getView().showErrorNotification(error);
            // Cancelling alone would leave the rejected text on screen; refreshing the cell shows
            // the model's value again.
            this.getView().updateView("revenuedate", rowIndex);
        }
    }

    private void handinstPlanBeforePost(BeforeFieldPostBackEvent e, int rowIndex, boolean isHandin) {
        // Only switching manual mode on requires a chosen bill; switching it off is always
        // accepted.
        if (isHandin && !checkIsSelectFinSubsribe()) {
            e.setCancel(true);
            this.getView().updateView("handreveplan",rowIndex);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case HANDREVENUEPLAN_CALLBACKID_HAND:
                // Yes reissues calreveplan with the bypass option set, so beforeCalrevePlanOp lets
                // it through this time.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue(ISPASS_VOID, "true");
                    this.getView().invokeOperation("calreveplan", option);
                } else {
                    // Declining puts the form back into manual mode instead of calculating
                    // automatically.
                    this.getModel().setValue("handreveplan",Boolean.TRUE);
                }
               break;
        }
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (!(source instanceof Control)) {
            return;
        }
        String key = ((Control) source).getKey();
        switch (key) {
            case "finsubscribe":
                openfinBill();
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "calreveplan":
                beforeCalrevePlanOp(args, formOperate, operateKey);
                break;
            case "savereveplan":
                beforeSaveOp(args);
                break;
        }
    }

    private void beforeSaveOp(BeforeDoOperationEventArgs args) {
        if (!checkIsSelectFinSubsribe()) {
            args.setCancel(true);
            return;
        }
        DynamicObject finSubBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection entrys = finSubBill.getDynamicObjectCollection("revenue_entry");
        if (!checkEntrys(entrys)) {
            args.setCancel(true);
        }
    }

    private void beforeCalrevePlanOp(BeforeDoOperationEventArgs args, FormOperate formOperate, String operateKey) {
        if (checkIsSelectFinSubsribe()) {
            Boolean isHandinstPlan = (Boolean) this.getModel().getValue("handreveplan");
            // In automatic mode the user must confirm first: the operation is cancelled here and
            // reissued from confirmCallBack. Manual mode, or a rerun carrying the bypass option,
            // proceeds without asking.
            if (!"true".equals(formOperate.getOption().getVariableValue(ISPASS_VOID, "")) && !isHandinstPlan) {
                showConfirmTip(operateKey);
                args.setCancel(true);
            }
        } else {
            args.setCancel(true);
        }
    }

    private boolean checkIsSelectFinSubsribe() {
        if (EmptyUtil.isEmpty(this.getModel().getValue("finsubscribe"))){
            this.getView().showErrorNotification(CimFormResourceEnum.FinSubscribeIntPlanPlugin_4.loadKDString());
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Follow-up work runs only for a successful result.
        if (operationResult == null || !operationResult.isSuccess()) {
            return;
        }
        switch (operateKey) {
            case "savereveplan":
                this.getView().invokeOperation("refresh");
                // Marks the reloaded data as unchanged after the refresh.
                this.getModel().setDataChanged(false);
                break;
            case "calreveplan":
                Boolean isHandinstPlan = (Boolean) this.getModel().getValue("handreveplan");
                // The plan is computed here, after the operation succeeds, and executed rows are
                // locked again afterwards.
                calIntByPlan(isHandinstPlan);
                setCanEditByIntState();
                break;
            default:
                break;
        }
    }


    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("revenue_entry".equals(entryName)) {
            for (int rowIndex : e.getRowIndexs()) {
                String repayState = (String) this.getModel()
                        .getValue("revenuestate", rowIndex);
                // A single executed row among the selected ones cancels the whole deletion; the
                // tip is shown once per executed row.
                if ("1".equals(repayState)) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("收益状态为“已执行”的数据，不允许删除。", "DptRevenuePlanEdit_3", "tmc-cim-formplugin"));
                    e.setCancel(true);
                }
            }
        }
    }

    private void calIntByPlan(boolean isHand) {
        DynamicObject finBill =this.getModel().getDataEntity(true);
        Pair<BigDecimal, List<IntBillInfo>> intBills;
        // Manual mode validates the user's dates first and returns silently, since errors are
        // already shown, if a row fails or the helper returns null; automatic mode lets the helper
        // derive the whole plan from the bill.
        if (isHand) {
            DynamicObjectCollection entrys = finBill.getDynamicObjectCollection("revenue_entry");
            if (!checkEntrys(entrys)) {
                return;
            }
            intBills = callIntPlanByHand(finBill, entrys);
            if (intBills == null) {
                return;
            }
        } else {
            intBills = RevenueCalcHelper.callIntPlan(finBill);
        }
        // Results are written into the model's entity and the grid is redrawn so the new rows
        // show.
        RevenuePlanCalHelper.finBillWriteBack(intBills, this.getModel().getDataEntity());
        this.getView().updateView("revenue_entry");
    }

    private Pair<BigDecimal, List<IntBillInfo>> callIntPlanByHand(DynamicObject finBill, DynamicObjectCollection entrys) {
        // Sorts the model's own rows in place, so the grid order also becomes ascending by revenue
        // date.
        entrys.sort(Comparator.comparing(e -> e.getDate("revenuedate")));
        List<PlanCallResult> intPlanList = new ArrayList<>(entrys.size());
        for (DynamicObject entry : entrys) {
            // Executed rows and rows without a date contribute no call point, so the helper
            // receives only pending dates, in ascending order.
            if (entry.getInt("revenuestate") == 1) {
                //已执行的收益计划不计提
                continue;
            }
            PlanCallResult callResult = new PlanCallResult();
            Date revenueDate = entry.getDate("revenuedate");
            if (EmptyUtil.isEmpty(revenueDate)) {
                continue;
            }
            callResult.setBizDate(revenueDate);
            intPlanList.add(callResult);
        }
        return RevenueCalcHelper.callIntPlanByHand(finBill, intPlanList);
    }

    private boolean checkEntrys(DynamicObjectCollection entrys) {
        // One set is shared across rows so a repeated date in a later row is caught; executed rows
        // never enter it. Example: rows at index 0 and 2 share a date and index 1 is executed: the
        // row at index 2 is reported as row 3 (index plus one) with the duplicate message.
        Set<Date> dateSet = new HashSet<>(8);
        StringBuilder errors = new StringBuilder();
        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            StringBuilder rowErrors = new StringBuilder();
            DynamicObject entry = entrys.get(i);
            if (1 != entry.getInt("revenuestate")) {
                String error = checkRevenueDate(dateSet, entry.getDate("revenuedate"));
                if (EmptyUtil.isNoEmpty(error)) {
                    rowErrors.append(";").append(error);
                }
                if (rowErrors.length() > 0) {
                    errors.append(CimFormResourceEnum.FinSubscribeImportPlugin_5.loadKDString(i+1,rowErrors.toString())).append("\n");
                }
            }
        }
        // All row messages are shown together in one notification and the caller cancels.
        if (errors.length() > 0) {
            this.getView().showErrorNotification(errors.toString());
            return false;
        }
        return true;
    }

    private String checkRevenueDate(Set<Date> dateSet, Date revenueDate) {
        // Order matters: a missing date returns before the set is touched, and add both tests and
        // records the date, so the bill-specific check runs only for a present, new date. An empty
        // result means the date is accepted.
        if (EmptyUtil.isEmpty(revenueDate)) {
            return CimFormResourceEnum.FinSubscribeIntPlanPlugin_5.loadKDString();
        }
        if (!dateSet.add(revenueDate)) {
            return CimFormResourceEnum.FinSubscribeImportPlugin_7.loadKDString();
        }
        return FinSubscribeFormHelper.checkRevePlanRevenueDate(this.getModel(), revenueDate, "yyyy-MM-dd");
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        // Acts only on the picker opened by openfinBill and only when a row was chosen; the first
        // selected row's key loads that bill into this form.
        if ("finsubscribe".equals(e.getActionId()) &&  EmptyUtil.isNoEmpty(returnData)) {
            Object id = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
            ((IBillModel) this.getModel()).load(id);
            // Set without change events so loading does not mark the form dirty, while the field
            // now counts as a chosen bill.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "finsubscribe", ((ListSelectedRowCollection) returnData).get(0).getBillNo());
            this.getView().updateView();
        }
    }


    private void openfinBill() {
        QFilter qFilter = FinSubscribeHelper.getFinsubscribeFilter();
        // The permission filter is built for this form's entity name and ANDed only when not null.
        QFilter authMainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(this.getView().getFormShowParameter().getAppId(), this.getModel().getDataEntityType().getName());
        if (null != authMainOrgFilter) {
            qFilter.and(authMainOrgFilter);
        }
        ListShowParameter paramter = ShowFormHelper.createShowListForm("cim_finsubscribe", false, 0, true);
        paramter.getListFilterParameter().getQFilters().add(qFilter);
        // The action id "finsubscribe" is what closedCallBack matches on.
        CloseCallBack closeCallBack = new CloseCallBack(this, "finsubscribe");
        paramter.setCloseCallBack(closeCallBack);
        this.getView().showForm(paramter);
    }


    private void setCanEditByIntState() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("revenue_entry");
        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repayPlan = entrys.get(i);
            // Executed rows are disabled and every other row is enabled again, so a lock does not
            // outlive the row it was set for.
            this.getView().setEnable(repayPlan.getInt("revenuestate") != 1, i, "revenuedate", "revenuecalamount","revenueremark");
        }
    }
}
