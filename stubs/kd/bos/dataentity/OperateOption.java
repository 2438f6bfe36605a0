// Stand-in for the host platform: the variables passed along with an operation or a conversion.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String key, String value) {
        variables.put(key, value);
    }

    public String getVariableValue(String key) {
        return variables.get(key);
    }

    public String getVariableValue(String key, String dflt) {
        return variables.getOrDefault(key, dflt);
    }

    public Map<String, String> getVariables() {
        return variables;
    }
}
