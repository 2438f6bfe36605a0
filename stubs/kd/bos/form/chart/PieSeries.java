// Stand-in for the host platform: a pie series.
package kd.bos.form.chart;

public class PieSeries extends Series {
    private ItemValue[] data = new ItemValue[0];

    public PieSeries(String name) { super(name); }

    public void setData(ItemValue[] data) { this.data = data; }

    public ItemValue[] getData() { return data; }

    public void setRadius(String radius) { props.put("radius", radius); }
}
