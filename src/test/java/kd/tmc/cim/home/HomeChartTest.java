/*
 * Checks two home-page charts by seeding rows through TestData and reading the chart controls of a
 * newly opened form. The first chart is a point-line chart of expected revenue rates from
 * financial subscriptions; the second is a pie chart of remaining notice-deposit amounts per
 * institution. setUp resets the store, makes org A current and authorises only org A, so rows for
 * org B show how the charts filter by organisation. A form reads its data when it opens, so each
 * test saves its rows first and then opens a fresh form.
 */
package kd.tmc.cim.home;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.mvc.form.FormView;
import kd.tmc.cim.TestData;

class HomeChartTest {
    /**
     * Seeded ids, refreshed before every test; orgB gets no base currency and is not among the
     * authorised orgs.
     */
    long orgA, orgB, cny, usd;

    @BeforeEach
    void setUp() {
        TestData.reset(0L);
        cny = TestData.save("bd_currency", "number", "CNY").getLong("id");
        usd = TestData.save("bd_currency", "number", "USD").getLong("id");
        // CNY is org A's base currency, which the notice chart converts amounts into, so the USD
        // rate saved later targets CNY.
        orgA = TestData.save("bos_org", "name", "A", "basecurrency", cny).getLong("id");
        orgB = TestData.save("bos_org", "name", "B").getLong("id");
        RequestContext.get().setOrgId(orgA);
        RequestContext.get().setAuthorizedOrgIds(Arrays.asList(orgA));
    }

    static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return (FormView) FormView.open(p);
    }

    /**
     * The rate is passed as a string to BigDecimal, so its exact digits reach the chart's
     * averaging.
     */
    void sub(String valuedate, String rate, String status, long org) {
        TestData.save("cim_finsubscribe", "org", org, "billstatus", status, "valuedate", TestData.date(valuedate),
                "planrevenue", new BigDecimal(rate));
    }

    @Test
    void revenueChartAveragesAuditedRatesPerValueDateInDateOrder() {
        // Before any subscription exists the chart is expected to stay unbound rather than hold an
        // empty series.
        PointLineChart empty = open("cim_finrevenuechart").getControl("pointlinechartap");
        assertFalse(empty.isBound());
        sub("2024-01-02", "3", "C", orgA);
        sub("2024-01-02", "3.246913", "C", orgA);
        sub("2023-12-31", "2", "C", orgA);
        // Only billstatus "C" rows of the current org count: this "B" row and the org B row below
        // leave no trace on the axis.
        sub("2023-12-31", "9", "B", orgA);
        sub("2023-12-30", "9", "C", orgB);
        PointLineChart chart = open("cim_finrevenuechart").getControl("pointlinechartap");
        assertTrue(chart.isBound());
        assertArrayEquals(new String[]{"2023-12-31", "2024-01-02"}, chart.getXAxis().getCategorys());
        LineSeries s = (LineSeries) chart.getSeries().get(0);
        assertEquals("预计收益率", s.getName());
        // Averaging per value date gives (3 + 3.246913) / 2 = 3.1234565, expected as 3.123457 with
        // six decimals, and 2 becomes 2.000000; the dates run in ascending order.
        assertArrayEquals(new Number[]{new BigDecimal("2.000000"), new BigDecimal("3.123457")}, s.getData());
    }

    /**
     * A null category leaves bank_cate null; every call saves a new category and type row, so two
     * branches get separate "ICBC" category rows with the same name.
     */
    long finorg(String name, String category, String type) {
        return TestData.save("bd_finorginfo", "name", name,
                "bank_cate", category == null ? null : TestData.save("bd_bankcategory", "name", category).getLong("id"),
                "finorgtype", TestData.save("bd_finorgtype", "number", type).getLong("id")).getLong("id");
    }

    void notice(long finorg, long currency, String amount, String bizstatus, String status, long org, long variety) {
        TestData.save("cim_noticedeposit", "finorginfo", finorg, "currency", currency, "surplusamount", new BigDecimal(amount),
                "bizstatus", bizstatus, "billstatus", status, "org", org, "investvarieties", variety);
    }

    /**
     * Yields "name=amount" with trailing zeros stripped, so 7500.00 prints as 7500; an unbound
     * chart gives an empty list.
     */
    static List<String> slices(FormView v) {
        PieChart chart = v.getControl("piechartap");
        if (!chart.isBound()) {
            return List.of();
        }
        return Arrays.stream(((PieSeries) chart.getSeries().get(0)).getData())
                .map(i -> i.getName() + "=" + ((BigDecimal) i.getValue()).stripTrailingZeros().toPlainString()).collect(Collectors.toList());
    }

    @Test
    void noticeChartSumsBaseCurrencyAmountsPerInstitutionTopEightAndOthers() {
        long notice = TestData.save("cim_investvarieties", "investtype", "notice").getLong("id");
        long fixed = TestData.save("cim_investvarieties", "investtype", "fixed").getLong("id");
        TestData.save("bd_exrate", "currency", usd, "tarcurrency", cny, "rate", 7, "effdate", TestData.date("2020-01-01"));
        // Both ICBC branches have type FI-014 and a bank category, and their slice is expected
        // under the category name: 1000 USD × 7 + 500 CNY = 7500.
        long icbc1 = finorg("ICBC branch 1", "ICBC", "FI-014"), icbc2 = finorg("ICBC branch 2", "ICBC", "FI-014");
        notice(icbc1, usd, "1000", "subscribe_done", "C", orgA, notice);
        notice(icbc2, cny, "500", "subscribe_part", "C", orgA, notice);
        long trust = finorg("Trust", "BOC", "FI-001"), eur = TestData.save("bd_currency", "number", "EUR").getLong("id");
        notice(trust, cny, "6000", "subscribe_done", "C", orgA, notice);
        // There is no EUR rate, and Trust is still expected at 6000, so this 50 EUR adds nothing
        // to its slice.
        notice(trust, eur, "50", "subscribe_done", "C", orgA, notice);
        long plain = finorg("Plain", null, "FI-014");
        // Each Plain row fails one condition: bizstatus subscribe_ing, billstatus B, org B, or the
        // fixed variety. As a result, Plain gets no slice.
        notice(plain, cny, "9", "subscribe_ing", "C", orgA, notice);
        notice(plain, cny, "9", "subscribe_done", "B", orgA, notice);
        notice(plain, cny, "9", "subscribe_done", "C", orgB, notice);
        notice(plain, cny, "9", "subscribe_done", "C", orgA, fixed);
        // I1 to I7 hold 10 to 70. Sorted descending, ICBC, Trust and I7 to I2 fill eight slices,
        // and I1's 10 lands in the "其它" slice.
        for (int i = 1; i <= 7; i++) {
            notice(finorg("I" + i, null, i == 7 ? "FI-014" : "FI-001"), cny, String.valueOf(i * 10), "subscribe_done", "C", orgA, notice);
        }
        FormView view = open("cim_noticedepositchart");
        assertEquals(List.of("ICBC=7500", "Trust=6000", "I7=70", "I6=60", "I5=50", "I4=40", "I3=30", "I2=20", "其它=10"), slices(view));
        assertEquals("剩余金额", ((PieChart) view.getControl("piechartap")).getSeries().get(0).getName());
        // With org B current, nothing matches, so the chart is expected unbound and slices returns
        // an empty list.
        RequestContext.get().setOrgId(orgB);
        assertEquals(List.of(), slices(open("cim_noticedepositchart")));
    }
}
