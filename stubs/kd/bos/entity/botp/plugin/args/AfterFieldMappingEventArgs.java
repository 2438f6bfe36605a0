// Stand-in for the host platform: event args after a conversion mapped the fields.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private final ExtendedDataEntitySet targets;
    private final Map<String, IDataEntityProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targets, Map<String, IDataEntityProperty> fldProperties) {
        this.targets = targets;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targets;
    }

    /** The source fields, by name; each reads its value from a source row. */
    public Map<String, IDataEntityProperty> getFldProperties() {
        return fldProperties;
    }
}
