// Stand-in for the host platform: a line series.
package kd.bos.form.chart;

public class LineSeries extends Series {
    private Number[] data = new Number[0];

    public LineSeries(String name) { super(name); }

    public void setData(Number[] data) { this.data = data; }

    public Number[] getData() { return data; }
}
