// Stand-in for the host platform: sides of a chart.
package kd.bos.form.chart;

public enum Position { left, right, top, bottom }
