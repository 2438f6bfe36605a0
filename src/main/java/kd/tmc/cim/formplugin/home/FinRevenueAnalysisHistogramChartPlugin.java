/*
 * Draws a line chart of the expected revenue rate on audited subscription bills, with one point
 * per value date. When the form's new data is created, the code queries cim_finsubscribe and
 * averages planrevenue per value date into a map ordered by date. It then styles the chart,
 * rebuilds both axes and binds one series. The x-axis categories and the series values both come
 * from that one map, so their order stays aligned. If the query yields no rows, the chart control
 * is left untouched.
 */
package kd.tmc.cim.formplugin.home;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class FinRevenueAnalysisHistogramChartPlugin extends AbstractFormPlugin {

    /**
     * Key of the chart control on the form; the cast in refreshChart relies on this control being
     * a PointLineChart.
     */
    private static final String CHART_PROP = "pointlinechartap";

    /**
     * Only the two fields that selectData groups and averages are fetched.
     */
    private static final String FIN_SUBSCRIBE_PROPS = "valuedate,planrevenue";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The chart is filled once, when new data is created; nothing else in this class redraws
        // it.
        refreshChart();
    }

    private void refreshChart() {
        Map<String, BigDecimal> map = selectData();
        // With no audited bills nothing is drawn, so the control keeps whatever it showed before.
        if (map == null || map.isEmpty()) {
            return;
        }
        PointLineChart chart = (PointLineChart) this.getControl(CHART_PROP);
        setStyle(chart);
        chart.clearData();
        createYAxis(chart);
        // The categories are the map keys in ascending date order, and setData later reads the
        // values from the same map, so index i on the axis and in the series refers to the same
        // value date.
        createXAxis(chart, map.keySet());
        setData(chart, map);

    }

    private void setStyle(final PointLineChart chart){
        chart.setMargin(Position.left, "15px");
        chart.setMargin(Position.right, "45px");
        chart.setMargin(Position.top, "30px");
        chart.setMargin(Position.bottom, "15px");
        chart.setShowLegend(true);
        chart.setLegendPropValue("itemWidth", 10);
        chart.setLegendPropValue("itemHeight", 10);
        chart.setLegendVertical(true);
        chart.setLegendAlign(XAlign.right, YAlign.top);
        chart.setShowTooltip(true);
    }

    private void createYAxis(final PointLineChart chart) {
        final Axis yAxis = chart.createYAxis("", AxisType.value);
        yAxis.setPosition(Position.bottom);
        yAxis.setPropValue("nameGap", "5");
        Map<String, Object> nameTextStyle = new HashMap<>();
        nameTextStyle.put("padding", new int[]{0, 55, 0, 0});
        yAxis.setPropValue("nameTextStyle", nameTextStyle);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);
        Map<String, Object> axisLabel = new HashMap<>();
        // The formatter only appends a percent sign, so planrevenue is plotted as stored and is
        // not scaled.
        axisLabel.put("formatter", "{value}%");
        axisLabel.put("inside", false);
        yAxis.setPropValue("axisLabel", axisLabel);
        setLineColor(yAxis);
    }

    /**
     * Shared by both axes so their axis lines get the same grey.
     */
    private void setLineColor(Axis axis) {
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", "#999999");
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }


    private void createXAxis(final PointLineChart chart, Set<String> valueDate) {
        final Axis xAxis = chart.createXAxis("", AxisType.category);
        xAxis.setCategorys(valueDate.toArray(new String[0]));
        xAxis.setPropValue("nameGap", "5");
        Map<String, Object> nameTextStyle = new HashMap<>();
        // 标签名偏移
        nameTextStyle.put("padding", new int[]{0, 0, 5, -45});
        xAxis.setPropValue("nameTextStyle", nameTextStyle);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        xAxis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        xAxis.setPropValue("splitLine", splitLine);
        setLineColor(xAxis);

        Map<String, Object> axisLabel = new HashMap<>();
        // Date labels are tilted, which keeps long yyyy-MM-dd category labels apart when many
        // dates are shown.
        axisLabel.put("rotate", "-15");
        axisLabel.put("inside", false);
        axisLabel.put("margin", "10");
        xAxis.setPropValue("axisLabel", axisLabel);
    }

    private void setData(final PointLineChart chart, Map<String, BigDecimal> map) {
        final LineSeries lineSeries = createLineSeries(chart, ResManager.loadKDString("预计收益率",
                "FinRevenueAnalysisHistogramChartPlugin_0", "tmc-cim-formplugin"));
        lineSeries.setData(map.values().toArray(new BigDecimal[0]));
        // bindData sends the configured axes and series to the chart, so it has to run after the
        // series data is set.
        chart.bindData(null);
    }

    private LineSeries createLineSeries(final PointLineChart chart,
                                        final String name) {
        final LineSeries lineSeries = chart.createSeries(name);
        lineSeries.setType(ChartType.line);
        lineSeries.setAnimationDuration(1500); // 动画时长
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("shadowBlur", 10);
        itemStyle.put("shadowOffsetX", 0);
        itemStyle.put("shadowColor", "rgba(0, 0, 0, 0.5)");
        lineSeries.setPropValue("itemStyle", itemStyle);
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        lineSeries.addFuncPath(list);
        final Label label = new Label();
        label.setShow(false);
        lineSeries.setLabel(label);
        return lineSeries;
    }

    /**
     * Returns a map from date text to averaged rate; the keys use yyyy-MM-dd, so the lexical
     * TreeMap order is also calendar order.
     */
    private Map<String, BigDecimal> selectData() {
        DataSet resultDS = selectFinRevenueBillList();
        // 相同起息日取平均值
        resultDS = resultDS.copy().groupBy(new String[]{"valuedate"})
                .avg("planrevenue").finish();
        // 转化为数据
        Map<String, BigDecimal> map = new TreeMap<>();
        for (Row finRevenueDatum : resultDS.copy()) {
            BigDecimal ePlanRevenue = finRevenueDatum.getBigDecimal("planrevenue");
            // A null average is charted as zero; any other average is rounded half-up to six
            // places, so 3.1234565 becomes 3.123457.
            map.put(DateUtils.formatString(finRevenueDatum.getDate("valuedate"), "yyyy-MM-dd"),
                    EmptyUtil.isEmpty(ePlanRevenue) ? BigDecimal.ZERO : ePlanRevenue.setScale(6, RoundingMode.HALF_UP));
        }
        return map;
    }

    private DataSet selectFinRevenueBillList() {
        // Only audited bills are charted.
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        String appId = this.getView().getFormShowParameter().getAppId();
        // The org permission filter is tied to the app the form was opened from; a null result
        // adds no org restriction.
        QFilter authMainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, "cim_finsubscribe");
        if (null != authMainOrgFilter) {
            qFilter.and(authMainOrgFilter);
        }
        // Rows are sorted by value date, though the TreeMap in selectData fixes the final order
        // anyway.
        return QueryServiceHelper.queryDataSet("finRevenue", "cim_finsubscribe",
                FIN_SUBSCRIBE_PROPS, qFilter.toArray(), "valuedate asc");
    }

}
