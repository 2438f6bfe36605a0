// Stand-in for the shared treasury base library: loading and saving data entities through the host's store.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

// The store always loads whole objects, so a select-field list only names what the caller reads.
public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object id, String entity) {
        return DataStore.load(entity, id);
    }

    public static DynamicObject loadSingle(Object id, String entity, String selectFields) {
        return DataStore.load(entity, id);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        return first(DataStore.load(entity, filters));
    }

    /**
     * No cache stands behind this or loadFromCache in this stub: both read the store exactly as
     * the plain loads do, unlike the platform's cached loads.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return first(DataStore.load(entity, filters));
    }

    public static DynamicObject[] load(Object[] ids, EntityType type) {
        return Arrays.stream(ids).map(id -> DataStore.load(type.getName(), id)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return DataStore.load(entity, filters).toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject o : DataStore.load(entity, filters)) {
            map.put(o.getPkValue(), o);
        }
        return map;
    }

    public static Map<Long, DynamicObject> loadDataAndMapById(String entity, String selectFields, Set<Long> ids) {
        Map<Long, DynamicObject> map = new HashMap<>();
        if (ids == null || ids.isEmpty()) {
            return map;
        }
        for (DynamicObject o : DataStore.load(entity, new QFilter[]{new QFilter("id", "in", ids)})) {
            map.put(o.getLong("id"), o);
        }
        return map;
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static void save(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }

    // Value of a multi-select base-data property: one row per object, holding it under "fbasedataid".
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String multiBasedataProp,
            DynamicObject[] values) {
        DynamicObjectCollection coll = new DynamicObjectCollection(
                dataEntity.getDynamicObjectCollection(multiBasedataProp).getDynamicObjectType());
        for (DynamicObject v : values) {
            coll.addNew().set("fbasedataid", v);
        }
        return coll;
    }

    private static DynamicObject first(List<DynamicObject> list) {
        return list.isEmpty() ? null : list.get(0);
    }
}
