// Stand-in for the host platform: base-data services (an org's accounting info from the org's own data).
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

public class BaseDataServiceHelper {
    /** "baseCurrencyID": the org's basecurrency id (absent when the org or its currency is unknown). */
    public static Map<String, Long> getBaseAccountingInfo(Long orgId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject org = DataStore.load("bos_org", orgId);
        DynamicObject currency = org == null ? null : org.getDynamicObject("basecurrency");
        if (currency != null) {
            info.put("baseCurrencyID", currency.getLong("id"));
        }
        return info;
    }
}
