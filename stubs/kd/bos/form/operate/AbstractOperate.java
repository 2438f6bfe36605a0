// Stand-in for the host platform: an operation being run on a view.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Holds only the key, name and option given at construction.
 */
public abstract class AbstractOperate {
    private final String operateKey;
    private final LocaleString operateName;
    private final OperateOption option;

    protected AbstractOperate(String operateKey, LocaleString operateName, OperateOption option) {
        this.operateKey = operateKey;
        this.operateName = operateName;
        this.option = option;
    }

    public String getOperateKey() { return operateKey; }

    public LocaleString getOperateName() { return operateName; }

    public OperateOption getOption() { return option; }
}
