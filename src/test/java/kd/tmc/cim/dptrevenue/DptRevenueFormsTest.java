/*
 * Tests drive the deposit revenue-plan form, the pre-interest dialog and the revenue-merge dialog
 * through in-memory views, checking which deposits each picker lists and how many days of interest
 * the dialogs return. init saves shared currencies, orgs and a settlement centre before each test.
 * dep builds deposits whose defaults accrue 10 a day, so days can turn a returned amount back into
 * a day count. plan, preInt, child, picker and next open forms and drive the finbillno picker and
 * the next operation. batch saves unfinished batch bills that must block next.
 */
package kd.tmc.cim.dptrevenue;

import static kd.tmc.cim.TestData.date;
import static kd.tmc.cim.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tmc.cim.TestData;

class DptRevenueFormsTest {
    /**
     * Primary keys set by init before each test: org has base currency cur, org2 has cur2, and
     * centre is a financial-org record whose type row has type "1".
     */
    long org, org2, cur, cur2, centre;

    @BeforeEach
    void init() {
        TestData.reset(0L);
        cur = id(save("bd_currency", "number", "CNY"));
        cur2 = id(save("bd_currency", "number", "USD"));
        org = id(save("bos_org", "name", "A", "basecurrency", cur));
        org2 = id(save("bos_org", "name", "B", "basecurrency", cur2));
        centre = id(save("bd_finorginfo", "finorgtype", id(save("bd_finorgtype", "type", "1"))));
        // Only org is authorized, so anything tied to org2 can be kept out of lookups and pickers
        // even though it is saved.
        RequestContext.get().setAuthorizedOrgIds(List.of(org));
    }

    /**
     * Assumes every saved record has a Long primary key; any other key type fails the cast.
     */
    static long id(DynamicObject o) { return (Long) o.getPkValue(); }

    // 36500 at 10% on 365 days: 10 a day
    DynamicObject dep(String no, Object... kv) {
        // Defaults give an audited, subscribed CNY deposit of org with 01-01 to 12-31 dates; tests
        // pass a key already present here, such as billstatus or interestrate, to vary one field.
        List<Object> a = new ArrayList<>(List.of("billno", no, "billstatus", "C", "org", org, "currency", cur,
                "amount", 36500, "interestrate", 10, "basis", 365, "intdate", date("2024-01-01"),
                "expiredate", date("2024-12-31"), "bizstatus", "subscribe_done"));
        // Caller pairs go after the defaults, so each test changes only the fields it names.
        a.addAll(Arrays.asList(kv));
        return save("cim_deposit", a.toArray());
    }

