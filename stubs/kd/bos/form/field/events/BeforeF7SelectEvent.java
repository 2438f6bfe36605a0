// Stand-in for the host platform: raised before a lookup opens; cancel stops it.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;

/**
 * Holds the property, show parameter and a cancel flag that callers read back.
 */
public class BeforeF7SelectEvent extends EventObject {
    private final IDataEntityProperty property;
    private final FormShowParameter formShowParameter;
    private boolean cancel;

    public BeforeF7SelectEvent(Object control, IDataEntityProperty property, FormShowParameter p) {
        super(control);
        this.property = property;
        this.formShowParameter = p;
    }

    public IDataEntityProperty getProperty() { return property; }

    public FormShowParameter getFormShowParameter() { return formShowParameter; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public boolean isCancel() { return cancel; }
}
