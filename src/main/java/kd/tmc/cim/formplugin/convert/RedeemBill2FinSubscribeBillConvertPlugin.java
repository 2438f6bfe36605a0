/*
 * Builds a new fin subscribe bill from an existing one when a redeem bill renews it. After field
 * mapping, each target reloads its source subscribe bill and picks one redeem bill for it. That is
 * either the redeem bill whose id is passed as the redeembillid option variable, or the latest one
 * created for the source bill. The target takes its dates and renewal quantities from that redeem
 * bill, then its plan amount is recomputed. afterBuildQueryParemeter adds the source id that
 * afterFieldMapping reads.
 */
package kd.tmc.cim.formplugin.convert;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.RedeemBillHelper;
import kd.tmc.fbp.common.helper.TermHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;

public class RedeemBill2FinSubscribeBillConvertPlugin extends AbstractConvertPlugIn {

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        //获取源单主键id
        e.addSrcField("id");

    }



    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        // The option variables are read once for all targets, so a given redeembillid selects the
        // same redeem bill for every target.
        Map<String, String> opMap = getOption().getVariables();
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject nowFinBill = dataEntity.getDataEntity();
            //源行数据
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            //源单id是id字段的长整型数据
            Long srcId = (Long) ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(srcId, this.getSrcMainType().getName());
            String redeemBillIdStr = opMap.get("redeembillid");
            QFilter qFilter;
            // An explicit redeembillid takes precedence; without it, the newest redeem bill whose
            // finbillno points at this source is used, since the query orders by createtime
            // descending and returns one row.
            if (EmptyUtil.isNoEmpty(redeemBillIdStr)) {
                qFilter = new QFilter("id", "=", Long.parseLong(redeemBillIdStr));
            } else {
                qFilter = new QFilter("finbillno", "=", srcId);
            }
            DynamicObjectCollection lastRedeem = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(),
                    "renewalamount,renewalcopies,renewaliopv,redeemway,redeemdate", qFilter.toArray(), "createtime desc", 1);
            if (!lastRedeem.isEmpty()) {
                DynamicObject redeemBill = lastRedeem.get(0);
                // The redemption date becomes both value date and purchase date, and expiredate is
                // that date advanced by the source bill's term through TermHelper.
                Date redeemDate = redeemBill.getDate("redeemdate");
                nowFinBill.set("valuedate", redeemDate);
                nowFinBill.set("purchasedate", redeemDate);
                String term = finSubscribe.getString("term");
                nowFinBill.set("expiredate", TermHelper.getDateByBaseDate4ymd(term, redeemDate));
                // Redemption by amount renews renewalamount as both amount and surplus amount and
                // starts interest on the redemption date. Redemption by copies renews the copies
                // and unit value, and amount is copies times iopv, so 100 copies at 1.05 give 105.
                if (RedeemWayEnum.isAmountRedeem(redeemBill.getString("redeemway"))) {
                    //按金额
                    BigDecimal renewalAmount = redeemBill.getBigDecimal("renewalamount");
                    nowFinBill.set("amount", renewalAmount);
                    nowFinBill.set("surplusamount", renewalAmount);
                    nowFinBill.set("intdate", redeemDate);
                } else {
                    //按份额
                    BigDecimal renewalCopies = redeemBill.getBigDecimal("renewalcopies");
                    nowFinBill.set("buycopies", renewalCopies);
                    nowFinBill.set("surpluscopies", renewalCopies);
                    nowFinBill.set("iopv", redeemBill.getBigDecimal("renewaliopv"));
                    nowFinBill.set("amount", renewalCopies.multiply(nowFinBill.getBigDecimal("iopv")));
                }
            }
            // Runs whether or not a redeem bill was found, so planamount reflects whatever values
            // the bill holds at this point.
            BigDecimal calPlanAmount = RedeemBillHelper.calPlanAmount(new ModelAgent(nowFinBill));
            nowFinBill.set("planamount", calPlanAmount);
        }
    }
}
