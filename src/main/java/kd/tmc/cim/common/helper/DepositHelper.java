package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

// Deposit rules: settlement-centre link, interest start dates and amounts, revenue plan, list filters.
public class DepositHelper {

    // App setting (cim_appparam.name) that links this app to the settlement centre.
    public static final String RELATE_SETTLECENTER_PARAM = "relatesettlecenter";

    // View permission item of the treasury bills.
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    // Orgs the user may see on the form; null when not restricted.
    public static QFilter getRevPlanAuthedOrgIds(String appId, String formId) {
        List<Long> orgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(),
                appId, formId, VIEW_PERM_ITEM);
        return orgIds == null ? null : new QFilter("org", "in", orgIds);
    }

    // Deposit plan and revenue lists drop the bank-direct columns; on settlement-centre (ifm_) lists
    // the institution is always the centre, so its column goes too.
    public static void removeSpareFilter(FilterContainerInitArgs args, String billFormId) {
        List<String> spare = new ArrayList<>(Arrays.asList("bebankstatus", "submittime"));
        if (StringUtils.startsWith(billFormId, "ifm_")) {
            spare.add("finorginfo.name");
        }
        args.getCommonFilterColumns().removeIf(c -> spare.contains(c.getFieldName()));
        args.getFastFilterColumns().removeIf(c -> spare.contains(c.getFieldName()));
    }

    public static boolean isCimRelateAppSet() {
        return isAppParamOn(RELATE_SETTLECENTER_PARAM);
    }

    // An app setting is on when its stored value is "true" or "1".
    static boolean isAppParamOn(String name) {
        DynamicObject param = QueryServiceHelper.queryOne("cim_appparam", "value",
                new QFilter[]{new QFilter("name", "=", name)});
        return param != null && StringUtils.equalsAny(param.getString("value"), "true", "1");
    }

    // A settlement-centre bill is handled in the settlement centre: no operation on it here.
    public static String validateSettleBill(DynamicObject bill, String operateName) {
        return isSettleCenterBill(bill) ? ResManager.loadKDString("结算中心的单据不能在此执行“%s”操作，请在结算中心处理。",
                "DepositHelper_0", "tmc-cim-common", operateName) : null;
    }

    public static boolean isSettleCenterBill(DynamicObject bill) {
        return FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(bill.getString("finorginfo.finorgtype.type"));
    }

    // An unaudited renewal deposit made from this deposit.
    public static boolean isExistsRedepositBill(String billno) {
        return EmptyUtil.isNoEmpty(billno) && QueryServiceHelper.exists("cim_deposit",
                new QFilter[]{new QFilter("srcdepositno", "=", billno),
                        new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
    }

    // The day after the last revenue, else the interest date.
    public static Date getIntCalcStartDate(DynamicObject deposit) {
        Date last = deposit.getDate("lastrevenuedate");
        return last != null ? DateUtils.getNextDay(last, 1) : deposit.getDate("intdate");
    }

    // A deposit taken over by transfer earns for its holder from the transfer date on.
    public static Date getIntCalcStartDateForHugePre(DynamicObject deposit) {
        Date start = getIntCalcStartDate(deposit);
        Date transfer = deposit.getDate("transferdate");
        return start == null || transfer != null && transfer.after(start) ? transfer : start;
    }

    /**
     * Interest of the deposit over [begin, end) (begin null: getIntCalcStartDate), split at its plan's
     * revenue dates. Its head/tail rule (intheadtailrule, default headnotail) acts only at its own
     * interest and expiry dates, so consecutive accruals neither lose nor repeat a day. Null when no
     * day is left.
     */
    public static IntBillInfo calcDepositBillInt(DynamicObject deposit, Date begin, Date end) {
        String ruleName = deposit.getString("intheadtailrule");
        IntHTRuleEnum rule = EmptyUtil.isEmpty(ruleName) ? IntHTRuleEnum.headnotail : IntHTRuleEnum.valueOf(ruleName);
        Date start = begin == null ? getIntCalcStartDate(deposit) : begin;
        Date first = deposit.getDate("intdate");
        if (first != null && rule.name().startsWith("nohead")) {
            first = DateUtils.getNextDay(first, 1);
        }
        if (start == null || first != null && first.after(start)) {
            start = first;
        }
        Date stop = deposit.getDate("expiredate");
        if (stop != null && !rule.name().endsWith("notail")) {
            stop = DateUtils.getNextDay(stop, 1);
        }
        if (stop == null || end != null && end.before(stop)) {
            stop = end;
        }
        if (start == null || stop == null || RevenueCalcHelper.diffDays(start, stop) <= 0) {
            return null;
        }
        TreeSet<Date> dates = new TreeSet<>(Arrays.asList(start, stop));
        DynamicObjectCollection plan = deposit.getDynamicObjectCollection("revenue_entry");
        if (plan != null) {
            for (DynamicObject row : plan) {
                Date d = row.getDate("revenuedate");
                if (d != null && d.after(start) && d.before(stop)) {
                    dates.add(d);
                }
            }
        }
        return RevenueCalcHelper.calcInt(RevenueCalcHelper.getPrincipal(deposit), deposit.getBigDecimal("interestrate"),
                RevenueCalcHelper.getBasisDay(deposit.getString("basis")), IntHTRuleEnum.headnotail,
                new ArrayList<>(dates));
    }

    /**
     * System revenue plan of a deposit: executed rows (revenuestate 1) stay, the others are replaced by
     * one row on the expiry date with the interest from the last executed revenue date (else the
     * interest date) to maturity.
     */
    public static void resetRevenueProjectEntry(DynamicObject planBill) {
        DynamicObjectCollection rows = planBill.getDynamicObjectCollection("revenue_entry");
        rows.removeIf(r -> r.getInt("revenuestate") != 1);
        Date expire = planBill.getDate("expiredate");
        Date start = planBill.getDate("intdate");
        for (DynamicObject row : rows) {
            Date d = row.getDate("revenuedate");
            if (d != null && (start == null || d.after(start))) {
                start = d;
            }
        }
        IntBillInfo info = expire == null ? null
                : calcDepositBillInt(planBill, start, DateUtils.getNextDay(expire, 1));
        if (info != null) {
            DynamicObject row = rows.addNew();
            row.set("seq", rows.size());
            row.set("revenuedate", expire);
            row.set("revenuecalamount", info.getAmount());
            row.set("revenuestate", "0");
        }
    }
}
