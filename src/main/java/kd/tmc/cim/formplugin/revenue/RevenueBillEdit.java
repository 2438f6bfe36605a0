/*
 * Drives a revenue bill form around a chosen financial bill ("finbillno"), deriving dates, a
 * revenue plan and rates as the user edits. propertyChanged routes each edited field to helpers
 * that read other model values, so several of them depend on what an earlier helper just wrote.
 * For the amount_bonus way, calRevenuePlanInfo rebuilds the "entrys" plan from
 * RevenueCalcHelper.callInt; for copies_bonus, calAmount derives revenue from copies and unit
 * values. New bills get these defaults once in afterBindData, and the plan is rebuilt after save
 * or submit without overwriting the saved amount.
 */
package kd.tmc.cim.formplugin.revenue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.tmc.cim.common.enums.BonusWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeHelper;
import kd.tmc.cim.common.helper.RevenueCalcHelper;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @desc: 收益单单据插件
 */
public class RevenueBillEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The F7 listener must be registered here so that beforeF7Select can filter the financial
        // bill lookup.
        BasedataEdit finBillNo = this.getControl("finbillno");
        finBillNo.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only new bills get derived defaults; existing bills keep their stored dates, plan and
        // amount.
        if(OperationStatus.ADDNEW == this.getView().getFormShowParameter().getStatus()){
            this.setRevenueEndDate();
            this.FinBillNoChgEvt();
        }
        // The defaults written above are cleared from the dirty flag so they don't count as user
        // edits.
        this.getModel().setDataChanged(false);
        TmcViewInputHelper.registerMustInput(this.getView(), true, "amount");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String field = event.getProperty().getName();
        switch (field){
            case "finbillno":
                ((ListShowParameter)event.getFormShowParameter()).getListFilterParameter().getQFilters().add(FinSubscribeHelper.getFinsubscribeFilter());
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        switch (propName) {
            // A new expiry date only moves the revenue end date; the plan is not rebuilt here.
            case "expiredate":
                setRevenueEndDate();
                break;
            case "finbillno":
                // Order matters: start date and plan (which can set amount) come first, then the
                // end date, then the real rate, which reads both amount and the plan rows.
                FinBillNoChgEvt();
                setRevenueEndDate();
                calRealRate();
                break;
            case "revenuestartdate":
            case "revenueenddate":
                DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
                if (EmptyUtil.isNoEmpty(finBillNoF7)){
                    // Passing false lets the plan total overwrite amount after a date edit.
                    this.calRevenuePlanInfo(finBillNoF7,false);
                    calRealRate();
                }
                break;
            case "copies":
                // checkCopies may reset copies to 0 first, so calAmount then computes with 0
                // copies.
                checkCopies();
                calAmount();
                break;
            case "iopv":
                calAmount();
                break;
            case "amount":
                calRealRate();
                break;
            default:
                break;
        }
    }

    private void FinBillNoChgEvt() {
        DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
        // Without a financial bill nothing is derived and the date limits stay as they were.
        if (EmptyUtil.isNoEmpty(finBillNoF7)){
            Date endInstDate = finBillNoF7.getDate("endinstdate");
            Date revenueStartDate;
            // With no endinstdate revenue starts at intdate; otherwise at endinstdate moved on by
            // DateUtils.getNextDay.
            if(EmptyUtil.isEmpty(endInstDate)){
                revenueStartDate = finBillNoF7.getDate("intdate");
            }else{
                revenueStartDate = DateUtils.getNextDay(endInstDate,1);
            }
            this.getModel().setValue("revenuestartdate",revenueStartDate);
            Date purchaseDate = finBillNoF7.getDate("valuedate");
            DateEdit expireDate = this.getControl("expiredate");
            // The expiry picker may not go before the purchase (value) date.
            expireDate.setMinDate(purchaseDate);

            Date date = finBillNoF7.getDate("expiredate");
            Date clearDate = finBillNoF7.getDate("cleardate");
            // A clear date, when present, replaces the bill's expiry date as the picker's upper
            // limit.
            if(EmptyUtil.isNoEmpty(clearDate)){
                date = clearDate;
            }
            expireDate.setMaxDate(date);

            Date endinstDate = finBillNoF7.getDate("endinstdate");
            if(EmptyUtil.isNoEmpty(endinstDate)){
                // When endinstdate exists, this later setMinDate call replaces the purchase-date
                // lower limit.
                expireDate.setMinDate(endinstDate);
            }

            this.calRevenuePlanInfo(finBillNoF7,false);
        }
    }

    /**
     * Only the amount_bonus way touches the plan; the rows are cleared first, so a missing expiry
     * date or an empty result leaves the grid empty and revenueamount unchanged. The plan runs
     * from revenuestartdate to expiredate, not revenueenddate. isAfterSave true keeps the saved
     * amount.
     */
    private void calRevenuePlanInfo(DynamicObject finBillNoF7,boolean isAfterSave) {
        String bonusWay = (String) this.getModel().getValue("bonusway");
        if (BonusWayEnum.amount_bonus.getValue().equals(bonusWay)){
            this.getModel().deleteEntryData("entrys");
            Date beginDate = (Date) this.getModel().getValue("revenuestartdate");
            Date endDate = (Date) this.getModel().getValue("expiredate");
            if(EmptyUtil.isEmpty(endDate)){
                return;
            }
            IntBillInfo intBill = RevenueCalcHelper.callInt((Long)finBillNoF7.getPkValue(), beginDate,endDate);
            if(EmptyUtil.isNoEmpty(intBill) && EmptyUtil.isNoEmpty(intBill.getDetails())){
                //收益金额
                this.getModel().setValue("revenueamount",intBill.getAmount());
                // Column order must match the addRow arguments: principle goes to finamount, rate
                // to eplanrevenue and basisday to convertdays.
                TableValueSetter vs = new TableValueSetter();
                vs.addField("startdate");
                vs.addField("enddate");
                vs.addField("days");
                vs.addField("finamount");
                vs.addField("eplanrevenue");
                vs.addField("convertdays");
                vs.addField("erevenueamount");
                for (IntBillDetailInfo detail : intBill.getDetails()) {
                    vs.addRow(detail.getBeginDate(),detail.getEndDate(),detail.getDays(),detail.getPrinciple(),detail.getRate(),detail.getBasisDay(),detail.getAmount());
                }
                AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

                // Batch row creation would mark the model changed; the previous flag is restored
                // so a rebuild alone is not a user edit.
                boolean dataChanged = this.getModel().getDataChanged();
                model.batchCreateNewEntryRow("entrys", vs);
                this.getModel().setDataChanged(dataChanged);
                // Redraws the grid with the new rows.
                this.getView().updateView("entrys");

                //收益天数
                Integer revDays = intBill.getDetails().stream().map(r -> r.getDays()).reduce(0, Integer::sum);

                // Revenue days is the sum of detail days, e.g. details of 30 and 31 days give 61.
                this.getModel().setValue("revenuedays", revDays);

                if(!isAfterSave){
                    this.getModel().setValue("amount",intBill.getAmount());
                }
            }
        }
    }

    /**
     * 设置收益结束日期
     */
    private void setRevenueEndDate() {
        Date expireDate = (Date) this.getModel().getValue("expiredate");
        if(expireDate != null){

            // headnotail is the default; only products whose profittype is "cash" supply their own
            // head/tail rule.
            IntHTRuleEnum intHTRuleEnum = IntHTRuleEnum.headnotail;
            DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
            if (EmptyUtil.isNoEmpty(finBillNoF7)){
                DynamicObject productFactory = finBillNoF7.getDynamicObject("productfactory");
                if(EmptyUtil.isNoEmpty(productFactory)){
                    // Reloads the product with just the two fields the rule check reads.
                    productFactory = TmcDataServiceHelper.loadSingle(productFactory.getPkValue(), "cim_investmodel", "profittype,intheadtailrule");

                    if("cash".equals(productFactory.getString("profittype"))){
                        // valueOf throws IllegalArgumentException if the stored rule text is not
                        // an IntHTRuleEnum constant name.
                        intHTRuleEnum = IntHTRuleEnum.valueOf(productFactory.getString("intheadtailrule"));
                    }
                }
            }

            // Both rules that exclude the tail day move the end date back with
            // DateUtils.getLastDay; any other rule keeps the expiry date as the end.
            switch (intHTRuleEnum) {
                case headnotail:
                case noheadnotail:
                    expireDate = DateUtils.getLastDay(expireDate,1);
                    break;
                default:
                    break;
            }

            this.getModel().setValue("revenueenddate", expireDate);
        }
    }

    /**
     * 检查分红份额
     */
    private void checkCopies(){
        String bonusWay = (String) this.getModel().getValue("bonusway");
        DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");

        // Without a financial bill there are no remaining copies to check against yet.
        if (BonusWayEnum.copies_bonus.getValue().equals(bonusWay) && EmptyUtil.isNoEmpty(finBillNoF7)){
            int copies = (int) this.getModel().getValue("copies");
            int surplusCopies = finBillNoF7.getInt("surpluscopies");
            // E.g. 120 copies against 100 remaining shows the tip and resets copies to 0 without
            // firing propertyChanged again.
            if(copies > surplusCopies){
                this.getView().showTipNotification(ResManager.loadKDString("分红份数不允许超过理财剩余份数，请重新输入。", "RevenueBillEdit_1", "tmc-cim-formplugin"));
                TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "copies", 0);
                return;
            }
        }

    }

    private void calAmount(){
        DynamicObject finBillNoF7 = (DynamicObject) this.getModel().getValue("finbillno");
        if (EmptyUtil.isNoEmpty(finBillNoF7)){
            String bonusWay = (String) this.getModel().getValue("bonusway");
            // Only the copies_bonus way derives revenue this way; other ways leave revenueamount
            // alone.
            if (BonusWayEnum.copies_bonus.getValue().equals(bonusWay)){
                int buyCopies = (int) this.getModel().getValue("copies");
                BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");
                BigDecimal finIopv = finBillNoF7.getBigDecimal("iopv");
                // Revenue is copies times the financial bill's iopv minus the entered iopv, e.g.
                // 100 × (1.20 − 1.05) = 15.00.
                BigDecimal amount = new BigDecimal(buyCopies).multiply(finIopv.subtract(iopv));

                this.getModel().setValue("revenueamount", amount);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Other operations leave the plan and dirty flag as they are.
        if ("save".equals(operateKey) || "submit".equals(operateKey)) {

            DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
            if(EmptyUtil.isNoEmpty(finBillNoF7)) {
                // true rebuilds the plan rows but keeps the amount that was just saved.
                this.calRevenuePlanInfo(finBillNoF7, true);
            }

            // Cleared because the post-save rebuild changes the model, which would otherwise show
            // the saved bill as edited.
            this.getModel().setDataChanged(false);
        }
    }

    private void calRealRate() {
        BigDecimal revenueAmt = (BigDecimal) this.getModel().getValue("amount");
        DynamicObjectCollection rows = this.getModel().getEntryEntity("entrys");
        // With no amount or no plan rows the real rate is blanked rather than left stale.
        if (EmptyUtil.isAnyoneEmpty(revenueAmt,rows)) {
            this.getModel().setValue("realrate", null);
            return;
        }
        this.getModel().setValue("realrate", RevenueCalcHelper.calcRealRate(rows, revenueAmt));
    }

}
