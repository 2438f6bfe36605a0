package kd.tmc.cim.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

// Rules of the interest (pre-accrual) batches.
public class IntBillBatchHelper {

    // App setting (cim_appparam.name): a revenue writes its deposit's pre-accruals off in red, so each
    // pre-accrual runs again from the last revenue.
    public static final String AUTO_WRITE_RED_PARAM = "preintautowritered";

    // The setting is app-wide, so every deposit follows it.
    public static boolean isAutoWriteRed(DynamicObject deposit) {
        return DepositHelper.isAppParamOn(AUTO_WRITE_RED_PARAM);
    }
}
