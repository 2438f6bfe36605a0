// Stand-in for the host platform: a pie chart.
package kd.bos.form.chart;

import kd.bos.form.IFormView;

public class PieChart extends Chart {
    public PieChart(String key, IFormView view) { super(key, view); }

    public PieSeries createSeries(String name) {
        PieSeries s = new PieSeries(name);
        series.add(s);
        return s;
    }
}
