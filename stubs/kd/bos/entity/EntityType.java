// Stand-in for the host platform: an entity's (or entry's) metadata, from /metadata/<id>.json.
package kd.bos.entity;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntityType implements Serializable {
    private final String name;
    private final Map<String, Object> meta;
    // field -> raw type ("entry" for an entry); "" marks an untyped column
    private final Map<String, String> fields = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new HashMap<>();

    @SuppressWarnings("unchecked")
    public EntityType(String name, Map<String, ?> meta) {
        this.name = name;
        this.meta = new HashMap<>(meta);
        fields.put("id", "long");
        Map<String, Object> fs = (Map<String, Object>) meta.get("fields");
        if (fs == null) {
            return;
        }
        fs.forEach((k, v) -> {
            if (v instanceof Map) {
                Map<String, Object> rowFields = new LinkedHashMap<>((Map<String, Object>) v);
                rowFields.putIfAbsent("seq", "integer");
                fields.put(k, "entry");
                entries.put(k, new EntityType(k, Map.of("fields", rowFields)));
                return;
            }
            String t = String.valueOf(v);
            fields.put(k, t);
            if (t.endsWith("[]")) {
                entries.put(k, new EntityType(k, Map.of("fields", Map.of("fbasedataid", t.substring(0, t.length() - 2)))));
            }
        });
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection props = new DataEntityPropertyCollection();
        fields.keySet().forEach(f -> props.add(new DynamicProperty(f)));
        return props;
    }

    /** A new data entity holding the metadata's field defaults. */
    public DynamicObject createInstance() {
        DynamicObject obj = new DynamicObject(this);
        this.<Object>map("defaults").forEach(obj::set);
        return obj;
    }

    public String getMainOrg() {
        return (String) meta.get("mainOrg");
    }

    public String getTable() {
        return (String) meta.getOrDefault("table", name);
    }

    public String getFieldType(String field) {
        return fields.get(field);
    }

    /** The row type of an entry, or of a multi-select field's rows. */
    public EntityType getEntryType(String entryKey) {
        return entries.get(entryKey);
    }

    public List<String> getPlugins() {
        return list("plugins");
    }

    public List<String> getListPlugins() {
        return list("listPlugins");
    }

    public List<String> getFilterColumns() {
        return list("filterColumns");
    }

    public List<String> getFastFilterColumns() {
        return list("fastFilterColumns");
    }

    // filter column -> its default values
    public Map<String, List<Object>> getFilterDefaults() {
        return map("filterDefaults");
    }

    public Map<String, String> getControls() {
        return map("controls");
    }

    public Map<String, String> getOperations() {
        return map("operations");
    }

    public Map<String, List<String>> getConvertFrom() {
        return map("convertFrom");
    }

    // amount field -> the currency field whose amtprecision rounds it
    public Map<String, String> getAmountCurrencies() {
        return map("amountCurrency");
    }

    // source entity -> (target field -> source field) of a conversion rule, beside the same-name mapping
    public Map<String, Map<String, String>> getConvertLinks() {
        return map("convertLinks");
    }

    @SuppressWarnings("unchecked")
    private List<String> list(String key) {
        return (List<String>) meta.getOrDefault(key, Collections.emptyList());
    }

    @SuppressWarnings("unchecked")
    private <V> Map<String, V> map(String key) {
        return (Map<String, V>) meta.getOrDefault(key, Collections.emptyMap());
    }
}
