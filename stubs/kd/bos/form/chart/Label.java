// Stand-in for the host platform: a series label.
package kd.bos.form.chart;

public class Label {
    private boolean show;

    public void setShow(boolean show) { this.show = show; }

    public boolean isShow() { return show; }
}
