package kd.tmc.cim.formplugin.finsubscribe;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.util.DateUtils;

// Form-side checks of the subscription revenue plan.
public class FinSubscribeFormHelper {

    /**
     * A planned revenue date lies between the bill's interest date (else its value date) and its
     * expiry date, both included, compared by day. Returns the error text, or null when it does.
     */
    public static String checkRevePlanRevenueDate(IDataModel model, Date revenueDate, String datePattern) {
        Date day = DateUtils.getDataFormat(revenueDate, true);
        Date start = (Date) model.getValue("intdate");
        if (start == null) {
            start = (Date) model.getValue("valuedate");
        }
        if (start != null && day.before(DateUtils.getDataFormat(start, true))) {
            return CimFormResourceEnum.FinSubscribeIntPlanPlugin_2.loadKDString(
                    ResManager.loadKDString("起息日期", "FinSubscribeFormHelper_0", "tmc-cim-formplugin"),
                    DateUtils.formatString(start, datePattern));
        }
        Date expire = (Date) model.getValue("expiredate");
        if (expire != null && day.after(DateUtils.getDataFormat(expire, true))) {
            return CimFormResourceEnum.FinSubscribeIntPlanPlugin_3.loadKDString(DateUtils.formatString(expire, datePattern));
        }
        return null;
    }
}
