package kd.tmc.cim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.orm.DataStore;

/** Test data shared by the job tests: a clean store and context, and rows saved in the stand-in store. */
public final class TestData {
    private TestData() {
    }

    /** Empties the store, the context and the unfinished transactions; user 1 works in the given org. */
    public static void reset(long orgId, Long... authorizedOrgIds) {
        DataStore.clear();
        RequestContext.reset();
        TxCheckUtil.clear();
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(orgId);
        RequestContext.get().setAuthorizedOrgIds(Arrays.asList(authorizedOrgIds));
    }

    /** Saves a new row of the entity with the given field/value pairs and returns it with its id. */
    public static DynamicObject save(String entity, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        DataStore.save(obj);
        return obj;
    }

    public static DynamicObject load(String entity, Object pk) {
        return DataStore.load(entity, pk);
    }

    public static Date date(String yyyyMMdd) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(yyyyMMdd);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
