// Stand-in for the host platform: a chart series with its display properties.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class Series {
    private final String name;
    protected final Map<String, Object> props = new LinkedHashMap<>();

    protected Series(String name) { this.name = name; }

    public String getName() { return name; }

    public Map<String, Object> getProps() { return props; }

    public void setPropValue(String k, Object v) { props.put(k, v); }

    public void setType(ChartType type) { props.put("type", type); }

    public void setAnimationDuration(int ms) { props.put("animationDuration", ms); }

    public void addFuncPath(List<Object> path) { props.put("funcPath", path); }

    public void setLabel(Label label) { props.put("label", label); }
}
