// Stand-in for the host platform: the rows of an entry, a multi-select field or a query result.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.entity.EntityType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private final EntityType rowType;

    public DynamicObjectCollection(EntityType rowType) {
        this.rowType = rowType;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(rowType);
        add(row);
        return row;
    }

    public EntityType getDynamicObjectType() {
        return rowType;
    }
}
