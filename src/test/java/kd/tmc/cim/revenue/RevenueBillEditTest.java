/*
 * Exercises the cim_revenue bill form against financial subscriptions. Choosing a subscription
 * fills the revenue period, day count, entry rows and amounts. An investment model's profit type
 * and head/tail rule change the end date and days. A copies bonus checks the copies typed against
 * the subscription's remaining copies. Saved bills, including one pushed from the subscription
 * list, must show on their lists. sub saves an audited org 1 subscription of 36500 at 10% on a
 * 365-day basis. newBill posts org, expire date and then the subscription, so the filling runs
 * with the expire date already set.
 */
package kd.tmc.cim.revenue;

import static kd.tmc.cim.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.field.DateEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

class RevenueBillEditTest {

    @BeforeEach
    void setUp() {
        reset(1L, 1L);
        save("bos_org", "id", 1L);
    }

    /**
     * The overrides are set after the first save, so the second DataStore.save stores them; the
     * returned value is the subscription's primary key.
     */
    static Object sub(Object... kv) {
        DynamicObject s = save("cim_finsubscribe", "billstatus", "C", "org", 1L, "bonusway", "amount_bonus", "amount", 36500,
                "planrevenue", 10, "basis", 365, "intdate", date("2024-01-01"), "valuedate", date("2023-12-25"),
                "expiredate", date("2024-12-31"), "surpluscopies", 100, "iopv", "1.20");
        for (int i = 0; i < kv.length; i += 2) {
            s.set((String) kv[i], kv[i + 1]);
        }
        kd.bos.orm.DataStore.save(s);
        return s.getPkValue();
    }

