// Stand-in for the host platform: base of conversion-rule plug-ins (events raised by ConvertServiceHelper.push).
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;

public class AbstractConvertPlugIn {
    private EntityType srcMainType;
    private EntityType tgtMainType;
    private OperateOption option;

    /** Set by the conversion entry before any event. */
    public void initialize(EntityType srcMainType, EntityType tgtMainType, OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.option = option;
    }

    public EntityType getSrcMainType() {
        return srcMainType;
    }

    public EntityType getTgtMainType() {
        return tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
    }

    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
    }

    public void afterConvert(AfterConvertEventArgs e) {
    }
}
