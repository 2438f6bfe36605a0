package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.model.ModelAgent;

// Redeem and renewal helpers of financial subscriptions.
public class RedeemBillHelper {

    /**
     * Planned revenue (planamount) of a subscription: principal (amount, or buycopies x iopv when
     * redeemed by copies) x planrevenue% x days from the interest (else value) date to expiredate,
     * by the product's head/tail rule, / basis days. Zero without both dates.
     */
    public static BigDecimal calPlanAmount(ModelAgent bill) {
        BigDecimal principal = RedeemWayEnum.isCopiesRedeem((String) bill.getValue("redeemway"))
                ? decimal(bill, "buycopies").multiply(decimal(bill, "iopv")) : decimal(bill, "amount");
        Date start = RevenueCalcHelper.getIntStartDate((Date) bill.getValue("intdate"), (Date) bill.getValue("valuedate"));
        Date expire = (Date) bill.getValue("expiredate");
        if (start == null || expire == null) {
            return BigDecimal.ZERO;
        }
        Object basis = bill.getValue("basis");
        return RevenueCalcHelper.calcInt(principal, decimal(bill, "planrevenue"),
                RevenueCalcHelper.getBasisDay(basis == null ? null : basis.toString()),
                RevenueCalcHelper.getHTRule((DynamicObject) bill.getValue("productfactory")),
                List.of(start, expire)).getAmount();
    }

    private static BigDecimal decimal(ModelAgent bill, String key) {
        BigDecimal value = (BigDecimal) bill.getValue(key);
        return value == null ? BigDecimal.ZERO : value;
    }
}
