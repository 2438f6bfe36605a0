// Stand-in for the host platform: series kinds.
package kd.bos.form.chart;

public enum ChartType { line, pie }
