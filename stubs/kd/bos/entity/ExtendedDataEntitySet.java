// Stand-in for the host platform: the target entities of a conversion, by entity key.
package kd.bos.entity;

public class ExtendedDataEntitySet {
    private final String entityKey;
    private final ExtendedDataEntity[] items;

    public ExtendedDataEntitySet(String entityKey, ExtendedDataEntity[] items) {
        this.entityKey = entityKey;
        this.items = items;
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return this.entityKey.equals(entityKey) ? items : new ExtendedDataEntity[0];
    }
}
