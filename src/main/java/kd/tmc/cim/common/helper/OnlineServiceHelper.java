package kd.tmc.cim.common.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.util.DateUtils;

// Filters of the online (bank-direct) confirmation list.
public class OnlineServiceHelper {

    /**
     * Serialized filters from a filter-panel search. filterValues holds, under any key, items
     * {"FieldName": [column], "Value": [values]}; only the given common columns count. A base-data
     * column "x.name" gives "x.id in ids", submittime a date range, any other column "in values".
     */
    public static List<String> getDynamicListFilters(Map<String, List<Map<String, List<Object>>>> filterValues,
            List<String> commonFilterColumns) {
        List<String> filters = new ArrayList<>();
        if (filterValues == null || commonFilterColumns == null) {
            return filters;
        }
        for (List<Map<String, List<Object>>> items : filterValues.values()) {
            for (Map<String, List<Object>> item : items == null ? Collections.<Map<String, List<Object>>>emptyList() : items) {
                List<Object> names = item.get("FieldName");
                String field = names == null || names.isEmpty() ? null : String.valueOf(names.get(0));
                List<Object> values = item.get("Value") == null ? Collections.emptyList() : item.get("Value").stream()
                        .filter(v -> v != null && !v.toString().isEmpty()).collect(Collectors.toList());
                if (!commonFilterColumns.contains(field) || values.isEmpty()) {
                    continue;
                }
                QFilter filter;
                if ("submittime".equals(field)) {
                    filter = getDateQfilter(field, values);
                } else if (field.endsWith(".name")) {
                    filter = new QFilter(field.substring(0, field.length() - 5) + ".id", "in",
                            values.stream().map(v -> Long.valueOf(v.toString())).toArray());
                } else {
                    filter = new QFilter(field, "in", values);
                }
                if (filter != null) {
                    filters.add(filter.toSerializedString());
                }
            }
        }
        return filters;
    }

    /**
     * Whole-day range on fieldName from the earliest to the latest value: a Date, "yyyy-MM-dd..." text,
     * or a whole number n meaning the last n days up to today. Null without a usable value.
     */
    public static QFilter getDateQfilter(String fieldName, List<Object> values) {
        List<Date> days = new ArrayList<>();
        for (Object v : values == null ? Collections.emptyList() : values) {
            String text = v == null ? "" : v.toString().trim();
            if (v instanceof Date) {
                days.add((Date) v);
            } else if (text.matches("\\d{1,4}")) {
                Date today = DateUtils.getCurrentDate();
                days.add(DateUtils.getLastDay(today, Integer.parseInt(text)));
                days.add(today);
            } else if (text.length() >= 10) {
                days.add(DateUtils.stringToDate(text.substring(0, 10), "yyyy-MM-dd"));
            }
        }
        if (days.isEmpty()) {
            return null;
        }
        return new QFilter(fieldName, ">=", DateUtils.getDataFormat(Collections.min(days), true))
                .and(new QFilter(fieldName, "<=", DateUtils.getDataFormat(Collections.max(days), false)));
    }
}
