package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.enums.IntHTRuleEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;

import org.apache.commons.lang3.tuple.Pair;

// Revenue (interest) of a financial subscription: principal x annual rate% x days / basis days.
public class RevenueCalcHelper {

    /**
     * Revenue of the subscription from begin to end, one detail per period of its revenue plan
     * (revenue_entry dates inside the range split it). Null when the range is missing or reversed.
     */
    public static IntBillInfo callInt(Long finSubscribeId, Date begin, Date end) {
        if (begin == null || end == null || end.before(begin)) {
            return null;
        }
        DynamicObject bill = TmcDataServiceHelper.loadSingle(finSubscribeId, "cim_finsubscribe");
        TreeSet<Date> dates = new TreeSet<>();
        dates.add(begin);
        dates.add(end);
        for (DynamicObject row : bill.getDynamicObjectCollection("revenue_entry")) {
            Date d = row.getDate("revenuedate");
            if (d != null && d.after(begin) && d.before(end)) {
                dates.add(d);
            }
        }
        return calcInt(getPrincipal(bill), bill.getBigDecimal("planrevenue"), getBasisDay(bill.getString("basis")),
                getHTRule(bill.getDynamicObject("productfactory")), new ArrayList<>(dates));
    }

    /** Rate (annual %) that gives amount over the plan rows: amount / sum(finamount x days / convertdays) x 100. */
    public static BigDecimal calcRealRate(DynamicObjectCollection planRows, BigDecimal amount) {
        BigDecimal base = BigDecimal.ZERO;
        for (DynamicObject row : planRows) {
            base = base.add(row.getBigDecimal("finamount").multiply(BigDecimal.valueOf(row.getInt("days")))
                    .divide(BigDecimal.valueOf(row.getInt("convertdays")), 10, RoundingMode.HALF_UP));
        }
        return base.signum() == 0 ? null : amount.multiply(BigDecimal.valueOf(100)).divide(base, 6, RoundingMode.HALF_UP);
    }

    /** System plan: one period from the last executed revenue date (else the interest start) to the expiry date. */
    public static Pair<BigDecimal, List<IntBillInfo>> callIntPlan(DynamicObject finBill) {
        Date expire = finBill.getDate("expiredate");
        return callPlan(finBill, expire == null ? new ArrayList<>() : List.of(expire));
    }

    /** Plan whose periods end at the given pending revenue dates (executed rows' dates also bound them). */
    public static Pair<BigDecimal, List<IntBillInfo>> callIntPlanByHand(DynamicObject finBill, List<PlanCallResult> points) {
        return callPlan(finBill, points.stream().map(PlanCallResult::getBizDate).collect(Collectors.toList()));
    }

    // Left: total revenue of the plan; right: one IntBillInfo per period ending at a point.
    private static Pair<BigDecimal, List<IntBillInfo>> callPlan(DynamicObject bill, List<Date> points) {
        Date start = getIntStartDate(bill.getDate("intdate"), bill.getDate("valuedate"));
        List<IntBillInfo> plan = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        Date end = points.isEmpty() ? null : Collections.max(points);
        if (start == null || end == null || end.before(start)) {
            return Pair.of(total, plan);
        }
        TreeSet<Date> executed = new TreeSet<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("revenue_entry")) {
            if (row.getInt("revenuestate") == 1 && row.getDate("revenuedate") != null) {
                executed.add(row.getDate("revenuedate"));
            }
        }
        TreeSet<Date> dates = new TreeSet<>(points);
        dates.add(start);
        dates.addAll(executed);
        // Executed periods are computed too, so the head/tail rule falls on the whole range, then left out.
        IntBillInfo all = calcInt(getPrincipal(bill), bill.getBigDecimal("planrevenue"), getBasisDay(bill.getString("basis")),
                getHTRule(bill.getDynamicObject("productfactory")),
                new ArrayList<>(dates.subSet(start, true, end, true)));
        for (IntBillDetailInfo detail : all.getDetails()) {
            if (points.contains(detail.getEndDate()) && !executed.contains(detail.getEndDate())) {
                IntBillInfo info = new IntBillInfo();
                info.setAmount(detail.getAmount());
                info.setDetails(List.of(detail));
                plan.add(info);
                total = total.add(detail.getAmount());
            }
        }
        return Pair.of(total, plan);
    }

    /**
     * Interest over the periods between consecutive ascending dates: days are the calendar days
     * between them, the first date being the head and the last the tail of the rule; each period's
     * amount is principal x rate / 100 x days / basisDay at 2 places, and the total their sum.
     */
    public static IntBillInfo calcInt(BigDecimal principal, BigDecimal rate, int basisDay, IntHTRuleEnum rule, List<Date> dates) {
        boolean head = !rule.name().startsWith("nohead");
        boolean tail = !rule.name().endsWith("notail");
        List<IntBillDetailInfo> details = new ArrayList<>();
        BigDecimal total = BigDecimal.ZERO;
        int last = dates.size() - 1;
        for (int i = 0; i < last; i++) {
            int days = diffDays(dates.get(i), dates.get(i + 1)) + (i == 0 && !head ? -1 : 0) + (i == last - 1 && tail ? 1 : 0);
            days = Math.max(days, 0);
            BigDecimal amount = principal.multiply(rate).multiply(BigDecimal.valueOf(days))
                    .divide(BigDecimal.valueOf(100L * basisDay), 2, RoundingMode.HALF_UP);
            IntBillDetailInfo detail = new IntBillDetailInfo();
            detail.setBeginDate(dates.get(i));
            detail.setEndDate(dates.get(i + 1));
            detail.setDays(days);
            detail.setPrinciple(principal);
            detail.setRate(rate);
            detail.setBasisDay(basisDay);
            detail.setAmount(amount);
            details.add(detail);
            total = total.add(amount);
        }
        IntBillInfo info = new IntBillInfo();
        info.setAmount(total);
        info.setDetails(details);
        return info;
    }

    public static int diffDays(Date begin, Date end) {
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(Instant.ofEpochMilli(begin.getTime()).atZone(zone).toLocalDate(),
                Instant.ofEpochMilli(end.getTime()).atZone(zone).toLocalDate());
    }

    // Revenue accrues from the interest date, else the value date.
    static Date getIntStartDate(Date intDate, Date valueDate) {
        return intDate != null ? intDate : valueDate;
    }

    // The bill's basis: 360, anything else 365.
    static int getBasisDay(String basis) {
        return "360".equals(basis) ? 360 : 365;
    }

    // What remains of the principal after partial redemptions, else the whole amount.
    static BigDecimal getPrincipal(DynamicObject bill) {
        BigDecimal surplus = bill.getBigDecimal("surplusamount");
        return surplus != null && surplus.signum() > 0 ? surplus : bill.getBigDecimal("amount");
    }

    // As the revenue bill's end date: headnotail unless a "cash" product sets its own rule.
    static IntHTRuleEnum getHTRule(DynamicObject productFactory) {
        if (productFactory != null) {
            DynamicObject product = TmcDataServiceHelper.loadSingle(productFactory.getPkValue(), "cim_investmodel",
                    "profittype,intheadtailrule");
            if (product != null && "cash".equals(product.getString("profittype"))) {
                return IntHTRuleEnum.valueOf(product.getString("intheadtailrule"));
            }
        }
        return IntHTRuleEnum.headnotail;
    }
}
