/*
 * Records one valuation point for a subscription bill of type cim_finsubscribe and stores it in
 * that bill's valuation entries. The opening form passes the bill id, currency, redeem way and the
 * current valuation, remaining copies and iopv as custom parameters, and afterCreateNewData copies
 * them into the model. For copies-based redemption, editing valuation or iopv recomputes the other
 * one, and a date change reloads the remaining share for that date. When btnok is pressed,
 * beforeClick runs the checks and cancels the click if any check fails. Otherwise click inserts or
 * overwrites the entry for the date in date order, recomputes futureamount, saves the bill,
 * reports success to the parent form and closes.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.cim.common.helper.FinSubscribeValuationHelper;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 理财市值更新
 *
 */
public class ValuationUpdateEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The caller passes the subscription id under "ids". That key is read again in beforeClick
        // and click, so the model field and the bill that is saved both come from this same
        // parameter.
        Map<String, Object> paraMap = this.getView().getFormShowParameter().getCustomParams();
        Object currencyObject = paraMap.get("currency");
        this.getModel().setValue("finsubscribeid", paraMap.get("ids"));
        this.getModel().setValue("valuationcurrency", currencyObject);
        this.getModel().setValue("redeemway", paraMap.get("redeemway"));

        this.getModel().setValue("valuation", paraMap.get("e_valuation"));
        this.getModel().setValue("surpluscopies", paraMap.get("e_surpcopies"));
        this.getModel().setValue("iopv", paraMap.get("e_iopv"));

        // Runs once at open so that a default valuation date, if the field has one, fills in
        // remaining copies and valuation at once. If the date is null, nothing changes.
        valuationDateChgEvt();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String field = e.getProperty().getName();
        // Only valuation and iopv feed each other. A change to surpluscopies, including the one
        // valuationDateChgEvt makes, matches no case and recomputes nothing.
        switch (field) {
            case "valuationdate":
                valuationDateChgEvt();
                break;
            case "valuation":
                calOpposideAmt("valuation", "iopv");
                break;
            case "iopv":
                calOpposideAmt("iopv", "valuation");
                break;
        }
    }

    /**
     * Applies only to copies redemption when a date is set. It fetches the remaining share as of
     * that date and writes it to surpluscopies, then sets valuation to share times iopv. For
     * example, 1000 copies at iopv 1.05 gives a valuation of 1050.
     */
    private void valuationDateChgEvt() {
        String redeemway = (String) this.getModel().getValue("redeemway");
        Date valDate = (Date) this.getModel().getValue("valuationdate");
        if (RedeemWayEnum.isCopiesRedeem(redeemway) && valDate != null) {
            Long finsubId = (Long) this.getModel().getValue("finsubscribeid");
            BigDecimal remainShare = FinSubscribeValuationHelper.getRemainShare(finsubId, valDate);
            BigDecimal iopv = (BigDecimal) this.getModel().getValue("iopv");
            BigDecimal val = remainShare.multiply(iopv);
            this.getModel().setValue("surpluscopies", remainShare);
            // The valuation is written without firing propertyChanged. Otherwise the "valuation"
            // case would run and overwrite iopv with valuation divided by copies.
            TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), "valuation", val);
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        Control source = (Control) evt.getSource();
        String field = source.getKey();
        switch (field) {
            case "btnok": {
                String redeemWay = (String) this.getModel().getValue("redeemway");
                // When the redeem way is not copies-based, every check is skipped and the click is
                // not cancelled, so click still saves the entry.
                if (!RedeemWayEnum.isCopiesRedeem(redeemWay)) {
                    return;
                }
                // Null fields count as zero, so the multiply and the comparisons below do not get
                // null operands.
                BigDecimal valuation = Optional.ofNullable((BigDecimal) this.getModel().getValue("valuation")).orElse(BigDecimal.ZERO);
                BigDecimal ecopies = Optional.ofNullable((BigDecimal) this.getModel().getValue("surpluscopies")).orElse(BigDecimal.ZERO);
                BigDecimal eiopv = Optional.ofNullable((BigDecimal) this.getModel().getValue("iopv")).orElse(BigDecimal.ZERO);

                // The rounding scale is the currency's amtprecision, or 2 when no currency is set.
                Integer scale = Optional.ofNullable((DynamicObject) this.getModel().getValue("valuationcurrency"))
                        .map(r -> r.getInt("amtprecision"))
                        .orElse(2);

                // The product is rounded half-up to the currency scale before it is compared.
                // compareTo ignores scale, so with iopv 1.2345 and 1000 copies the product 1234.50
                // accepts a valuation of 1234.5 and rejects 1234.49.
                if (eiopv.multiply(ecopies).setScale(scale, RoundingMode.HALF_UP).compareTo(valuation) != 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "市值应等于剩余份数乘以单位净值。", "ValuationUpdateEditPlugin_1", "tmc-cim-formplugin"));
                    return;
                }
                // 校验剩余份数不能大于购买份数
                Object finsubId = getView().getFormShowParameter().getCustomParam("ids");
                // Reads only buycopies for the bill. If the bill is not found, this check is
                // skipped.
                DynamicObject finsubDyn = QueryServiceHelper.queryOne("cim_finsubscribe", "buycopies", new QFilter[]{new QFilter("id", "=", finsubId)});
                if (EmptyUtil.isNoEmpty(finsubDyn) && ecopies.compareTo(finsubDyn.getBigDecimal("buycopies")) > 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "剩余份数不能大于申购单的购买份数。", "ValuationUpdateEditPlugin_2", "tmc-cim-formplugin"));
                    return;
                }

                // A valuation exactly equal to 10^13 passes; only larger values are rejected.
                if (valuation.compareTo(BigDecimal.valueOf(Math.pow(10, 13))) > 0) {
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "市值超出了有效范围，请检查。", "ValuationUpdateEditPlugin_3", "tmc-cim-formplugin"));
                    return;
                }

                // An update is blocked while a redeem bill for this subscription is still in
                // progress.
                if (FinSubscribeValuationHelper.isExistOngoingRedeemBill((Long)finsubId)) {
                    this.getView().showTipNotification(CimFormResourceEnum.FinSubscribeList_17.loadKDString());
                    evt.setCancel(true);
                    return;
                }

                break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey().toLowerCase();
        if ("btnok".equals(key)) {
            // This runs only when beforeClick did not cancel the click, so the values read here
            // have already passed its checks.
            Date valuationDate = (Date) this.getModel().getValue("valuationdate");
            Object valuation = this.getModel().getValue("valuation");
            Object ecopies = this.getModel().getValue("surpluscopies");
            BigDecimal eiopv = (BigDecimal) this.getModel().getValue("iopv");

            Object finsubId = this.getView().getFormShowParameter().getCustomParam("ids");
            // Loads the header fields that the futureamount formula needs, together with every
            // valuation entry field that gets rewritten, for the single bill id.
            DynamicObject[] bills = TmcDataServiceHelper.load(
                    "cim_finsubscribe",
                    String.join(
                            ",", "futureamount", "iopv", "surpluscopies",
                            "valuationentry", "valuationentry.e_valuationdate", "valuationentry.e_valuation", "valuationentry.e_surpcopies", "valuationentry.e_iopv",
                            "valuationentry.seq"
                    ),
                    new QFilter[]{new QFilter("id", "=", finsubId)}
            );

            for (DynamicObject bill : bills) {
                DynamicObjectCollection valuationEntries = bill.getDynamicObjectCollection("valuationentry");
                if (!EmptyUtil.isEmpty(valuationEntries)) {
                    boolean isReSort = false;
                    int index = -1;
                    // Walks the entries on the assumption that they are in ascending date order.
                    // An equal date is overwritten in place, later dates are passed over, and the
                    // new row goes before the first entry dated after it.
                    for (int i = 0; i < valuationEntries.size(); i++) {
                        DynamicObject entry = valuationEntries.get(i);
                        // Date.compareTo includes the time part, so two values on the same day but
                        // with different times do not count as equal.
                        int compare = valuationDate.compareTo((Date) entry.get("e_valuationdate"));
                        if (compare == 0) {
                            entry.set("e_valuation", valuation);
                            entry.set("e_surpcopies", ecopies);
                            entry.set("e_iopv", eiopv);
                            break;
                        } else if (compare >= 0) {
                            if (i == valuationEntries.size() - 1) {
                                DynamicObject newEntry = valuationEntries.addNew();
                                newEntry.set("e_valuationdate", valuationDate);
                                newEntry.set("e_valuation", valuation);
                                newEntry.set("e_surpcopies", ecopies);
                                newEntry.set("e_iopv", eiopv);
                                newEntry.set("seq", i + 1);
                            }
                        } else {
                            // 新增时间比当前时间早，则插到当前位置
                            DynamicObject newEntry = valuationEntries.getDynamicObjectType().createInstance();
                            newEntry.set("e_valuationdate", valuationDate);
                            newEntry.set("e_valuation", valuation);
                            newEntry.set("e_surpcopies", ecopies);
                            newEntry.set("e_iopv", eiopv);
                            valuationEntries.add(i, newEntry);
                            isReSort = true;
                            index = i;
                            break;
                        }
                    }
                    // After an insert, every entry from the insert point onward gets seq equal to
                    // its 0-based position. For example, inserting into [Jan, Mar] at index 1
                    // gives the new row seq 1 and Mar seq 2.
                    if (isReSort) {
                        // 如果需要插到当前分录位置，需要对之后的进行重新排序
                        for (int j = index; j < valuationEntries.size(); j++) {
                            DynamicObject entry = valuationEntries.get(j);
                            entry.set("seq", j);
                        }
                    }
                } else {
                    // With no entries yet, the new row is the first one and takes seq 0.
                    DynamicObject newEntry = valuationEntries.addNew();
                    newEntry.set("e_valuationdate", valuationDate);
                    newEntry.set("e_valuation", valuation);
                    newEntry.set("e_surpcopies", ecopies);
                    newEntry.set("e_iopv", eiopv);
                    newEntry.set("seq", 0);
                }

                // 估值明细排序并更新未来增值金额
                List<DynamicObject> entryList = valuationEntries.stream()
                        .sorted(Comparator.comparing(r -> r.getDate("e_valuationdate"), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                if (EmptyUtil.isNoEmpty(entryList)){
                    eiopv = entryList.get(0).getBigDecimal("e_iopv");
                }
                // futureamount is the header surpluscopies times the latest iopv minus the header
                // iopv. For example, 1000 × (1.05 − 1.00) = 50. Note that the header copies are
                // used here, not the dialog's copies.
                bill.set("futureamount", bill.getBigDecimal("surpluscopies").multiply(eiopv.subtract(bill.getBigDecimal("iopv"))));
            }

            // Saves before notifying the parent, so the parent's success flag follows a completed
            // save.
            TmcDataServiceHelper.save(bills);
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("success", Boolean.TRUE);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }

    /**
     * 计算对侧金额
     *
     * @param currField     当前字段
     * @param opposideField 对侧字段
     */
    private void calOpposideAmt(String currField, String opposideField) {
        // Does nothing unless the redemption is copies-based, which matches the guard in
        // valuationDateChgEvt and beforeClick.
        String redeemWay = (String) this.getModel().getValue("redeemway");
        if (!RedeemWayEnum.isCopiesRedeem(redeemWay)) {
            return;
        }
        BigDecimal amount = Optional.ofNullable((BigDecimal) this.getModel().getValue("valuation")).orElse(BigDecimal.ZERO);
        BigDecimal copies = Optional.ofNullable((BigDecimal) this.getModel().getValue("surpluscopies")).orElse(BigDecimal.ZERO);
        BigDecimal iopv = Optional.ofNullable((BigDecimal) this.getModel().getValue("iopv")).orElse(BigDecimal.ZERO);
        BigDecimal oppSide = BigDecimal.ZERO;
        // When the valuation is edited, iopv becomes valuation divided by copies, rounded half-up
        // to 10 decimals. For example, 1050 / 1000 gives 1.0500000000. When the check on copies
        // fails, oppSide stays zero and zero is written to iopv.
        if ("valuation".equals(currField) && EmptyUtil.isNoEmpty(copies)) {
            // 份数不为空时，且输入字段为金额时
            oppSide = amount.divide(copies, 10, RoundingMode.HALF_UP);
        }
        if ("iopv".equals(currField)) {
            // When iopv is edited, valuation is iopv times copies with no rounding. beforeClick
            // later rounds the product to the currency scale.
            oppSide = iopv.multiply(copies);
        }
        // The value is written without an event, so the paired field does not fire propertyChanged
        // and trigger another recompute.
        TmcViewInputHelper.setValWithoutPropChgEvt(getView(), this.getModel(), opposideField, oppSide);
    }


}
