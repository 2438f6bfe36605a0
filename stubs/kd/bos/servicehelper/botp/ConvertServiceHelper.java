// Stand-in for the host platform: the conversion entry (push), running the target's convertFrom rule.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.DataStore;

public class ConvertServiceHelper {
    private static final Set<String> NOT_MAPPED = Set.of("id", "billno", "billstatus");

    /**
     * One unsaved target per stored source, by the target's rule for the source (none: no targets): plain fields
     * and references of the same name and type are copied, then the rule's links, sourcebillid is set, and the
     * source row is kept under "ConvertSource".
     */
    public static List<DynamicObject> push(String sourceEntity, String targetEntity, List<Object> sourceIds, OperateOption option) {
        EntityType src = EntityMetadataCache.getDataEntityType(sourceEntity);
        EntityType tgt = EntityMetadataCache.getDataEntityType(targetEntity);
        if (!tgt.getConvertFrom().containsKey(sourceEntity)) {
            return new ArrayList<>();
        }
        Map<String, String> links = tgt.getConvertLinks().getOrDefault(sourceEntity, Map.of());
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : tgt.getConvertFrom().get(sourceEntity)) {
            try {
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(name).getDeclaredConstructor().newInstance();
                p.initialize(src, tgt, option == null ? OperateOption.create() : option);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("conversion plug-in " + name, e);
            }
        }
        AfterBuildQueryParemeterEventArgs queryArgs = new AfterBuildQueryParemeterEventArgs();
        // Whatever the plug-ins add to these query arguments is never read back, because the
        // source rows below are loaded whole; on the platform, fields added at this event widen
        // the source query.
        plugins.forEach(p -> p.afterBuildQueryParemeter(queryArgs));

        List<DynamicObject> targets = new ArrayList<>();
        List<ExtendedDataEntity> extended = new ArrayList<>();
        for (Object id : sourceIds) {
            DynamicObject source = DataStore.load(sourceEntity, id);
            if (source == null) {
                continue;
            }
            DynamicObject target = tgt.createInstance();
            for (IDataEntityProperty p : tgt.getProperties()) {
                String f = p.getName();
                String t = tgt.getFieldType(f);
                // Fields are paired only by equal name and equal type, with entry and array-typed
                // fields left out, rather than by the field mappings of a conversion rule as on
                // the platform.
                if (!NOT_MAPPED.contains(f) && !"entry".equals(t) && !t.endsWith("[]") && Objects.equals(t, src.getFieldType(f))) {
                    target.set(f, source.get(f));
                }
            }
            links.forEach((f, sf) -> target.set(f, source.get(sf)));
            if (tgt.getFieldType("sourcebillid") != null) {
                target.set("sourcebillid", source.getPkValue());
            }
            ExtendedDataEntity ext = new ExtendedDataEntity(target);
            ext.setValue("ConvertSource", new ArrayList<>(List.of(source)));
            extended.add(ext);
            targets.add(target);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet(targetEntity, extended.toArray(new ExtendedDataEntity[0]));
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        src.getProperties().forEach(p -> fields.put(p.getName(), p));
        AfterFieldMappingEventArgs mappingArgs = new AfterFieldMappingEventArgs(set, fields);
        plugins.forEach(p -> p.afterFieldMapping(mappingArgs));
        AfterConvertEventArgs convertArgs = new AfterConvertEventArgs(set);
        plugins.forEach(p -> p.afterConvert(convertArgs));
        return targets;
    }
}
