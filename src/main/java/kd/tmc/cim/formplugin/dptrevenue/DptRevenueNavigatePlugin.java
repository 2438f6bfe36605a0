/*
 * Drives the revenue-merge navigation page where deposits are chosen for a batch revenue bill,
 * supplying the hooks the base navigate-add plugin calls. When the page is opened with a loanbill
 * parameter, it fills company, currency, bill number and the settle-center field from that
 * deposit. It then locks those fields and caches the deposit id under finbill. The hooks name the
 * deposit and batch forms, the interest start date source and the getint function.
 * setOpenFinBillFilter turns the page's current field values into the query that decides which
 * deposits can be picked.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.intbatch.AbstractNavigateAddPlugin;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 收益合并导航页面
 *
 */
public class DptRevenueNavigatePlugin extends AbstractNavigateAddPlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.afterBindData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> paraMap = showParameter.getCustomParams();
        // Without loanbill, the page opens with empty fields, nothing is locked and nothing is
        // cached.
        Object depositId = paraMap.get("loanbill");
        if (EmptyUtil.isEmpty(depositId)) {
            return;
        }

        DynamicObject depositBill = TmcDataServiceHelper.loadSingle(depositId, "cim_deposit");

        DynamicObject org = depositBill.getDynamicObject("org");
        // company and currency are multi-value fields, so the deposit's single org or currency is
        // wrapped in a collection before setValue.
        DynamicObjectCollection companyColls = TmcDataServiceHelper.generateMultiPropValue(getModel().getDataEntity(), "company", new DynamicObject[] { org });
        getModel().setValue("company", companyColls);

        DynamicObject currency = depositBill.getDynamicObject("currency");
        DynamicObjectCollection currencyColls = TmcDataServiceHelper.generateMultiPropValue(getModel().getDataEntity(), "currency", new DynamicObject[] { currency });
        getModel().setValue("currency", currencyColls);

        getModel().setValue("finbillno", depositBill.getString("billno"));

        // 父列表为ifm单据时设置结算中心字段，否则设置是否结算中心存款字段
        IListView parentView = (IListView) this.getView().getParentView();
        String formId = parentView.getBillFormId();
        // The parent view is cast to IListView, so the page must be opened from a list. An ifm_
        // parent form sets the settlecenter base data, and any other form sets the settlecenterdpt
        // flag instead.
        if (formId.startsWith("ifm_")) {
            getModel().setValue("settlecenter", depositBill.getDynamicObject("finorginfo"));
        } else {
            boolean isSettleCenter = DepositHelper.isSettleCenterBill(depositBill);
            getModel().setValue("settlecenterdpt", isSettleCenter);
        }

        // The fields are locked so the filter keeps matching the deposit that opened the page.
        this.getView().setEnable(false, new String[] { "company", "settlecenter", "settlecenterdpt", "currency", "finbillno" });
        List<Object> depositIds = Collections.singletonList(depositBill.getPkValue());
        // finbill holds a JSON array with a single id, for example [123].
        getPageCache().put("finbill", SerializationUtils.toJsonString(depositIds));
    }

    /**
     * 选择打开的存款单据标识
     */
    @Override
    protected String chooseOpenFinBillId() {
        String entityId = this.getView().getEntityId();
        // Only the cim_dptrevenue_navigate entity lists cim_deposit; every other entity id gets
        // ifm_deposit.
        if (StringUtils.equals(entityId, "cim_dptrevenue_navigate")) {
            return "cim_deposit";
        }
        return "ifm_deposit";
    }

    /**
     * 选择打开的批量收益单标识
     */
    @Override
    protected String chooseBatchPreFormId() {
        return "cim_dptrevenuebatch";
    }

    /**
     * 获取存款开始计息日
     */
    @Override
    protected Date getStartIntDate(DynamicObject finBill) {
        return DepositHelper.getIntCalcStartDate(finBill);
    }

    /**
     * 获取取利息函数标识
     */
    @Override
    protected String getFunction() {
        return "getint";
    }

    /**
     * 获取存款单的筛选条件
     * 业务状态为可收益状态，不是再提单
     * 划转渠道不为网银 或 划转渠道为网银并且成功
     */
    @Override
    protected QFilter setOpenFinBillFilter() {
        // The base filter is combined last, after all of this page's own conditions.
        QFilter superFilter = super.setOpenFinBillFilter();
        QFilter qFilter = new QFilter("bizstatus", "in", FinServiceStatusEnum.getCanRevenueStatDeposit());
        qFilter.and(new QFilter("isresubmit", "!=", Boolean.TRUE));
        // 划转渠道不为网银 或 划转渠道为网银并且成功
        QFilter offChannelFilter = new QFilter("tradechannel", "!=", TradeChannelEnum.ONLINE.getValue());
        // A deposit passes if its channel is not ONLINE, or if it is ONLINE and its bebankstatus
        // equals TS.
        QFilter tradeChannleFilter = offChannelFilter.or(new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue()).and(new QFilter("bebankstatus", "=", BebankStatusEnum.TS.getValue())));
        qFilter.and(tradeChannleFilter);

        DynamicObjectCollection company = (DynamicObjectCollection) getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            // 根据组织筛选
            Set<Object> companyIds = company.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            qFilter.and("org", "in", companyIds);
        }else{
            // With no company chosen, the main-org authorization filter is used instead. App cim
            // maps to the cim batch and deposit entities, and any other app id maps to the ifm
            // ones. A null result adds no organization limit.
            String appId = this.getView().getFormShowParameter().getAppId();
            boolean isFromCim = StringUtils.equals("cim", appId);
            String currentEntity = isFromCim ? "cim_dptrevenuebatch" : "ifm_dptrevenuebatch";
            String depositEntity = isFromCim ? "cim_deposit" : "ifm_deposit";
            QFilter mainOrgFilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId, currentEntity, depositEntity);
            if(mainOrgFilter!=null){
                qFilter.and(mainOrgFilter);
            }
        }

        DynamicObjectCollection currency = (DynamicObjectCollection) getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            // 币别
            Set<Long> ids = currency.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            qFilter.and("currency", "in", ids);
        }

        Date endIntDate = (Date)getModel().getValue("endintdate");
        // A deposit qualifies if its last revenue date is strictly before
        // DateUtils.getLastDay(endIntDate, 1). A deposit that never had revenue qualifies if its
        // intdate is on or before that same day. endIntDate is read without a null check.
        qFilter.and(QFilter.isNotNull("lastrevenuedate")
                .and("lastrevenuedate", "<", DateUtils.getLastDay(endIntDate, 1))
                .or(QFilter.isNull("lastrevenuedate")
                        .and("intdate", "<=", DateUtils.getLastDay(endIntDate, 1))));
        addSettleCenterFilter(qFilter);
        // Ids the caller passes in loanIds are excluded from the choice.
        Object loanIds = getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id","not in", loanIds);
        }
        return qFilter.and(superFilter);
    }

    /**
     * settlecenterdpt chooses = or != on type 1, so one query never returns both kinds. A chosen
     * settlecenter then narrows the result to that single finorginfo. The flag is unboxed, so it
     * must hold a value.
     */
    private void addSettleCenterFilter(QFilter qFilter) {
        boolean containSettleCenter = (boolean) getModel().getValue("settlecenterdpt");
        String compareStr = containSettleCenter ? "=" : "!=";
        qFilter.and(new QFilter("finorginfo.finorgtype.type", compareStr, FinOrgTypeEnum.CLEARINGHOUSE.getValue()));
        DynamicObject settleCenter = (DynamicObject)getModel().getValue("settlecenter");
        if (EmptyUtil.isNoEmpty(settleCenter)) {
            qFilter.and(new QFilter("finorginfo", "=", settleCenter.getPkValue()));
        }
    }

}
