// Stand-in for the host platform: a value posted by the client, before it is written.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeFieldPostBackEvent extends EventObject {
    private final int rowIndex;
    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object control, int rowIndex, Object value) {
        super(control);
        this.rowIndex = rowIndex;
        this.value = value;
    }

    public int getRowIndex() { return rowIndex; }

    public Object getValue() { return value; }

    public void setCancel(boolean cancel) { this.cancel = cancel; }

    public boolean isCancel() { return cancel; }
}
