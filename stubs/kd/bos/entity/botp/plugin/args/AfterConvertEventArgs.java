// Stand-in for the host platform: event args after a conversion built its targets.
package kd.bos.entity.botp.plugin.args;

import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targets;

    public AfterConvertEventArgs(ExtendedDataEntitySet targets) {
        this.targets = targets;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targets;
    }
}