    /**
     * A null pk opens an empty plan form in ADDNEW status; otherwise the form loads that deposit
     * in EDIT status.
     */
    FormView plan(Object pk) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId("cim_dptrevenue_plan");
        p.setPkId(pk);
        p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return (FormView) FormView.open(p);
    }

    // the pre-interest dialog, shown by a new cim_depositprebatch bill
    FormView preInt(Map<String, Object> init) {
        // The navigate dialog is shown from a new cim_depositprebatch bill, so it has that parent
        // while it runs.
        BillShowParameter b = new BillShowParameter();
        b.setFormId("cim_depositprebatch");
        return child((FormView) FormView.open(b), "cim_depositprebatch_navigate", init);
    }

    /**
     * Passes init as the initParams custom parameter and returns the newest shown form, which
     * assumes showForm appends to the parent's shown forms.
     */
    static FormView child(FormView parent, String formId, Object init) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("initParams", init);
        parent.showForm(p);
        return last(parent);
    }

    /**
     * Throws IndexOutOfBoundsException when nothing has been shown yet.
     */
    static FormView last(FormView v) { return v.getShownForms().get(v.getShownForms().size() - 1); }

    static ListView picker(FormView v) {
        // The cast only holds if this click opened a list or a list is already the newest shown
        // form.
        v.clickControl("finbillno");
        return (ListView) last(v);
    }

    /**
     * Keeps list order, so assertions on the result also check the order in which rows are listed.
     */
    static List<String> nos(ListView l) { return l.getRows().stream().map(r -> r.getString("billno")).toList(); }

    /**
     * Posts the end date before opening the picker, because the picker gives a tip instead of a
     * list while endintdate is empty.
     */
    static FormView next(FormView v, String end, Object... pks) {
        v.postValue("endintdate", date(end));
        ListView l = picker(v);
        l.selectRows(pks);
        // Returning the selection is what fills finbillno; next then validates and, on success,
        // closes v and sets its returned data.
        l.returnSelection();
        v.invokeOperation("next");
        return v;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> ret(FormView v) { return (Map<String, Object>) v.getReturnedData(); }

    // days of interest of the bill in the returned result (10 a day), -1 when absent
    static int days(FormView v, DynamicObject d) {
        // calcIntResult is a JSON string keyed by deposit pk, so keys are compared as strings;
        // e.g. an amount of 600 gives 600 / 10 = 60 days with integer division.
        for (Map.Entry<?, ?> e : ((Map<?, ?>) JSON.parseObject((String) ret(v).get("calcIntResult"))).entrySet())
            if (e.getKey().toString().equals(d.getPkValue().toString())) return JSON.parseObject(e.getValue().toString()).getIntValue("amount") / 10;
        return -1;
    }

    static List<Object> ids(FormView v, String key) {
        // Multi-select fields hold rows whose fbasedataid points at the chosen record; this
        // returns those records' pks in row order.
        return ((DynamicObjectCollection) v.getModel().getValue(key)).stream().map(r -> r.getDynamicObject("fbasedataid").getPkValue()).toList();
    }

    void batch(String entity, String no, String status, String numField, DynamicObject d, String opType) {
        // The head is saved first so the entry row can be added to the saved object, and the
        // second save persists that row.
        DynamicObject b = save(entity, "billno", no, "billstatus", status, "operatetype", opType);
        DynamicObject r = b.getDynamicObjectCollection("entry").addNew();
        // Links the row to the deposit both by pk and by bill number, under the field name the
        // batch type uses (loannum or loanbillno).
        r.set("loanbillid", d.getPkValue());
        r.set(numField, d.getString("billno"));
        DataStore.save(b);
    }

    ListView planList() { return (ListView) FormView.open(ShowFormHelper.createShowListForm("cim_dptrevenue_plan", true)); }

    DynamicObject planDeposit() {
        // Gives D1 two plan rows: the 06-30 row is executed (revenuestate "1") and the 09-30 row
        // is still open.
        DynamicObject d = dep("D1");
        DynamicObjectCollection e = d.getDynamicObjectCollection("revenue_entry");
        e.addNew().set("revenuedate", date("2024-06-30"));
        e.get(0).set("revenuestate", "1");
        e.addNew().set("revenuedate", date("2024-09-30"));
        DataStore.save(d);
        return d;
    }

    @Test // pick the deposit on the plan form
    void planPicksDeposit() {
        // the deposit list shows settlement-centre deposits only with the related-app setting on
        save("cim_appparam", "name", "relatesettlecenter", "value", "true");
        long d1 = id(dep("D1"));
        dep("END", "bizstatus", "subscribe_end");
        dep("SAVED", "billstatus", "A");
        dep("SCA", "finorginfo", centre);
        dep("SCB", "finorginfo", centre, "billstatus", "B");
        dep("ORG2", "org", org2);
        // Only D1, SAVED and SCA are expected: END has another bizstatus, SCB is an unaudited
        // centre deposit, and ORG2 belongs to the unauthorized org.
        FormView v = plan(null);
        v.clickControl("depositbill");
        ListView l = (ListView) last(v);
        // only settlement-centre deposits must be audited
        assertEquals(List.of("D1", "SAVED", "SCA"), nos(l));
        l.selectRows(d1);
        l.returnSelection();
        // Picking a deposit loads that deposit as the form's own data entity, so the plan is
        // edited on cim_deposit and the form starts unchanged.
        assertEquals(d1, v.getModel().getDataEntity().getPkValue());
        assertEquals("D1", v.getModel().getValue("depositbill"));
        assertFalse(v.getModel().getDataChanged());
    }

    @Test // calinstplan: no deposit, confirm Yes / No
    void planCalculates() {
        FormView n = plan(null);
        n.invokeOperation("calinstplan");
        n.invokeOperation("instplansave");
        // Both operations check for a deposit first and report the same error when there is none.
        assertEquals(List.of("error: 请先选择一个存款编号。", "error: 请先选择一个存款编号。"), n.getNotifications());
        Object pk = planDeposit().getPkValue();
        for (boolean yes : new boolean[]{true, false}) {
            FormView v = plan(pk);
            assertEquals("D1", v.getModel().getValue("depositbill"));
            assertFalse(v.isEnabled("revenuedate", 0));
            v.invokeOperation("calinstplan");
            assertTrue(v.getConfirmMessage().startsWith("将清空现有的收益计划信息"));
            // Yes clears and recalculates at once. No keeps the manual rows and sets handinstplan,
            // so the second calinstplan recalculates without asking again.
            v.answerConfirm(yes);
            if (!yes) {
                assertEquals(true, v.getModel().getValue("handinstplan"));
                assertEquals(date("2024-09-30"), v.getModel().getValue("revenuedate", 1));
                v.invokeOperation("calinstplan");
                assertNull(v.getConfirmMessage());
            }
            DynamicObjectCollection rows = v.getModel().getEntryEntity("revenue_entry");
            assertEquals(2, rows.size());
            assertEquals("1", rows.get(0).getString("revenuestate"));
            assertEquals(date("2024-12-31"), rows.get(1).getDate("revenuedate"));
            // 1840 is 184 days at 10 a day: 31+31+30+31+30+31 days from 06-30 to 12-31.
            assertEquals(1840, rows.get(1).getInt("revenuecalamount")); // 06-30 up to 12-31
            assertFalse(v.isEnabled("revenuedate", 0));
            assertTrue(v.isEnabled("revenuedate", 1));
            assertFalse(v.getModel().getDataChanged());
        }
        // the executed row moves up when the plan is recalculated: the row below it is open again
        DynamicObject d = dep("D2");
        DynamicObjectCollection e = d.getDynamicObjectCollection("revenue_entry");
        e.addNew().set("revenuedate", date("2024-06-30"));
        e.addNew().set("revenuedate", date("2024-09-30"));
        e.get(1).set("revenuestate", "1");
        DataStore.save(d);
        FormView v = plan(d.getPkValue());
        v.invokeOperation("calinstplan");
        v.answerConfirm(true);
        assertEquals("1", v.getModel().getEntryEntity("revenue_entry").get(0).getString("revenuestate"));
        assertFalse(v.isEnabled("revenuedate", 0));
        assertTrue(v.isEnabled("revenuedate", 1));
    }

    @Test // instplansave and deleting rows
    void planSaves() {
        Object pk = planDeposit().getPkValue();
        FormView v = plan(pk);
        // Row 0 is executed, so deleting it only gives a tip and the row stays; row 1 is then
        // deleted and the form becomes dirty.
        v.deleteEntryRows("revenue_entry", 0);
        assertEquals(List.of("tip: 收益状态为“已执行”的数据，不允许删除。"), v.getNotifications());
        v.deleteEntryRows("revenue_entry", 1);
        assertTrue(v.getModel().getDataChanged());
        assertTrue(v.invokeOperation("instplansave").isSuccess());
        // instplansave writes the remaining row back to the stored deposit and resets the changed
        // flag.
        assertEquals(1, TestData.load("cim_deposit", pk).getDynamicObjectCollection("revenue_entry").size());
        assertEquals(1, v.getModel().getEntryEntity("revenue_entry").size());
        assertFalse(v.getModel().getDataChanged());
    }

    @Test // pre-interest dialog: companies, lookup, picker, next
    void preInterestReturnsResult() {
        // Only D1 and D2 must reach the picker; each other deposit changes a single field from the
        // defaults, or has TF instead of TS for online banking.
        DynamicObject d1 = dep("D1"), d2 = dep("D2", "tradechannel", "ONLINE", "bebankstatus", "TS");
        dep("TF", "tradechannel", "ONLINE", "bebankstatus", "TF");
        dep("END", "bizstatus", "subscribe_end");
        dep("RESUB", "isresubmit", true);
        dep("PRE", "endpreinstdate", date("2024-02-29"));
        dep("LATE", "intdate", date("2024-03-01"));
        dep("ORG2", "org", org2);
        dep("USD", "currency", cur2);
        FormView v = preInt(null);
        // The company lookup lists authorized orgs only, so org2 is missing.
        assertEquals(List.of(org), v.openLookup("company").getRows().stream().map(DynamicObject::getPkValue).toList());
        v.postValue("company", new Object[]{org});
        // Choosing a company fills currency with that org's base currency.
        assertEquals(List.of(cur), ids(v, "currency"));
        picker(v);
        // The count stays at one, so clicking finbillno without an end date opened no further form
        // and gave a tip instead.
        assertEquals(1, v.getShownForms().size()); // no picker without an end date, a tip instead
        assertTrue(v.getNotifications().get(0).startsWith("tip: "));
        next(v, "2024-03-01", d1.getPkValue(), d2.getPkValue());
        assertEquals(List.of("D1", "D2"), nos((ListView) last(v)));
        assertEquals("D1;D2", v.getModel().getValue("finbillno"));
        assertTrue(v.isClosed());
        // 60 days is 01-01 up to 03-01 in 2024 (31 + 29), amount 600.
        assertEquals(60, days(v, d1));
        assertEquals(60, days(v, d2));
        assertEquals("2024-03-01", ret(v).get("endintdate"));
        assertEquals("PREINT", ret(v).get("operatetype"));
        assertEquals("cim_depositprebatch", ret(v).get("formid"));
        // Changing company replaces currency with org2's USD and clears the chosen deposits.
        v.postValue("company", new Object[]{org2});
        assertEquals(List.of(cur2), ids(v, "currency"));
        assertEquals("", v.getModel().getValue("finbillno"));
    }

    @Test // each preset of initParams
    void preInterestPresets() {
        // The preset endintdate is 02-01, but revenuedate 03-01 is what ends up in endintdate;
        // orgs and currencys are JSON array strings of ids.
        FormView v = preInt(Map.of("settlecenterdpt", "true", "settlecenter", centre, "endintdate", "2024-02-01",
                "revenuedate", "2024-03-01", "orgs", "[" + org2 + "]", "currencys", "[\"" + cur + "\"]"));
        assertEquals(true, v.getModel().getValue("settlecenterdpt"));
        assertEquals(centre, ((DynamicObject) v.getModel().getValue("settlecenter")).getPkValue());
        assertEquals(date("2024-03-01"), v.getModel().getValue("endintdate"));
        assertEquals(List.of(org2), ids(v, "company"));
        assertEquals(List.of(cur), ids(v, "currency"));
        // With settlecenterdpt true, the preset centre is kept and the three preset fields are
        // locked.
        for (String k : List.of("settlecenterdpt", "settlecenter", "endintdate")) assertFalse(v.isEnabled(k), k);
        // With settlecenterdpt false, the preset centre is dropped; only the flag is locked, and
        // centre and end date stay editable.
        FormView w = preInt(Map.of("settlecenterdpt", false, "settlecenter", centre));
        assertNull(w.getModel().getValue("settlecenter"));
        assertFalse(w.isEnabled("settlecenterdpt"));
        assertTrue(w.isEnabled("settlecenter") && w.isEnabled("endintdate"));
    }

    @Test // next: required inputs, nothing to accrue, a deposit in an unaudited pre-interest batch
    void preInterestChecks() {
        FormView v = preInt(null);
        // Next with no inputs stops with a tip; notifications accumulate, so later checks read
        // indexes 1 and 2.
        v.invokeOperation("next");
        assertTrue(v.getNotifications().get(0).startsWith("tip: "));
        DynamicObject zero = dep("Z", "interestrate", 0), d1 = dep("D1");
        // A zero-rate deposit accrues nothing, so next reports that there is no data to accrue.
        next(v, "2024-03-01", zero.getPkValue());
        assertEquals("error: 没有可预提的数据。", v.getNotifications().get(1));
        // Only PB1 blocks D1: PB2 is audited (C) and PB3 has a different operatetype.
        batch("cim_depositprebatch", "PB1", "B", "loannum", d1, "PREINT");
        batch("cim_depositprebatch", "PB2", "C", "loannum", d1, "PREINT");
        batch("cim_depositprebatch", "PB3", "A", "loannum", d1, "OTHER");
        next(v, "2024-03-01", d1.getPkValue());
        assertEquals("error: 存款单D1在批量预提处理单PB1中存在正在处理的预提操作，请先完成后再操作。", v.getNotifications().get(2));
        // After a blocked next the dialog stays open and returns no data.
        assertFalse(v.isClosed());
        assertNull(v.getReturnedData());
    }

    @Test // start date and head/tail rule per bill, with and without auto write-red
    void preInterestStartDates() {
        DynamicObject ht = dep("HT", "intheadtailrule", "headtail", "expiredate", date("2024-01-31")),
                nh = dep("NH", "intheadtailrule", "noheadnotail"),
                pre = dep("PRE", "endpreinstdate", date("2024-01-31"), "lastrevenuedate", date("2024-01-09")),
                nr = dep("NR", "bizstatus", "subscribe_norevenue", "lastredeemdate", date("2024-02-01")),
                zero = dep("Z", "interestrate", 0),
                tr = dep("TR", "accepttransfer", true, "transferdate", date("2024-02-10"));
        FormView v = next(preInt(null), "2024-03-01", ht.getPkValue(), nh.getPkValue(), pre.getPkValue(),
                nr.getPkValue(), zero.getPkValue(), tr.getPkValue());
        // HT 31 = 01-01..01-31 counting both ends, capped at expiry; NH 59 = 60 minus one; PRE 29
        // starts on 02-01, the day after endpreinstdate; NR and TR keep the full 60; Z is absent.
        assertEquals(List.of(31, 59, 29, 60, -1, 60), List.of(days(v, ht), days(v, nh), days(v, pre), days(v, nr), days(v, zero), days(v, tr)));
        save("cim_appparam", "name", "preintautowritered", "value", "true");
        // With auto write-red on, PRE gives 51, counted from 01-10, the day after lastrevenuedate;
        // TR gives 20, counted from transferdate 02-10 through 02-29.
        v = next(preInt(null), "2024-03-01", pre.getPkValue(), tr.getPkValue());
        assertEquals(List.of(51, 20), List.of(days(v, pre), days(v, tr)));
    }

    @Test // revenue-merge dialog from the deposit list (pushintorevenue with loanbill)
    void mergeFromDepositList() {
        DynamicObject d = dep("D1", "lastrevenuedate", date("2024-01-31"));
        ListView list = planList();
        list.selectRows(d.getPkValue());
        // Pushing with a deposit selected opens the merge dialog prefilled from that deposit, with
        // its selection fields locked.
        list.invokeOperation("pushintorevenue");
        FormView v = last(list);
        assertEquals("D1", v.getModel().getValue("finbillno"));
        assertEquals(List.of(org), ids(v, "company"));
        assertEquals(List.of(cur), ids(v, "currency"));
        assertEquals(false, v.getModel().getValue("settlecenterdpt"));
        for (String k : List.of("company", "currency", "finbillno", "settlecenter", "settlecenterdpt")) assertFalse(v.isEnabled(k), k);
        v.postValue("endintdate", date("2024-03-01"));
        // Posting the end date keeps finbillno here, unlike the picker flow in mergeBranches,
        // where the selection is cleared.
        assertEquals("D1", v.getModel().getValue("finbillno"));
        v.invokeOperation("next");
        assertTrue(v.isClosed());
        // 29 days runs from 02-01, the day after lastrevenuedate 01-31, to 03-01.
        assertEquals(29, days(v, d));
        FormView batch = last(list);
        assertEquals("cim_dptrevenuebatch", batch.getFormId());
        // After next, the list shows cim_dptrevenuebatch and passes it the same object the dialog
        // returned, as navparam.
        assertSame(v.getReturnedData(), batch.getFormShowParameter().getCustomParam("navparam"));
    }

    @Test // merge without loanbill, a centre deposit, subscribed-no-revenue end date, an unaudited revenue batch
    void mergeBranches() {
        ListView list = planList();
        FormView v = child(list, "cim_dptrevenue_navigate", null);
        assertEquals("", v.getModel().getValue("finbillno"));
        assertTrue(ids(v, "company").isEmpty() && v.isEnabled("company"));
        DynamicObject nr = dep("NR", "bizstatus", "subscribe_norevenue", "lastredeemdate", date("2024-02-01"));
        dep("SC", "finorginfo", centre);
        v.postValue("endintdate", date("2024-03-01"));
        // SC is a centre deposit and is not listed while settlecenterdpt is off, so only NR
        // appears.
        assertEquals(List.of("NR"), nos(picker(v)));
        ((ListView) last(v)).selectRows(nr.getPkValue());
        ((ListView) last(v)).returnSelection();
        // Changing the end date after a selection clears finbillno.
        v.postValue("endintdate", date("2024-04-01"));
        assertEquals("", v.getModel().getValue("finbillno"));
        next(v, "2024-03-01", nr.getPkValue());
        // NR uses lastredeemdate 02-01 as its end, not 03-01: 01-01..01-31 gives 31 days.
        assertEquals(31, days(v, nr));
        DynamicObject d = dep("D1");
        // RB1 is unaudited (A) and lists D1, so a merge for D1 must stop with an error naming RB1.
        batch("cim_dptrevenuebatch", "RB1", "A", "loanbillno", d, null);
        list.selectRows(d.getPkValue());
        list.invokeOperation("pushintorevenue");
        v = last(list);
        v.postValue("endintdate", date("2024-03-01"));
        v.invokeOperation("next");
        assertEquals(List.of("error: 存款单D1在批量收益处理单RB1中存在正在处理的收益操作，请先完成后再操作。"), v.getNotifications());
        list.selectRows(dep("SC2", "finorginfo", centre).getPkValue());
        list.invokeOperation("pushintorevenue");
        // A deposit with a settlement centre opens the dialog with settlecenterdpt set.
        assertEquals(true, last(list).getModel().getValue("settlecenterdpt"));
    }
}
