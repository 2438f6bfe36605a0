// Stand-in for the shared treasury base library: an org's base currency and exchange rates (bd_exrate).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcBusinessBaseHelper {

    // bos_org.basecurrency, or null.
    public static DynamicObject getBaseCurrency(long orgId) {
        DynamicObject org = DataStore.load("bos_org", orgId);
        return org == null ? null : org.getDynamicObject("basecurrency");
    }

    /**
     * One row per distinct currency: tarcurrency (that currency's id) and rate (from it into the base currency,
     * the bd_exrate row with the latest effdate <= date; 1 for the base currency). A currency without a rate
     * gets no row. orgId and flag do not change the result here.
     */
    public static DataSet getExChangeDataSet(List<Long> currencyIds, long baseCurrencyId, long orgId, Date date, boolean flag) {
        List<Row> rows = new ArrayList<>();
        for (Long currency : new LinkedHashSet<>(currencyIds)) {
            if (currency == null) {
                continue;
            }
            BigDecimal rate = BigDecimal.ONE;
            if (currency != baseCurrencyId) {
                DynamicObjectCollection found = QueryServiceHelper.query("bd_exrate", "rate", new QFilter[]{
                        new QFilter("currency", "=", currency), new QFilter("tarcurrency", "=", baseCurrencyId),
                        new QFilter("effdate", "<=", date)}, "effdate desc", 1);
                rate = found.isEmpty() ? null : found.get(0).getBigDecimal("rate");
            }
            if (rate != null) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("tarcurrency", currency);
                row.put("rate", rate);
                rows.add(new Row(row));
            }
        }
        return new DataSet(rows);
    }
}
