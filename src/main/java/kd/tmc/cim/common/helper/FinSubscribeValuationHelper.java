package kd.tmc.cim.common.helper;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

// Share (copies) figures of a subscription for its valuation update.
public class FinSubscribeValuationHelper {

    /** Bought copies less the copies of its audited redeem bills redeemed on or before date; never null. */
    public static BigDecimal getRemainShare(Long finSubscribeId, Date date) {
        DynamicObject bill = QueryServiceHelper.queryOne(CimEntityEnum.cim_finsubscribe.getValue(), "buycopies",
                new QFilter[]{new QFilter("id", "=", finSubscribeId)});
        BigDecimal remain = bill == null || bill.getBigDecimal("buycopies") == null ? BigDecimal.ZERO : bill.getBigDecimal("buycopies");
        QFilter filter = new QFilter("finbillno", "=", finSubscribeId)
                .and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()))
                .and(new QFilter("redeemdate", "<=", date));
        for (DynamicObject redeem : QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "copies", filter.toArray())) {
            if (redeem.getBigDecimal("copies") != null) {
                remain = remain.subtract(redeem.getBigDecimal("copies"));
            }
        }
        return remain;
    }

    /** True while a redeem bill of the subscription is not yet audited. */
    public static boolean isExistOngoingRedeemBill(Long finSubscribeId) {
        QFilter filter = new QFilter("finbillno", "=", finSubscribeId)
                .and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        return QueryServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), filter.toArray());
    }
}
