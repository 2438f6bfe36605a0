// Stand-in for the shared treasury base library: must-input marks and quiet value setting on a form.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TmcViewInputHelper {

    public static void registerMustInput(IFormView view, boolean mustInput, String... fieldKeys) {
        for (String key : fieldKeys) {
            Control c = view.getControl(key);
            if (c != null) {
                c.setMustInput(mustInput);
            }
        }
    }

    // True when every field has a value; otherwise tips the empty ones. markMustInput also marks the fields required.
    public static boolean checkMustInput(IFormView view, IDataModel model, boolean markMustInput, String... fieldKeys) {
        if (markMustInput) {
            registerMustInput(view, true, fieldKeys);
        }
        List<String> empty = new ArrayList<>();
        for (String key : fieldKeys) {
            if (EmptyUtil.isEmpty(model.getValue(key))) {
                empty.add(key);
            }
        }
        if (!empty.isEmpty()) {
            view.showTipNotification(String.format("请填写必录项：%s。", String.join("、", empty)));
        }
        return empty.isEmpty();
    }

    // Sets the value without propertyChanged events and leaves the data-changed flag as it was.
    public static void setValWithoutDataChanged(IDataModel model, String key, Object value) {
        boolean changed = model.getDataChanged();
        setQuietly(model, key, value);
        model.setDataChanged(changed);
    }

    // Sets the value without propertyChanged events and shows it on the view.
    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        setQuietly(model, key, value);
        view.updateView(key);
    }

    private static void setQuietly(IDataModel model, String key, Object value) {
        AbstractFormDataModel m = (AbstractFormDataModel) model;
        m.beginInit();
        m.setValue(key, value);
        m.endInit();
    }
}
