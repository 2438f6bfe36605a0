// Stand-in for the host platform: the list control "billlistap" of a list view.
package kd.bos.list;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Control;

/**
 * Entity id returns the bill form id; current row comes only from its setter.
 */
public class BillList extends Control {
    private ListSelectedRow current;

    public BillList(String key, IListView view) { super(key, view); }

    public String getBillFormId() { return ((IListView) view).getBillFormId(); }

    public String getEntityId() { return getBillFormId(); }

    public EntityType getEntityType() { return EntityMetadataCache.getDataEntityType(getBillFormId()); }

    public void refreshData() { ((IListView) view).refresh(); }

    public ListSelectedRow getCurrentSelectedRowInfo() { return current; }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) { current = row; }
}
