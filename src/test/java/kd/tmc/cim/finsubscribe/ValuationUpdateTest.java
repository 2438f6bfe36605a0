/*
 * Tests the valuation update opened from the subscription list through valuateupdate. The
 * non-modal dialog is prefilled from the bill's newest valuation entry. For copies-redeemed bills
 * it keeps surplus copies, unit value (iopv) and market value consistent with each other, and on
 * OK it checks the values and writes an entry into the bill. bill() builds bills with 1000 bought
 * and 800 left at iopv 1 plus dated entries, and redeem() adds redemptions whose status decides
 * whether the dialog may open or confirm. The asserted future amounts match 800 × (newest iopv −
 * 1).
 */
package kd.tmc.cim.finsubscribe;

import static kd.tmc.cim.TestData.date;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tmc.cim.TestData;

class ValuationUpdateTest {
    private static final String ONGOING = "tip: 申购单存在状态非“已审核”的赎回单，请先处理赎回单。";
    private long cur;

    @BeforeEach
    void setUp() {
        TestData.reset(1L, 1L);
        // A currency with amount precision 2; the dialog rounds market value to it, so 1.100005 ×
        // 1000 = 1100.005 shows as 1100.01.
        cur = (Long) TestData.save("bd_currency", "amtprecision", 2).getPkValue();
    }

    // Subscription with buycopies 1000, surpluscopies 800, iopv 1 and valuation rows given as date, iopv pairs.
    private long bill(Object currency, String way, Object... rows) {
        DynamicObject b = TestData.save("cim_finsubscribe", "billstatus", "C", "currency", currency, "redeemway", way,
                "buycopies", 1000, "surpluscopies", 800, "iopv", 1);
        // rows holds date and iopv pairs, so the loop steps by two; every entry has 1000 copies
        // and a market value of iopv × 1000.
        for (int i = 0; i < rows.length; i += 2) {
            DynamicObject r = b.getDynamicObjectCollection("valuationentry").addNew();
            r.set("e_valuationdate", date((String) rows[i]));
            r.set("e_iopv", rows[i + 1]);
            r.set("e_surpcopies", 1000);
            r.set("e_valuation", new BigDecimal(rows[i + 1].toString()).multiply(BigDecimal.valueOf(1000)));
        }
        DataStore.save(b);
        return (Long) b.getPkValue();
    }

    private void redeem(long bill, String status, String day, int copies) {
        TestData.save("cim_redeem", "finbillno", bill, "billstatus", status, "redeemdate", date(day), "copies", copies);
    }

    private ListView list() {
        return (ListView) FormView.open(ShowFormHelper.createShowListForm("cim_finsubscribe", true));
    }

