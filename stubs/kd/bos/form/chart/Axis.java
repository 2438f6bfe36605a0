// Stand-in for the host platform: a chart axis.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {
    private final String name;
    private final AxisType type;
    private String[] categorys = new String[0];
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public void setPosition(Position p) { props.put("position", p); }

    public void setPropValue(String k, Object v) { props.put(k, v); }

    public void setCategorys(String[] categorys) { this.categorys = categorys; }

    public String[] getCategorys() { return categorys; }

    public Map<String, Object> getProps() { return props; }
}
