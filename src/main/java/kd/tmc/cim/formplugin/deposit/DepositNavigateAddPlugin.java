/*
 * Supplies the hooks that AbstractNavigateAddPlugin uses to pull cim_deposit bills into the
 * cim_depositprebatch batch interest pre-accrual form under the function code "preint". The main
 * hook is the bill query filter. It combines status, resubmission and channel rules with the
 * company, currency, end date and excluded-id values read from the current form and its show
 * parameters. For each bill that is brought in, getStartIntDate picks the date interest accrual
 * resumes from.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.helper.IntBillBatchHelper;
import kd.tmc.cim.formplugin.intbatch.AbstractNavigateAddPlugin;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 存单批量预提引入存单插件
 */
public class DepositNavigateAddPlugin extends AbstractNavigateAddPlugin {
    @Override
    protected String chooseOpenFinBillId() {
        return "cim_deposit";
    }

    @Override
    protected QFilter setOpenFinBillFilter() {
        QFilter superFilter = super.setOpenFinBillFilter();

        // 可预提的业务状态
        QFilter qFilter = new QFilter("bizstatus", "in", FinServiceStatusEnum.getCanRevenueStatDeposit());
        //非重提的存单
        qFilter.and(new QFilter("isresubmit", "!=", true));

        // 非线上渠道，或线上渠道且银企状态为TS
        QFilter offChannelFilter = new QFilter("tradechannel", "!=", TradeChannelEnum.ONLINE.getValue());
        // A bill passes when its channel is not online, or when it is online and its
        // bank-enterprise status is TS.
        QFilter tradeChannleFilter = offChannelFilter.or(new QFilter("tradechannel", "=", TradeChannelEnum.ONLINE.getValue()).and(new QFilter("bebankstatus", "=", BebankStatusEnum.TS.getValue())));
        qFilter.and(tradeChannleFilter);

        // company is a multi-select field. Each entry holds the chosen org under fbasedataid, and
        // its primary key feeds the org filter.
        DynamicObjectCollection company = (DynamicObjectCollection) this.getModel().getValue("company");
        // An explicit company choice replaces the permission-based org filter. The else branch
        // applies only when no company is picked.
        if (EmptyUtil.isNoEmpty(company)) {
            Set<Object> companyIds = company.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toSet());
            qFilter.and("org", "in", companyIds);
        } else {
            //组织间数据隔离
            String appId = this.getView().getFormShowParameter().getAppId();
            QFilter mainOrgFilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId, "cim_depositprebatch", "cim_deposit");
            // A null filter adds no org restriction. The log on the next lines records the filter
            // either way.
            if (mainOrgFilter != null) {
                LOG.info("DepositNavigateAddPlugin.mainOrgFilter is not null.");
                qFilter.and(mainOrgFilter);
            }
            LOG.info("DepositNavigateAddPlugin.mainOrgFilter:{}", mainOrgFilter);
        }

        DynamicObjectCollection currency = (DynamicObjectCollection) this.getModel().getValue("currency");
        if (EmptyUtil.isNoEmpty(currency)) {
            Set<Long> ids = currency.stream().map(c -> c.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());
            qFilter.and("currency", "in", ids);
        }
        Date endintdate = (Date) this.getModel().getValue("endintdate");
        // The two branches use different bounds. A bill already accrued is kept only if its last
        // accrual end date is strictly before the cut-off. A bill never accrued is kept if its
        // interest start date is on or before the cut-off.
        qFilter.and(QFilter.isNotNull("endpreinstdate").and("endpreinstdate", "<", DateUtils.getLastDay(endintdate, 1))
                .or(QFilter.isNull("endpreinstdate").and("intdate", "<=", DateUtils.getLastDay(endintdate, 1))));
        // Bill ids passed in the loanIds custom parameter are left out of the result.
        Object loanIds = this.getView().getFormShowParameter().getCustomParams().get("loanIds");
        if (EmptyUtil.isNoEmpty(loanIds)) {
            qFilter.and("id", "not in", loanIds);
        }
        // The parent's filter is ANDed on last, so both sets of conditions must hold.
        return qFilter.and(superFilter);
    }

    @Override
    protected String chooseBatchPreFormId() {
        return "cim_depositprebatch";
    }

    @Override
    protected Date getStartIntDate(DynamicObject finBill) {
        // Auto write-red bills take their start date from DepositHelper. A bill that accepted a
        // transfer with a transfer date uses the huge-pre variant.
        if (IntBillBatchHelper.isAutoWriteRed(finBill)) {
            if (finBill.getBoolean("accepttransfer")
                    && EmptyUtil.isNoEmpty(finBill.getDate("transferdate"))) {
                return DepositHelper.getIntCalcStartDateForHugePre(finBill);
            } else {
                return DepositHelper.getIntCalcStartDate(finBill);
            }
        } else {
            // Otherwise accrual resumes the day after the last accrual end. A bill accrued through
            // the 30th resumes on the 31st. A bill never accrued starts at its interest date.
            Date lastPayinstDate = finBill.getDate("endpreinstdate");
            if (EmptyUtil.isNoEmpty(lastPayinstDate)) {
                return DateUtils.getNextDay(lastPayinstDate, 1);
            } else {
                return finBill.getDate("intdate");
            }
        }
    }

    @Override
    protected String getFunction() {
        return "preint";
    }

}
