package kd.tmc.cim.common.helper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.tmc.cim.common.bean.WriteOffFormBean;

// Opens the bank write-off workbench and the write-off track for bills of a list.
public class WriteOffHelper {

    /** Workbench for the bills: their form id, ids, direction ("rec"/"pay") and the bean's field names. */
    public static void showWriteOffForm(IFormView view, List<Long> billIds, String direction, WriteOffFormBean bean) {
        FormShowParameter param = createParam("cim_writeoff_workbench", bean.getBillFormId(), billIds,
                direction);
        param.setCustomParam("accountfield", bean.getAccountField());
        param.setCustomParam("currencyfield", bean.getCurrencyField());
        param.setCustomParam("orgfield", bean.getOrgField());
        param.setCustomParam("datefield", bean.getDateField());
        view.showForm(param);
    }

    /** Write-off track of the bills; flag true is the pay side, false the receipt side. */
    public static void trackWriteOff(IFormView view, String billFormId, boolean flag, List<Long> billIds) {
        view.showForm(createParam("cim_writeoff_track", billFormId, billIds, flag ? "pay" : "rec"));
    }

    private static FormShowParameter createParam(String formId, String billFormId, List<Long> billIds, String direction) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formId);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("billformid", billFormId);
        param.setCustomParam("billids", billIds);
        param.setCustomParam("direction", direction);
        return param;
    }
}