    private FormView form(ListView list, long id) {
        list.selectRows(id);
        list.invokeOperation("valuateupdate");
        List<FormView> shown = list.getShownForms();
        // Returns the newest shown form, or null when the operation refused and opened nothing.
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    private static BigDecimal dec(FormView f, String key) {
        return (BigDecimal) f.getModel().getValue(key);
    }

    private static void eq(String expected, Object actual) {
        // compareTo ignores scale, so "900" equals 900.00 here; checks that must also pin the
        // scale use assertEquals directly.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    @Test
    void openUpdateAndConfirmSavesTheEntry() {
        long id = bill(cur, "copies_redeem", "2024-01-01", 1, "2024-02-01", "1.05");
        ListView list = list();
        list.invokeOperation("valuateupdate");
        // Without a selected row the operation opens nothing.
        assertTrue(list.getShownForms().isEmpty());
        FormView f = form(list, id);
        Map<String, Object> p = f.getFormShowParameter().getCustomParams();
        assertEquals("cim_valuation_update", f.getFormId());
        assertEquals(ShowType.NonModal, f.getFormShowParameter().getOpenStyle().getShowType());
        assertEquals(id, p.get("ids"));
        assertEquals(cur, p.get("currency"));
        eq("1050", dec(f, "valuation"));
        // The values come from the newest entry (2024-02-01), so surplus copies read 1000 from
        // that entry rather than the bill's 800.
        eq("1000", dec(f, "surpluscopies"));
        eq("1.05", dec(f, "iopv"));
        assertEquals("copies_redeem", f.getModel().getValue("redeemway"));
        f.postValue("valuationdate", date("2024-03-01"));
        f.postValue("iopv", new BigDecimal("1.100005"));
        assertEquals(new BigDecimal("1100.01"), dec(f, "valuation"));
        f.clickControl("btnok");
        assertTrue(f.isClosed());
        assertEquals(List.of("success: 更新估值成功。"), list.getNotifications());
        DynamicObject b = TestData.load("cim_finsubscribe", id);
        assertEquals(3, b.getDynamicObjectCollection("valuationentry").size());
        DynamicObject last = b.getDynamicObjectCollection("valuationentry").get(2);
        assertEquals(List.of("1100.01", "1.100005"), List.of(last.getBigDecimal("e_valuation").toPlainString(),
                last.getBigDecimal("e_iopv").stripTrailingZeros().toPlainString()));
        // 800 × (1.100005 − 1) = 80.004.
        eq("80.004", b.getBigDecimal("futureamount"));
    }

    @Test
    void openRefusedWhileRedeemInProgress() {
        long id = bill(cur, "copies_redeem");
        // A submitted (B) redemption keeps the dialog from opening and leaves only the in-process
        // tip on the list.
        redeem(id, "B", "2024-01-10", 100);
        ListView list = list();
        assertNull(form(list, id));
        assertEquals(List.of(ONGOING), list.getNotifications());
    }

    @Test
    void formRecomputesForCopiesOnly() {
        long id = bill(cur, "copies_redeem", "2024-01-01", "1.00000000005");
        redeem(id, "C", "2024-01-10", 100);
        redeem(id, "C", "2024-02-10", 50);
        FormView f = form(list(), id);
        // On 2024-01-10 surplus copies are 1000 less the 100 redeemed that day; the 50 redeemed on
        // 02-10 fall after the date. Market value 900 × 1.00000000005 rounds to 900.00.
        f.postValue("valuationdate", date("2024-01-10"));
        eq("900", dec(f, "surpluscopies"));
        assertEquals(new BigDecimal("900.00"), dec(f, "valuation"));
        eq("1.00000000005", dec(f, "iopv"));
        f.postValue("valuation", new BigDecimal("1000"));
        // Typing a market value recomputes iopv as 1000 / 900, cut to 10 decimals.
        assertEquals(new BigDecimal("1.1111111111"), dec(f, "iopv"));
        f.postValue("iopv", new BigDecimal("2"));
        eq("1800", dec(f, "valuation"));
        // For an amount-redeemed bill, iopv, market value and surplus copies are not recomputed
        // from each other.
        FormView g = form(list(), bill(cur, "amount_redeem", "2024-01-01", "1.2"));
        g.postValue("valuationdate", date("2024-01-10"));
        g.postValue("valuation", new BigDecimal("5"));
        eq("1000", dec(g, "surpluscopies"));
        eq("1.2", dec(g, "iopv"));
        g.postValue("iopv", new BigDecimal("3"));
        eq("5", dec(g, "valuation"));
    }

    @Test
    void confirmChecksForCopies() {
        long id = bill(cur, "copies_redeem", "2024-01-01", 1);
        FormView f = form(list(), id);
        f.postValue("valuationdate", date("2024-02-01"));
        // Copies 900 against a market value of 1000 at iopv 1 fails the check that market value
        // equals copies times iopv.
        f.postValue("surpluscopies", new BigDecimal("900"));
        f.clickControl("btnok");
        // 1001 copies exceed the 1000 bought.
        f.postValue("surpluscopies", new BigDecimal("1001"));
        f.postValue("iopv", BigDecimal.ONE);
        f.clickControl("btnok");
        f.postValue("surpluscopies", new BigDecimal("1000"));
        // An iopv of 10000000001 pushes market value beyond the allowed range.
        f.postValue("iopv", new BigDecimal("10000000001"));
        f.clickControl("btnok");
        f.postValue("iopv", BigDecimal.ONE);
        // A saved (A) redemption stored while the dialog is open is caught again on OK.
        redeem(id, "A", "2024-01-20", 10);
        f.clickControl("btnok");
        assertEquals(List.of("tip: 市值应等于剩余份数乘以单位净值。", "tip: 剩余份数不能大于申购单的购买份数。",
                "tip: 市值超出了有效范围，请检查。", ONGOING), f.getNotifications());
        assertFalse(f.isClosed());
        // After the four refusals the dialog stays open and the bill still holds only its one
        // original entry.
        assertEquals(1, TestData.load("cim_finsubscribe", id).getDynamicObjectCollection("valuationentry").size());
        // valuation typed with 4 decimals: rounded to the default scale 2, kept at the currency's scale 4
        long cur4 = (Long) TestData.save("bd_currency", "amtprecision", 4).getPkValue();
        // Each case gives the currency to use and the market value expected after rounding; 0L
        // stands for a bill without a currency.
        for (Object[] c : new Object[][]{{0L, "3.00"}, {cur4, "3.0002"}}) {
            FormView g = form(list(), bill(c[0], "copies_redeem", "2024-01-01", 1));
            g.postValue("valuationdate", date("2024-02-01"));
            g.postValue("surpluscopies", new BigDecimal("3"));
            g.postValue("valuation", new BigDecimal("3.0002"));
            assertEquals(new BigDecimal((String) c[1]), dec(g, "valuation"));
            g.clickControl("btnok");
            assertTrue(g.isClosed());
        }
    }

    @Test
    void entryPlacementAndFutureAmount() {
        long id = bill(cur, "amount_redeem");
        // The first confirm puts the only entry at 03-01.
        confirm(id, "2024-03-01", "1.2");
        assertEquals("[2024-03-01 1.2 1]", entries(id));
        // Confirming on a date that already has an entry replaces it rather than adding a row.
        confirm(id, "2024-03-01", "1.3");
        assertEquals("[2024-03-01 1.3 1]", entries(id));
        confirm(id, "2024-01-01", "1.1");
        confirm(id, "2024-02-01", "1.5");
        // Earlier dates are inserted in date order and seq is renumbered 1 to n. The newest iopv
        // 1.3 gives 800 × 0.3 = 240.
        assertEquals("[2024-01-01 1.1 1, 2024-02-01 1.5 2, 2024-03-01 1.3 3]", entries(id));
        eq("240", TestData.load("cim_finsubscribe", id).getBigDecimal("futureamount"));
        confirm(id, "2024-04-01", "0.9");
        assertEquals("[2024-01-01 1.1 1, 2024-02-01 1.5 2, 2024-03-01 1.3 3, 2024-04-01 0.9 4]", entries(id));
        // 800 × (0.9 − 1) = −80; a value below the subscription iopv gives a negative future
        // amount.
        eq("-80", TestData.load("cim_finsubscribe", id).getBigDecimal("futureamount"));
    }

    // For an amount-redeemed bill: any valuation is taken as typed.
    private void confirm(long id, String day, String iopv) {
        FormView f = form(list(), id);
        f.postValue("valuationdate", date(day));
        f.postValue("iopv", new BigDecimal(iopv));
        f.postValue("valuation", BigDecimal.TEN);
        f.clickControl("btnok");
        assertTrue(f.isClosed());
    }

    private static String entries(long id) {
        // Each entry is printed as date, iopv without trailing zeros and seq.
        return TestData.load("cim_finsubscribe", id).getDynamicObjectCollection("valuationentry").stream()
                .map(r -> String.format("%tF %s %d", r.getDate("e_valuationdate"), r.getBigDecimal("e_iopv").stripTrailingZeros(),
                        r.getInt("seq"))).collect(Collectors.toList()).toString();
    }
}
