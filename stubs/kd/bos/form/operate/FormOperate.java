// Stand-in for the host platform: an operation invoked on a form or list.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;

public class FormOperate extends AbstractOperate {
    public FormOperate(String operateKey, LocaleString operateName, OperateOption option) {
        super(operateKey, operateName, option);
    }
}
