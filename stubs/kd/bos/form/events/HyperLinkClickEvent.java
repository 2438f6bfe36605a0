// Stand-in for the host platform: a link cell clicked in an entry grid.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickEvent extends EventObject {
    private final String fieldName;
    private final int rowIndex;

    public HyperLinkClickEvent(Object grid, String fieldName, int rowIndex) {
        super(grid);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() { return fieldName; }

    public int getRowIndex() { return rowIndex; }
}
