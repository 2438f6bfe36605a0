/*
 * The plan-rate dialog (cim_modifyplanrate) that FinSubscribeList opens for premodifyrate. It shows
 * the current rate passed as ori_planrevenue (one bill only) and takes the new rate planrevenue. On
 * btnok it returns the bill ids it was given (finsubbillids) and the new rate to the list, whose
 * close callback rewrites the bills, and closes.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 理财修改预期收益率
 */
public class ModifyPlanRateEditPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getModel().setValue("ori_planrevenue", this.getView().getFormShowParameter().getCustomParam("ori_planrevenue"));
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Control) evt.getSource()).getKey())) {
            Map<String, Object> returnData = new HashMap<>(2);
            returnData.put("finsubbillids", this.getView().getFormShowParameter().getCustomParam("finsubbillids"));
            returnData.put("planrevenue", this.getModel().getValue("planrevenue"));
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
