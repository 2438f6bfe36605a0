/*
 * Draws a pie chart of the remaining notice-deposit amounts per financial institution, converted
 * into the current org's base currency. The code queries audited notice-deposit bills that are
 * subscribed or partly subscribed. It joins each bill's currency to today's exchange rate, sums
 * the converted amounts per institution and sorts the totals largest first. The eight largest
 * become slices, and all the rest merge into one extra slice. A missing base currency or a failure
 * during conversion yields null, and the chart is then not redrawn.
 */
package kd.tmc.cim.formplugin.home;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class NoticeDepositAnalysisHistogramChartPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(NoticeDepositAnalysisHistogramChartPlugin.class);

    private static final String CHART_PROP = "piechartap";

    /**
     * The institution label is the bank category name when one exists and the org type number
     * equals the given code; otherwise it is the institution's own name.
     */
    private static final String NOTICE_DEPOSIT_PROPS = "case when finorginfo.bank_cate.name is not null " +
            "and finorginfo.finorgtype.number = 'FI-014' then finorginfo.bank_cate.name else finorginfo.name end as finorginfomain,surplusamount,currency";

    /**
     * gsurplusamount is the remaining amount in base currency, so 1000 at a rate of 7 gives 7000.
     */
    private static final String NOTICE_DEPOSIT_COLUMNS = "finorginfomain,surplusamount,currency,exchrate,surplusamount*exchrate as gsurplusamount";

    /**
     * Number of institutions that get their own slice; all later ones are summed into the extra
     * slice.
     */
    private static final int SIZE = 8;


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        refreshChart();
    }

    private void refreshChart() {
        Map<String, BigDecimal> map = selectData();
        if (map == null || map.isEmpty()) {
            return;
        }
        List<Map.Entry<String, BigDecimal>> list = new ArrayList<>(map.entrySet());
        // Collections.sort is stable, so institutions with equal totals keep the name order of the
        // TreeMap.
        Collections.sort(list, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1,
                               Map.Entry<String, BigDecimal> o2) {
                // 降序排序
                return o2.getValue().compareTo(o1.getValue());
            }
        });
        // Capacity is the eight slices plus the extra slice.
        List<ItemValue> sortList = new ArrayList<>(SIZE + 1);
        BigDecimal otherTotal = Constants.ZERO;
        // For example, with ten institutions, indexes 0 to 7 become slices and the totals at
        // indexes 8 and 9 are added into otherTotal.
        for (int rowIdx = 0; rowIdx < list.size(); rowIdx++) {
            Map.Entry<String, BigDecimal> entry = list.get(rowIdx);
            if (rowIdx < SIZE) {
                sortList.add(new ItemValue(entry.getKey(), entry.getValue()));
            } else {
                otherTotal = otherTotal.add(entry.getValue());
            }
        }
        // The extra slice is always appended, with value zero when there are eight institutions or
        // fewer.
        sortList.add(new ItemValue(ResManager.loadKDString("其它", "NoticeDepositAnalysisHistogramChartPlugin_1",
                "tmc-cim-formplugin"), otherTotal));
        PieChart chart = (PieChart) this.getControl(CHART_PROP);
        setStyle(chart);
        chart.clearData();
        setData(chart, sortList);

    }

    /**
     * Only layout, legend and tooltip are set here.
     */
    private void setStyle(final PieChart chart){
        chart.setMargin(Position.left, "30px");
        chart.setMargin(Position.right, "120px");
        chart.setMargin(Position.top, "30px");
        chart.setMargin(Position.bottom, "30px");
        chart.setShowLegend(true);
        // A scrolling vertical legend on the right keeps many institution names inside the 120px
        // right margin.
        chart.setLegendPropValue("type", "scroll");
        chart.setLegendPropValue("orient", "vertical");
        chart.setLegendPropValue("right", 10);
        chart.setLegendPropValue("top", 20);
        chart.setLegendPropValue("bottom", 20);
        chart.setLegendVertical(true);
        chart.setLegendAlign(XAlign.right, YAlign.top);
        chart.setShowTooltip(true);
    }

    private void setData(final PieChart chart, List<ItemValue> list) {
        final PieSeries pieSeries = createPieSeries(chart, ResManager.loadKDString("剩余金额", "NoticeDepositAnalysisHistogramChartPlugin_0",
                "tmc-cim-formplugin"));
        pieSeries.setData(list.toArray(new ItemValue[0]));
        chart.bindData(null);
    }

    private PieSeries createPieSeries(final PieChart chart,
                                      final String name) {
        final PieSeries pieSeries = chart.createSeries(name);
        pieSeries.setType(ChartType.pie);
        // Setting a fixed radius leaves the margins for the legend.
        pieSeries.setRadius("70%");
        pieSeries.setAnimationDuration(1500); // 动画时长
        Map<String, Object> itemStyle = new HashMap<>();
        itemStyle.put("shadowBlur", 10);
        itemStyle.put("shadowOffsetX", 0);
        itemStyle.put("shadowColor", "rgba(0, 0, 0, 0.5)");
        pieSeries.setPropValue("itemStyle", itemStyle);
        ArrayList<Object> list = new ArrayList<>();
        list.add("itemStyle");
        list.add("normal");
        list.add("color");
        pieSeries.addFuncPath(list);
        final Label label = new Label();
        label.setShow(false);
        pieSeries.setLabel(label);
        return pieSeries;
    }

    /**
     * Returns a map from institution label to base-currency total, or null when no base currency
     * is found or an exception is thrown.
     */
    private Map<String, BigDecimal> selectData() {
        long currentOrgId = TmcOrgDataHelper.getCurrentOrgId();
        DynamicObject baseCurrency = TmcBusinessBaseHelper.getBaseCurrency(currentOrgId);
        if (EmptyUtil.isEmpty(baseCurrency)) {
            return null;
        }
        long baseCurrencyId = baseCurrency.getLong("id");
        DataSet noticeDepositDs = selectNoticeDepositBillList();
        try {
            // 币种转换
            List<Long> currencyIdList = new ArrayList<>(10);
            // A copy is iterated so that noticeDepositDs can still be joined afterwards.
            noticeDepositDs.copy().iterator().forEachRemaining(v -> currencyIdList.add(v.getLong("currency")));
            DataSet exchangeRateDS = TmcBusinessBaseHelper.getExChangeDataSet(currencyIdList, baseCurrencyId,
                    currentOrgId, DateUtils.getCurrentDate(), true);
            // The rate is copied into a field named exchrate because NOTICE_DEPOSIT_COLUMNS
            // multiplies by that name.
            exchangeRateDS = exchangeRateDS.addField("rate", "exchrate");
            // A left join keeps deposits in a currency with no rate row; their converted amount
            // and any sum built from it are then charted as zero.
            DataSet resultDS = noticeDepositDs.leftJoin(exchangeRateDS.copy())
                    .on("currency", "tarcurrency")
                    .select(NOTICE_DEPOSIT_COLUMNS.split(",")).finish();
            // Converted amounts are summed per institution label, so deposits in different
            // currencies at one institution merge into one slice.
            resultDS = resultDS.copy().groupBy(new String[]{"finorginfomain"}).sum("gsurplusamount").finish();

            // 转化为数据
            Map<String, BigDecimal> map = new TreeMap<>();
            for (Row noticeDepositDatum : resultDS.copy()) {
                String finOrgInfoMain = noticeDepositDatum.getString("finorginfomain");
                BigDecimal surplusAmount = noticeDepositDatum.getBigDecimal("gsurplusamount");
                // An empty label becomes the empty-string key, and a null total becomes zero;
                // other totals are rounded half-up to six places.
                map.put(EmptyUtil.isEmpty(finOrgInfoMain) ? "" : finOrgInfoMain,
                        EmptyUtil.isEmpty(surplusAmount) ? BigDecimal.ZERO : surplusAmount.setScale(6, RoundingMode.HALF_UP));
            }
            return map;
        } catch (Exception e) {
            // The error is only logged, so the form opens without the chart being filled.
            logger.error("获取汇率转换异常:", e);
        }
        return null;
    }

    private DataSet selectNoticeDepositBillList() {
        QFilter qFilter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue());
        // Only deposits that are fully or partly subscribed count.
        qFilter.and(new QFilter("bizstatus", "in", Arrays.asList(FinServiceStatusEnum.subscribe_done.getValue(), FinServiceStatusEnum.subscribe_part.getValue())));
        // Restricts the bills to the notice investment type.
        qFilter.and(new QFilter("investvarieties.investtype", "=", InvestTypeEnum.notice.getValue()));
        String appId = this.getView().getFormShowParameter().getAppId();
        QFilter authMainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, "cim_noticedeposit");
        if (null != authMainOrgFilter) {
            qFilter.and(authMainOrgFilter);
        }
        // No sort order is requested; the order is fixed later by the TreeMap and the descending
        // sort.
        return QueryServiceHelper.queryDataSet("noticeDeposit", "cim_noticedeposit",
                NOTICE_DEPOSIT_PROPS, qFilter.toArray(), null);
    }



}
