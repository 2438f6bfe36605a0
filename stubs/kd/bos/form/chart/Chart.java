// Stand-in for the host platform: base of the chart controls; keeps series and settings for the driver.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public abstract class Chart extends Control {
    protected final List<Series> series = new ArrayList<>();
    private final Map<String, Object> settings = new LinkedHashMap<>();
    private boolean bound;

    protected Chart(String key, IFormView view) { super(key, view); }

    public void clearData() {
        series.clear();
        bound = false;
    }

    public void setMargin(Position p, String v) { settings.put("margin." + p, v); }

    public void setShowLegend(boolean b) { settings.put("showLegend", b); }

    public void setLegendPropValue(String k, Object v) { settings.put("legend." + k, v); }

    public void setLegendVertical(boolean b) { settings.put("legendVertical", b); }

    public void setLegendAlign(XAlign x, YAlign y) { settings.put("legendAlign", x + "," + y); }

    public void setShowTooltip(boolean b) { settings.put("showTooltip", b); }

    public void bindData(Object ctx) { bound = true; }

    public boolean isBound() { return bound; }

    public List<Series> getSeries() { return series; }

    public Map<String, Object> getSettings() { return settings; }
}
