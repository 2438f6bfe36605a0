// Stand-in for the shared treasury base library: model-style read access to a bill's data entity.
package kd.tmc.fbp.common.model;

import kd.bos.dataentity.entity.DynamicObject;

public class ModelAgent {
    private final DynamicObject dataEntity;

    public ModelAgent(DynamicObject bill) {
        this.dataEntity = bill;
    }

    public Object getValue(String key) {
        return dataEntity.get(key);
    }
}