    static FormView newBill(Object sub, String expire) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cim_revenue");
        FormView f = (FormView) FormView.open(p);
        f.postValue("org", 1L);
        f.postValue("expiredate", date(expire));
        f.postValue("finbillno", sub);
        return f;
    }

    static BigDecimal dec(String s) {
        return new BigDecimal(s);
    }

    @Test
    void chooseSubscriptionAmountBonus() {
        // The expected period starts at intdate 2024-01-01 and ends the day before the 2024-03-01
        // expiry. That is 31 + 29 = 60 days, and 36500 × 10% × 60 / 365 = 600.
        FormView f = newBill(sub(), "2024-03-01");
        DynamicObject d = f.getModel().getDataEntity();
        assertEquals(date("2024-01-01"), d.getDate("revenuestartdate"));
        assertEquals(date("2024-02-29"), d.getDate("revenueenddate"));
        DateEdit ed = f.getControl("expiredate");
        // The expire-date picker is bounded by the subscription's value date and its expiry.
        assertEquals(List.of(date("2023-12-25"), date("2024-12-31")), List.of(ed.getMinDate(), ed.getMaxDate()));
        assertEquals(1, d.getDynamicObjectCollection("entrys").size());
        DynamicObject row = d.getDynamicObjectCollection("entrys").get(0);
        assertEquals(List.of(date("2024-01-01"), date("2024-03-01"), 60, 365), List.of(row.getDate("startdate"),
                row.getDate("enddate"), row.getInt("days"), row.getInt("convertdays")));
        assertEquals(0, dec("36500").compareTo(row.getBigDecimal("finamount")));
        assertEquals(0, dec("10").compareTo(row.getBigDecimal("eplanrevenue")));
        assertEquals(0, dec("600").compareTo(row.getBigDecimal("erevenueamount")));
        assertEquals(60, d.getInt("revenuedays"));
        assertEquals(0, dec("600").compareTo(d.getBigDecimal("revenueamount")));
        assertEquals(0, dec("600").compareTo(d.getBigDecimal("amount")));
        assertEquals(0, dec("10").compareTo(d.getBigDecimal("realrate")));
        f.postValue("amount", 300);
        // realrate follows the typed amount: 300 / (36500 × 60 / 365) × 100 = 5.
        assertEquals(0, dec("5").compareTo(d.getBigDecimal("realrate")));
        // after an end of interest and a clear date
        f = newBill(sub("endinstdate", date("2024-01-31"), "cleardate", date("2024-06-30")), "2024-03-01");
        ed = f.getControl("expiredate");
        assertEquals(date("2024-02-01"), f.getModel().getValue("revenuestartdate"));
        assertEquals(List.of(date("2024-01-31"), date("2024-06-30")), List.of(ed.getMinDate(), ed.getMaxDate()));
        assertEquals(29, f.getModel().getDataEntity().getInt("revenuedays"));
    }

    @Test  // a bill made in its form and saved shows on its list (datasource from the form's default)
    void newBillsShowOnTheirLists() {
        FormView f = newBill(sub(), "2024-03-01");
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cim_intbill_revenue");
        // The first bill is a filled cim_revenue and the second a blank cim_intbill_revenue; each
        // list must show only the bill just saved.
        for (FormView v : List.of(f, (FormView) FormView.open(p))) {
            v.invokeOperation("save");
            ListView l = (ListView) FormView.open(ShowFormHelper.createShowListForm(v.getFormId(), true));
            assertEquals(List.of(v.getModel().getDataEntity().getPkValue()), l.getRows().stream().map(DynamicObject::getPkValue).toList());
        }
    }

    @Test
    void headTailRules() {
        // Each case is profit type, head/tail rule, expected end date and expected days, all for a
        // 2024-03-01 expiry. Cash with headtail counts both ends, giving 61 days, and noheadnotail
        // gives 59. The fixed case matches the 60 days found with no model.
        Object[][] cases = {{"cash", "headtail", "2024-03-01", 61}, {"cash", "noheadnotail", "2024-02-29", 59},
                {"cash", "noheadtail", "2024-03-01", 60}, {"fixed", "headtail", "2024-02-29", 60}};
        for (Object[] c : cases) {
            // The model is linked to the subscription through productfactory.
            Object m = save("cim_investmodel", "profittype", c[0], "intheadtailrule", c[1]).getPkValue();
            DynamicObject d = newBill(sub("productfactory", m), "2024-03-01").getModel().getDataEntity();
            assertEquals(date((String) c[2]), d.getDate("revenueenddate"));
            assertEquals(c[3], d.getInt("revenuedays"));
        }
    }

    @Test
    void copiesBonus() {
        FormView f = newBill(sub("bonusway", "copies_bonus"), "2024-03-01");
        DynamicObject d = f.getModel().getDataEntity();
        // With a copies bonus, choosing the subscription creates no entry rows.
        assertTrue(d.getDynamicObjectCollection("entrys").isEmpty());
        f.postValue("copies", 120);
        assertEquals(List.of("tip: 分红份数不允许超过理财剩余份数，请重新输入。"), f.getNotifications());
        // 120 exceeds the 100 remaining copies, so a tip shows and copies go back to 0.
        assertEquals(0, d.getInt("copies"));
        f.postValue("iopv", "1.05");
        f.postValue("copies", 100);
        // 100 copies × (1.20 − 1.05) = 15.
        assertEquals(0, dec("15").compareTo(d.getBigDecimal("revenueamount")));
        // copies typed before a financial bill is chosen are kept
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cim_revenue");
        f = (FormView) FormView.open(p);
        f.postValue("bonusway", "copies_bonus");
        f.postValue("copies", 120);
        // With no financial bill chosen, there is no copy limit to check, so 120 stays.
        assertEquals(120, f.getModel().getDataEntity().getInt("copies"));
    }

    @Test
    void newBillFromSubscriptionSavedAndListed() {
        // The subscription's 2024-03-01 expiry becomes the pushed bill's expire date, giving the
        // same 60-day period as in chooseSubscriptionAmountBonus.
        Object s = sub("expiredate", date("2024-03-01"));
        ListView l = (ListView) FormView.open(ShowFormHelper.createShowListForm("cim_finsubscribe", true));
        l.selectRows(s);
        l.invokeOperation("pushrevenue");
        FormView f = l.getShownForms().get(0);
        DynamicObject d = f.getModel().getDataEntity();
        // The pushed bill is expected to open with datasource "revenue" and not yet marked as
        // changed.
        assertFalse(f.getModel().getDataChanged());
        assertEquals(List.of("cim_revenue", s, "revenue"), List.of(f.getFormId(), d.getDynamicObject("finbillno").getPkValue(), d.getString("datasource")));
        assertEquals(List.of(date("2024-01-01"), date("2024-02-29"), 60), List.of(d.getDate("revenuestartdate"),
                d.getDate("revenueenddate"), d.getInt("revenuedays")));
        assertEquals(0, dec("600").compareTo(d.getBigDecimal("amount")));
        f.postValue("amount", 500);
        f.invokeOperation("save");
        d = f.getModel().getDataEntity();
        assertFalse(f.getModel().getDataChanged());
        assertEquals(0, dec("500").compareTo(d.getBigDecimal("amount")));
        assertEquals(1, d.getDynamicObjectCollection("entrys").size());
        // The saved amount keeps the typed 500, while revenueamount stays at the computed 600.
        assertEquals(0, dec("600").compareTo(d.getBigDecimal("revenueamount")));
        ListView revenues = (ListView) FormView.open(ShowFormHelper.createShowListForm("cim_revenue", true));
        assertEquals(List.of(d.getPkValue()), revenues.getRows().stream().map(DynamicObject::getPkValue).toList());
    }
}
