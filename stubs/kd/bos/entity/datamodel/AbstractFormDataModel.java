// Stand-in for the host platform: a view's model over one data entity built from the metadata.
package kd.bos.entity.datamodel;

import java.math.RoundingMode;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.DataStore;

public class AbstractFormDataModel implements IBillModel {
    private final EntityType type;
    private final Consumer<PropertyChangedArgs> listener;
    private DynamicObject data;
    private boolean changed;
    private int init;

    /** listener receives propertyChanged outside beginInit/endInit. */
    public AbstractFormDataModel(EntityType type, Consumer<PropertyChangedArgs> listener) {
        this.type = type;
        this.listener = listener;
    }

    /** New data of the type, or the given data (e.g. a converted bill). */
    public void createNewData(DynamicObject given) {
        data = given != null ? given : type.createInstance();
        changed = false;
    }

    @Override
    public void load(Object pk) {
        data = DataStore.load(type.getName(), pk);
        changed = false;
    }

    @Override
    public Object getValue(String key) { return data.get(key); }

    @Override
    public Object getValue(String key, int row) { return getEntryRowEntity(entryOf(key), row).get(key); }

    @Override
    public void setValue(String key, Object value) {
        data.set(key, value);
        String currency = type.getAmountCurrencies().get(key);
        if (currency != null && value != null) {
            // an amount takes its currency's precision (2 without a currency)
            DynamicObject c = data.getDynamicObject(currency);
            data.set(key, data.getBigDecimal(key).setScale(c == null ? 2 : c.getInt("amtprecision"), RoundingMode.HALF_UP));
        }
        changed(key);
    }

    public void setValue(String key, Object value, int row) {
        getEntryRowEntity(entryOf(key), row).set(key, value);
        changed(key);
    }

    private void changed(String key) {
        changed = true;
        if (init == 0) {
            listener.accept(new PropertyChangedArgs(this, getProperty(key)));
        }
    }

    /** The entry whose rows have the field, or null. */
    public String entryOf(String field) {
        for (IDataEntityProperty p : type.getProperties()) {
            String k = p.getName();
            if ("entry".equals(type.getFieldType(k)) && type.getEntryType(k).getProperties().containsKey(field)) {
                return k;
            }
        }
        return null;
    }

    /** The header or entry property of that name, or null. */
    public IDataEntityProperty getProperty(String key) {
        String entry = type.getProperties().containsKey(key) ? null : entryOf(key);
        for (IDataEntityProperty p : (entry == null ? type : type.getEntryType(entry)).getProperties()) {
            if (p.getName().equals(key)) {
                return p;
            }
        }
        return null;
    }

    @Override
    public DynamicObject getDataEntity() { return data; }

    @Override
    public DynamicObject getDataEntity(boolean includeEntries) { return data; }

    @Override
    public EntityType getDataEntityType() { return type; }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) { return data.getDynamicObjectCollection(entry); }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) { return getEntryEntity(entry).get(row); }

    @Override
    public void deleteEntryData(String entry) { getEntryEntity(entry).clear(); }

    public void batchCreateNewEntryRow(String entry, TableValueSetter setter) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (Object[] values : setter.rows) {
            DynamicObject row = rows.addNew();
            for (int i = 0; i < setter.fields.size(); i++) {
                row.set(setter.fields.get(i), values[i]);
            }
        }
        changed = true;
    }

    public void beginInit() { init++; }

    public void endInit() { init--; }

    @Override
    public void setDataChanged(boolean changed) { this.changed = changed; }

    @Override
    public boolean getDataChanged() { return changed; }
}
