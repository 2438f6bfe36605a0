/*
 * Completes redeem bills generated from fin subscribe bills once field mapping is done. For each
 * target it reloads the full source subscribe bill by id and links it through finbillno. It then
 * chooses the receiving account and numbers the redemption from the latest earlier redeem bill.
 * Renewal flags come from the subscribe bill's expireredeposit, and expiredate is derived from
 * redeemdate.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.Date;
import java.util.List;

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
import kd.tmc.cim.common.enums.ExpireRedepositTypeEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财认购申请单——>赎回申请单
 */
public class FinSubscribeBill2RedeemBillConvertPlugin extends AbstractConvertPlugIn {


    /**
     * Adds id to the source query so that afterFieldMapping can read each target's source primary
     * key from its ConvertSource row.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        //获取源单主键id
        e.addSrcField("id");

    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        String descEntity = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(descEntity);
        for (ExtendedDataEntity dataEntity : billDataEntitys) {
            DynamicObject redeemBill = dataEntity.getDataEntity();
            //源行数据
            List<DynamicObject> srcRows = (List<DynamicObject>) dataEntity.getValue("ConvertSource");
            // Only the first source row is read, so the source bill is identified from that row
            // alone.
            DynamicObject srcRow = srcRows.get(0);
            //源单id是id字段的长整型数据
            Long srcId = (Long) ((DynamicProperty) e.getFldProperties().get("id")).getValue(srcRow);
            DynamicObject finSubscribe = TmcDataServiceHelper.loadSingle(srcId, this.getSrcMainType().getName());
            redeemBill.set("finbillno", finSubscribe);
            // Without a settlement account, the receiving account number and reference fall back
            // to finaccount and finaccountf7; otherwise both come from the settlement account.
            DynamicObject settleAccount = finSubscribe.getDynamicObject("settleaccount");
            if (EmptyUtil.isEmpty(settleAccount)) {
                redeemBill.set("recaccount", finSubscribe.getString("finaccount"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("finaccountf7"));
            } else {
                redeemBill.set("recaccount", finSubscribe.getString("settleaccount.bankaccountnumber"));
                redeemBill.set("recaccountf7", finSubscribe.getDynamicObject("settleaccount"));
            }
            //查询当前单据是第几次赎回
            QFilter qFilter = new QFilter("finbillno", "=", srcId);
            // Only the most recently created redeem bill for this subscribe bill is fetched. With
            // none, count stays 1. Otherwise count is that bill's count plus one, for example 2
            // becomes 3, and its redeemdate becomes lastredeemdate.
            DynamicObjectCollection lastRedeem = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(),
                    "redeemdate,count", qFilter.toArray(), "createtime desc", 1);
            redeemBill.set("count", 1);
            if (!lastRedeem.isEmpty()) {
                redeemBill.set("lastredeemdate", lastRedeem.get(0).getDate("redeemdate"));
                redeemBill.set("count", lastRedeem.get(0).getInt("count") + 1);
            }
            //到期续存标志位
            String expireRedeposit = finSubscribe.getString("expireredeposit");
            // PRINCIPALREDEPOSIT marks only isrenewal. PRINCIPALINTREDEPOSIT also marks
            // isrollcapital, and isrevenue when redemption is by amount. Any other value sets none
            // of these flags here.
            if (StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALREDEPOSIT.getValue(), expireRedeposit)) {
                //本金自动再存入
                redeemBill.set("isrenewal", Boolean.TRUE);
            } else if (StringUtils.equals(ExpireRedepositTypeEnum.PRINCIPALINTREDEPOSIT.getValue(), expireRedeposit)) {
                //本息自动再存入
                redeemBill.set("isrenewal", Boolean.TRUE);
                redeemBill.set("isrollcapital", Boolean.TRUE);
                if (RedeemWayEnum.amount_redeem.getValue().equals(redeemBill.getString("redeemway"))) {
                    //按金额
                    redeemBill.set("isrevenue", Boolean.TRUE);
                }
            }
            // For a renewing redemption by copies, the renewal copies and renewal unit value start
            // equal to the mapped copies and iopv.
            if (redeemBill.getBoolean("isrenewal") && RedeemWayEnum.copies_redeem.getValue().equals(redeemBill.getString("redeemway"))) {
                //按份额
                redeemBill.set("renewalcopies", redeemBill.getBigDecimal("copies"));
                redeemBill.set("renewaliopv", redeemBill.getBigDecimal("iopv"));
            }
            Date redeemDate = redeemBill.getDate("redeemdate");
            if (EmptyUtil.isNoEmpty(redeemDate)) {
                // expiredate is computed from redeemdate and the integer redeempattern by
                // DateUtils.getNextDay; without a redeemdate it keeps its mapped value.
                int pattenInt = redeemBill.getInt("redeempattern");
                redeemBill.set("expiredate", DateUtils.getNextDay(redeemDate, pattenInt));
            }
        }
    }
}
