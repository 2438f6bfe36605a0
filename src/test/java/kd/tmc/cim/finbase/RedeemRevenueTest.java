/*
 * Tests cover the redemption, revenue and subscription bills: the subscription lookup, the
 * redemption count, the receiving-account picker, list filters, pushing receipts, link queries and
 * write-off dialogs. setUp saves org 1 and an audited subscription, sub, with redeempattern 3, and
 * most cases redeem against it. bill opens a single bill in a given status. list opens a list with
 * rows already selected, and shown returns the newest form a view showed, or null.
 */
package kd.tmc.cim.finbase;

import static kd.tmc.cim.TestData.*;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;

class RedeemRevenueTest {
    Object sub;

    @BeforeEach
    void setUp() {
        reset(1L, 1L);
        save("bos_org", "id", 1L, "name", "O1");
        // sub is an audited (C) subscription of org 1, the only one the lookups below should
        // offer.
        sub = save("cim_finsubscribe", "billstatus", "C", "org", 1L, "currency", save("bd_currency").getPkValue(),
                "name", "Prod", "redeempattern", 3, "productno", "P1").getPkValue();
    }

    static FormView bill(String form, Object pk, OperationStatus st) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(form);
        p.setPkId(pk);
        p.setStatus(st);
        return (FormView) FormView.open(p);
    }

    static ListView list(String form, Object... selected) {
        ListView l = (ListView) FormView.open(ShowFormHelper.createShowListForm(form, true));
        // With no selected arguments, no row is selected, which the failing-operation cases rely
        // on.
        l.selectRows(selected);
        return l;
    }

    static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static Object redeem(Object... kv) {
        return save("cim_redeem", kv).getPkValue();
    }

    static FormView shown(FormView v) {
        List<FormView> s = v.getShownForms();
        // Returns null instead of throwing when nothing was shown, so tests can assert that no
        // form opened.
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    @Test
    void chooseSubscription() {
        FormView f = bill("cim_redeem", null, OperationStatus.ADDNEW);
        // Without an org the subscription lookup does not open.
        assertNull(f.openLookup("finbillno"));
        assertTrue(f.getControl("org").isMustInput());
        save("cim_finsubscribe", "billstatus", "A", "org", 1L);
        save("cim_finsubscribe", "billstatus", "C", "org", save("bos_org").getPkValue());
        f.postValue("org", 1L);
        ListView l = f.openLookup("finbillno");
        // Only sub is listed: the other two are unaudited or belong to another org.
        assertEquals(List.of(sub), ids(l.getRows()));
        RequestContext.get().setAuthorizedOrgIds(List.of(2L));
        // Once org 1 is no longer authorized, a fresh lookup is empty, but the list opened earlier
        // can still return sub.
        assertEquals(List.of(), ids(f.openLookup("finbillno").getRows()));
        l.selectRows(sub);
        l.returnSelection();
        DynamicObject d = f.getModel().getDataEntity();
        // Picking copies the product name and redeem pattern; count 1 because sub has no earlier
        // redemptions.
        assertEquals(List.of("Prod", 3, 1), List.of(d.getString("productname"), d.getInt("redeempattern"), d.getInt("count")));
    }

    @Test
    void checkRedeemAndCount() {
        // Each case is redeem billstatus, tradechannel, bebankstatus and whether the subscription
        // may still be chosen for a revenue bill.
        Object[][] cases = {{"A", "", "", false}, {"C", "ONLINE", "BP", false}, {"C", "ONLINE", "TS", true}, {"C", "", "BP", true}};
        for (Object[] c : cases) {
            Object r = redeem("finbillno", sub, "billstatus", c[0], "tradechannel", c[1], "bebankstatus", c[2], "count", 2,
                    "createtime", date("2024-01-01"));
            FormView f = bill("cim_revenue", null, OperationStatus.ADDNEW);
            f.postValue("org", 1L);
            f.postValue("finbillno", sub);
            boolean ok = (boolean) c[3];
            assertEquals(ok, f.getModel().getValue("finbillno") != null);
            assertEquals(ok ? List.of() : List.of("tip: 该申购单下存在流程中的赎回单记录未处理，不允许进行赎回收益操作。"), f.getNotifications());
            // When allowed, count is 3, one more than the existing redemption's count of 2; when
            // blocked, finbillno is cleared with a tip and count stays 0.
            assertEquals(ok ? 3 : 0, f.getModel().getDataEntity().getInt("count"));
            // Deleting each redemption keeps the cases from affecting one another.
            DataStore.delete("cim_redeem", r);
        }
        // editing: the bill itself is left out of the count
        redeem("finbillno", sub, "billstatus", "C", "count", 1, "createtime", date("2024-01-01"));
        Object self = redeem("finbillno", sub, "billstatus", "C", "org", 1L, "count", 5, "createtime", date("2024-02-01"));
        FormView f = bill("cim_redeem", self, OperationStatus.EDIT);
        f.postValue("finbillno", sub);
        // Editing self (count 5) only sees the other redemption with count 1, so count becomes 1 +
        // 1 = 2.
        assertEquals(2, f.getModel().getDataEntity().getInt("count"));
    }

    @Test
    void receivingAccount() {
        FormView f = bill("cim_redeem", null, OperationStatus.ADDNEW);
        f.clickControl("recaccount");
        // Without an org the account picker gives a tip instead of opening.
        assertEquals(List.of("tip: 请先选择组织。"), f.getNotifications());
        Object a = save("bd_accountbanks", "number", "6201", "company", 1L, "acctstatus", "NORMAL", "issetbankinterface", "1").getPkValue();
        Object b = save("bd_accountbanks", "company", 1L, "acctstatus", "NORMAL", "issetbankinterface", "0").getPkValue();
        save("bd_accountbanks", "company", 1L, "acctstatus", "CLOSE", "issetbankinterface", "1");
        save("bd_accountbanks", "company", save("bos_org").getPkValue(), "acctstatus", "NORMAL");
        f.postValue("org", 1L);
        f.clickControl("recaccount");
        // Normal accounts of org 1 are listed with or without a bank interface; closed accounts
        // and other orgs' accounts are not.
        assertEquals(List.of(a, b), ids(((ListView) shown(f)).getRows()));
        f.postValue("tradechannel", "ONLINE");
        f.clickControl("recaccount");
        ListView l = (ListView) shown(f);
        // For the online channel only accounts with a bank interface (a) remain.
        assertEquals(List.of(a), ids(l.getRows()));
        l.selectRows(a);
        l.returnSelection();
        assertEquals("6201", f.getModel().getValue("recaccount"));
        // Picking fills the number into recaccount and the account id into recaccountf7.
        assertEquals(a, f.getModel().getDataEntity().getLong("recaccountf7"));
        f.postValue("recaccount", "9999");
        // Typing a different number clears the linked account id.
        assertNull(f.getModel().getValue("recaccountf7"));
    }

    @Test
    void lists() {
        Object r = redeem("redeempattern", 3);
        ListView l = list("cim_redeem");
        // redeempattern 3 is shown as the text "T + 3".
        assertEquals("T + 3", l.getRows().get(0).getString("redeempatternstr"));
        List<String> common = l.getCommonFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
        assertEquals(List.of("org.name", "billno", "expiredate"), common);
        assertEquals(List.of(), l.getCommonFilterColumns().get(0).getDefaultValues());
        assertEquals(List.of("billno"), l.getFastFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        Object r1 = save("cim_revenue", "datasource", "revenue").getPkValue();
        Object r2 = save("cim_revenue", "datasource", "interestrev", "billstatus", "B").getPkValue();
        Object r3 = save("cim_revenue", "datasource", "interestrev", "billstatus", "B").getPkValue();
        for (Object[] b : new Object[][]{{"C", r2}, {"B", r3}}) {
            DynamicObject batch = save("cim_intbill_batch", "billstatus", b[0]);
            batch.getDynamicObjectCollection("entry").addNew().set("intbillid", b[1]);
            DataStore.save(batch);
        }
        // The revenue list only shows bills with datasource revenue.
        assertEquals(List.of(r1), ids(list("cim_revenue").getRows()));
        // The interest-bill revenue list keeps r2, whose batch is audited (C), and leaves out r3,
        // whose batch is B.
        assertEquals(List.of(r2), ids(list("cim_intbill_revenue").getRows()));
        // refresh after red write-off and its reversal
        Object r4 = redeem();
        l.selectRows(r);
        l.invokeOperation("redwriteoff");
        // After redwriteoff the list is refreshed, so r4, saved after the list opened, now
        // appears.
        assertEquals(List.of(r, r4), ids(l.getRows()));
        l.selectRows();
        assertFalse(l.invokeOperation("unredwriteoff").isSuccess());
    }

    @Test
    void pushRevenueAndLink() {
        ListView l = list("cim_redeem");
        // pushrec needs a selected row; an online redemption in bebankstatus BP is refused with a
        // tip.
        assertFalse(l.invokeOperation("pushrec").isSuccess());
        l.selectRows(redeem("tradechannel", "ONLINE", "bebankstatus", "BP"));
        assertFalse(l.invokeOperation("pushrec").isSuccess());
        assertTrue(l.getNotifications().get(0).startsWith("tip: "));
        Object red = redeem();
        Object rev = save("cim_revenue", "redeemid", red, "amount", 600, "datasource", "revenue").getPkValue();
        for (String ch : new String[]{"ONLINE", ""}) {
            Object pk = redeem("tradechannel", ch, "bebankstatus", "TS", "finbillno", sub, "org", 1L);
            l.selectRows(pk);
            assertTrue(l.invokeOperation("pushrec").isSuccess());
            // Both an online TS redemption and one with a blank channel push a rec_bill that keeps
            // the source id and org 1.
            assertEquals(List.of("rec_bill", pk, 1L), List.of(shown(l).getFormId(), shown(l).getModel().getValue("sourcebillid"),
                    shown(l).getModel().getDataEntity().getLong("org")));
        }
        ListView rl = list("cim_revenue", rev);
        assertTrue(rl.invokeOperation("pushrec").isSuccess());
        assertEquals(rev, shown(rl).getModel().getValue("sourcebillid"));
        // Pushing from revenue carries the amount, compared by value so that the scale of 600 does
        // not matter.
        assertEquals(0, new BigDecimal("600").compareTo(shown(rl).getModel().getDataEntity().getBigDecimal("amount")));
        Object[][] cases = {{"cim_redeem", red, "cim_revenue", rev}, {"cim_revenue", rev, "cim_redeem", red}};
        for (Object[] c : cases) {
            ListView v = list((String) c[0]);
            assertFalse(v.invokeOperation("linkquery").isSuccess());
            v.selectRows(c[1]);
            v.invokeOperation("linkquery");
            FormView f = shown(v);
            // Link query works in both directions and opens the linked bill read-only; with
            // nothing selected it fails.
            assertEquals(List.of(c[2], c[3], OperationStatus.VIEW), List.of(f.getFormId(), f.getModel().getDataEntity().getPkValue(),
                    f.getFormShowParameter().getStatus()));
        }
        for (Object[] c : new Object[][]{{"cim_redeem", redeem()}, {"cim_revenue", save("cim_revenue").getPkValue()}}) {
            ListView v = list((String) c[0], c[1]);
            v.invokeOperation("linkquery");
            // Bills with no linked record give a tip and open no form.
            assertEquals(List.of("tip: 数据已不存在，请检查！"), v.getNotifications());
            assertNull(shown(v));
        }
    }

    @Test
    void writeOff() {
        Object[][] cases = {{"cim_redeem", redeem(), "rec", "recaccountf7", "expiredate"},
                {"cim_revenue", save("cim_revenue").getPkValue(), "rec", "recaccountf7", "expiredate"},
                {"cim_finsubscribe", sub, "pay", "settleaccount", "purchasedate"}};
        for (Object[] c : cases) {
            ListView l = list((String) c[0], c[1]);
            l.invokeOperation("bankwriteoff");
            l.invokeOperation("trackwriteoff");
            Map<String, Object> w = l.getShownForms().get(0).getFormShowParameter().getCustomParams();
            Map<String, Object> t = l.getShownForms().get(1).getFormShowParameter().getCustomParams();
            assertEquals("cim_writeoff_workbench", l.getShownForms().get(0).getFormId());
            assertEquals("cim_writeoff_track", l.getShownForms().get(1).getFormId());
            // Redemption and revenue use direction rec with recaccountf7 and expiredate; the
            // subscription uses pay with settleaccount and purchasedate.
            assertEquals(List.of(c[0], List.of(c[1]), c[2], c[3], "currency", "org", c[4]), List.of(w.get("billformid"),
                    w.get("billids"), w.get("direction"), w.get("accountfield"), w.get("currencyfield"), w.get("orgfield"), w.get("datefield")));
            assertEquals(List.of(c[0], List.of(c[1]), c[2]), List.of(t.get("billformid"), t.get("billids"), t.get("direction")));
        }
        ListView l = list("cim_intbill_revenue", save("cim_revenue").getPkValue());
        l.invokeOperation("bankwriteoff");
        // From the interest-bill revenue list, bankwriteoff opens no form.
        assertNull(shown(l));
    }
}
