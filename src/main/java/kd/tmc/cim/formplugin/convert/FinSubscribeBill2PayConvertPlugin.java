/*
 * Fills in the settlement type on pay bills converted from fin subscribe bills whose settletype is
 * still empty after conversion. It collects the source bill ids of those targets and loads their
 * bankwriteoffstatus in one batch. Only if any source bill was found does it look up the enabled
 * settlement type numbered JSFS04. Each such target then receives that settlement type unless its
 * source bill's bank write-off status is A.
 */
package kd.tmc.cim.formplugin.convert;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BankWriteOffStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinSubscribeBill2PayConvertPlugin extends AbstractConvertPlugIn {


    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entries = entitySet.FindByEntityKey(getTgtMainType().getName());

        Set<Long> finSubBillIds = Arrays.stream(entries).filter(d -> EmptyUtil.isEmpty(d.getDataEntity().get("settletype"))).map(d -> d.getDataEntity().getLong("sourcebillid")).collect(Collectors.toSet());
        // One batch load keyed by id serves every target, and it reads only id and
        // bankwriteoffstatus.
        Map<Long, DynamicObject> finSubBillMap = TmcDataServiceHelper.loadDataAndMapById("cim_finsubscribe", "id, bankwriteoffstatus", finSubBillIds);
        DynamicObject settleType = null;
        if (!finSubBillMap.isEmpty()) {
            QFilter qFilter = new QFilter("number", "=", "JSFS04");
            qFilter.and("enable", "=", "1");
            settleType = TmcDataServiceHelper.loadSingleFromCache("bd_settlementtype", qFilter.toArray());
        }

        for (ExtendedDataEntity entity : entries) {
            DynamicObject payBill = entity.getDataEntity();
            // Targets whose settletype was already mapped keep it; this skip matches the condition
            // used to collect finSubBillIds, so every remaining target has its source id in the
            // loaded set.
            if (EmptyUtil.isNoEmpty(payBill.get("settletype"))) {
                continue;
            }
            Long sourceBillId = payBill.getLong("sourcebillid");
            DynamicObject finSubBill = finSubBillMap.get(sourceBillId);
            if (finSubBill != null) {
                //银行核销状态不为A时，结算方式取【JSFS04】
                if (!BankWriteOffStatusEnum.A.getValue().equals(finSubBill.getString("bankwriteoffstatus"))) {
                    payBill.set("settletype", settleType);
                }
            }

        }
    }
}
