package kd.tmc.cim.common.helper;

import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;

// Financial subscription rules.
public class FinSubscribeHelper {

    // Subscriptions that may take revenue or a revenue plan: audited, neither ended nor failed, not
    // redeemed by copies. A new filter on every call.
    public static QFilter getFinsubscribeFilter() {
        return new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("finservicestatus", "not in", new String[]{
                        FinServiceStatusEnum.subscribe_end.getValue(), FinServiceStatusEnum.subscribe_fail.getValue()}))
                .and(new QFilter("redeemway", "!=", RedeemWayEnum.copies_redeem.getValue()));
    }
}
