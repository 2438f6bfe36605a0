// Stand-in for the host platform: a line chart with one x and one y axis.
package kd.bos.form.chart;

import kd.bos.form.IFormView;

public class PointLineChart extends Chart {
    private Axis xAxis;
    private Axis yAxis;

    public PointLineChart(String key, IFormView view) { super(key, view); }

    @Override
    public void clearData() {
        super.clearData();
        xAxis = null;
        yAxis = null;
    }

    public Axis createXAxis(String name, AxisType type) { return xAxis = new Axis(name, type); }

    public Axis createYAxis(String name, AxisType type) { return yAxis = new Axis(name, type); }

    public Axis getXAxis() { return xAxis; }

    public Axis getYAxis() { return yAxis; }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }
}
