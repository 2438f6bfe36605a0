/*
 * Edits a deposit's revenue plan. The user picks a deposit through the depositbill text field, the
 * form loads that deposit's data, and the revenue_entry rows can be filled by a system
 * calculation, edited and saved. depositbill is a display value copied from billno without marking
 * the model dirty, and calinstplan and instplansave both refuse to run while it is empty.
 * calinstplan asks for confirmation unless handinstplan is already true. Answering Yes re-invokes
 * it with ispassVoid set. Rows whose revenuestate is 1 have three fields locked and cannot be
 * deleted.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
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
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 【存款业务】收益计划表编辑插件
 */
public class DptRevenuePlanEdit extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener is added only when the control exists; without it, click() never receives
        // depositbill clicks.
        TextEdit depositBill = this.getControl("depositbill");
        if (EmptyUtil.isNoEmpty(depositBill)) {
            depositBill.addClickListener(this);
        }
    }

    /**
     * @Description 新增单据数据包后事件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // A new plan starts with no deposit picked, so calinstplan and instplansave are blocked
        // until one is chosen.
        TmcViewInputHelper.setValWithoutDataChanged(getModel(), "depositbill", null);
    }

    /**
     * @Description 赋值完数据包后事件
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        if (OperationStatus.ADDNEW != this.getView().getFormShowParameter().getStatus()) {//新增单据时不执行
            //未改变数据状态，所以不会自动触发保存
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "depositbill", this.getModel().getValue("billno"));
        }

        // 字段分组，必录项
        TmcViewInputHelper.registerMustInput(this.getView(), true, new String[] { "depositbill"});
        // org is registered as not required, so the deposit choice is the only required input
        // here.
        TmcViewInputHelper.registerMustInput(this.getView(), false, new String[] { "org"});
        // This runs after binding so that rows loaded from storage get their state-1 locks.
        setCanEditByIntState();
    }

    /**
     * @Description 操作前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();

        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "calinstplan":
                // 操作：带出系统测算的收益计划
                if (validateDepositBillNull()) {
                    args.setCancel(true);
                } else {
                    // This step may cancel the operation to ask for confirmation first.
                    beforeDoSystemCalc(args);
                }
                break;
            case "instplansave":
                if (validateDepositBillNull()) {
                    args.setCancel(true);
                }
                break;
        }
    }

    /**
     * @Description 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "instplansave":
                OperationResult operationResult = args.getOperationResult();
                // A failed or missing result leaves the view as it is. On success, the reload is
                // followed by setDataChanged(false) so the reloaded form is not treated as edited.
                if (operationResult != null && operationResult.isSuccess()) {
                    // 刷新界面
                    getView().invokeOperation("refresh");
                    // 强制设置为数据未变更
                    getModel().setDataChanged(false);
                }
                break;
            case "calinstplan":
                // This runs only once the operation has finished. The locks are applied again
                // because the rows were rebuilt.
                calIntByPlan();// 带出系统测算的收益计划
                setCanEditByIntState();// 根据收益状态设置是否可以编辑
        }
    }

    /**
     * @Description 点击事件
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "depositbill":
                // 点击存款编号时打开单据
                openDepositBill();
                break;
        }
    }

    /**
     * @Description 弹窗返回事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        switch (e.getActionId()) {
            case "depositbill":
                if (EmptyUtil.isNoEmpty(returnData)) {
                    // 根据选中的单据加载数据并回填存款编号
                    Object id = ((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue();
                    ((IBillModel)this.getModel()).load(id);
                    // This is set after load so the loaded plan shows the picked deposit's number.
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(), "depositbill", ((ListSelectedRowCollection) returnData).get(0).getBillNo());
                    this.getView().updateView();
                }
                break;
        }
    }

    /**
     * 消息框回调
     * 
     * @param messageBoxClosedEvent
     *            消息框事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "handInstPlan_callBackId":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption option = OperateOption.create();
                    // With ispassVoid set to true, beforeDoSystemCalc skips the prompt on this
                    // second run instead of asking again.
                    option.setVariableValue("ispassVoid", "true");// 弹框确认
                    getView().invokeOperation("calinstplan", option);
                } else {
                    // Answering No sets handinstplan to true without marking the model dirty, so
                    // later calinstplan runs skip the prompt.
                    TmcViewInputHelper.setValWithoutDataChanged(getModel(), "handinstplan", Boolean.TRUE);
                }
                break;
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        if ("revenue_entry".equals(entryName)) {
            // Every selected row is checked, so one state-1 row cancels the whole delete, and the
            // tip appears once for each such row.
            for (int rowIndex : e.getRowIndexs()) {
                String repayState = (String) this.getModel().getValue("revenuestate", rowIndex);
                if ("1".equals(repayState)) {
                    this.getView().showTipNotification(ResManager.loadKDString("收益状态为“已执行”的数据，不允许删除。", "DptRevenuePlanEdit_3", "tmc-cim-formplugin"));
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * @Description 打开存款单列表以选择存款编号
     */
    private void openDepositBill() {
        // The form id prefix chooses the list: cim_ opens cim_deposit, and anything else opens
        // ifm_deposit.
        String formId = this.getView().getFormShowParameter().getFormId();
        ListShowParameter paramter;
        // 根据当前单据标识前缀打开对应的存款单列表
        if (formId.startsWith("cim_")) {
            paramter = ShowFormHelper.createShowListForm("cim_deposit", false, 0, true);
        } else {
            paramter = ShowFormHelper.createShowListForm("ifm_deposit", false, 0, true);
        }
        // 过滤已到期状态的数据
        QFilter qFilter = new QFilter("bizstatus", "!=", FinServiceStatusEnum.subscribe_end.getValue());

        // 有权限的组织过滤条件
        String appId = this.getView().getFormShowParameter().getAppId();
        // A null authorization filter leaves the organizations unrestricted.
        QFilter baseFilter = DepositHelper.getRevPlanAuthedOrgIds(appId, formId);
        if (null != baseFilter) {
            qFilter.and(baseFilter);
        }

        // 根据结算中心字段筛选
        QFilter finOrgFilter = null;
        if (formId.startsWith("cim_")) {
            // For cim, type 1 deposits must be audited while other types pass; for ifm, only audited
            // type 1 deposits appear.
            finOrgFilter = new QFilter("finorginfo.finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue()).and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())).or(new QFilter("finorginfo.finorgtype.type", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue()));
        } else {
            finOrgFilter = new QFilter("finorginfo.finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue()).and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        }
        qFilter.and(finOrgFilter);

        paramter.getListFilterParameter().setFilter(qFilter);
        // The callback id depositbill sends the picked row back to closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "depositbill");
        paramter.setCloseCallBack(closeCallBack);
        paramter.setCustomParam("dataInclude", "fixedAndNotice");//固定利率和通知存款
        getView().showForm(paramter);
    }

    /**
     * 根据收益状态设置是否可以编辑
     */
    private void setCanEditByIntState() {
        // Rows of state 1 are locked and every other row is unlocked, so a lock does not outlive
        // the row it was set for.
        DynamicObjectCollection entrys = getModel().getEntryEntity("revenue_entry");
        int size = entrys.size();
        for (int i = 0; i < size; i++) {
            DynamicObject repayPlan = entrys.get(i);
            getView().setEnable(repayPlan.getInt("revenuestate") != 1, i, new String[] { "revenuedate", "revenuecalamount", "revenuedesc" });
        }
    }

    /**
     * @Description 带出系统测算的收益计划前，弹框提示是否确定继续操作
     * @param args 操作前事件对象
     */
    private void beforeDoSystemCalc(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        // handinstplan is unboxed here, so the field must hold a value.
        boolean isHandinstPlan = (boolean) getModel().getValue("handinstplan");
        // The prompt appears only when ispassVoid is not "true" and handinstplan is false.
        // Cancelling stops this first run, and a Yes in confirmCallBack starts the operation
        // again.
        if (!"true".equals(formOperate.getOption().getVariableValue("ispassVoid", "")) && !isHandinstPlan) {
            getView().showConfirm(ResManager.loadKDString("将清空现有的收益计划信息，再带出系统测算的收益计划，确定继续操作吗？", "DptRevenuePlanEdit_1", "tmc-cim-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("handInstPlan_callBackId", this));
            args.setCancel(true);
        }
    }

    /**
     * Returns true after showing the error when no deposit is chosen, so callers only need to
     * cancel.
     */
    private boolean validateDepositBillNull() {
        Object depositbill = getModel().getValue("depositbill");
        if (EmptyUtil.isEmpty(depositbill)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择一个存款编号。", "DptRevenuePlanEdit_2", "tmc-cim-formplugin"));
            return true;
        }
        return false;
    }

    /**
     * @Description 带出系统测算的收益计划并刷新收益计划分录
     */
    private void calIntByPlan() {
        // The whole data entity is passed to the helper, and then only revenue_entry is redrawn.
        DepositHelper.resetRevenueProjectEntry(getModel().getDataEntity(true));
        this.getView().updateView("revenue_entry");
    }
}
