package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.model.interest.PlanCallResult;

import org.apache.commons.lang3.tuple.Pair;

// Writes a subscription's revenue plan (entry revenue_entry).
public class RevenuePlanCalHelper {

    /**
     * Replaces the pending rows of revenue_entry by one row per plan period (revenuedate = its end,
     * revenuecalamount, revenueremark = the user's remark of a pending row of that date,
     * revenuestate "0"); executed rows (revenuestate 1) stay. Rows end sorted by date.
     */
    public static void finBillWriteBack(Pair<BigDecimal, List<IntBillInfo>> plan, DynamicObject bill) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("revenue_entry");
        Map<Date, String> remarks = new HashMap<>();
        rows.removeIf(row -> {
            if (row.getInt("revenuestate") == 1) {
                return false;
            }
            if (row.getDate("revenuedate") != null) {
                remarks.put(row.getDate("revenuedate"), row.getString("revenueremark"));
            }
            return true;
        });
        for (IntBillInfo info : plan.getRight()) {
            IntBillDetailInfo period = info.getDetails().get(0);
            DynamicObject row = rows.addNew();
            row.set("revenuedate", period.getEndDate());
            row.set("revenuecalamount", info.getAmount());
            row.set("revenueremark", remarks.get(period.getEndDate()));
            row.set("revenuestate", "0");
        }
        rows.sort(Comparator.comparing(row -> row.getDate("revenuedate"), Comparator.nullsLast(Comparator.naturalOrder())));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    /**
     * Recalculates the stored bill's plan and saves it: at its pending dates when the plan is
     * manual (handreveplan), else the system plan.
     */
    public static void calRevenuePlan(Long id, String entity, Map<String, String> operationVariables) {
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entity);
        Pair<BigDecimal, List<IntBillInfo>> plan;
        if (bill.getBoolean("handreveplan")) {
            List<PlanCallResult> points = new ArrayList<>();
            for (DynamicObject row : bill.getDynamicObjectCollection("revenue_entry")) {
                if (row.getInt("revenuestate") != 1 && row.getDate("revenuedate") != null) {
                    PlanCallResult point = new PlanCallResult();
                    point.setBizDate(row.getDate("revenuedate"));
                    points.add(point);
                }
            }
            points.sort(Comparator.comparing(PlanCallResult::getBizDate));
            plan = RevenueCalcHelper.callIntPlanByHand(bill, points);
        } else {
            plan = RevenueCalcHelper.callIntPlan(bill);
        }
        finBillWriteBack(plan, bill);
        SaveServiceHelper.update(new DynamicObject[]{bill});
    }
}
