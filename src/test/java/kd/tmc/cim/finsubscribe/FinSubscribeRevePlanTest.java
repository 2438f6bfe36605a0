/*
 * Tests the revenue plan form for subscription bills and the list it opens from: which bills are
 * offered, how a bill is picked, automatic versus manual plan calculation, protection of executed
 * rows and the date rules on plan rows. bill() stores an audited bill of 10000 at 3.65% on a 365
 * basis, so interest is 1.00 a day and a plan amount equals the days it covers. rows() writes plan
 * rows straight into the stored bill; open() shows the form for one bill, or a new one for null;
 * plan() renders the rows as "date:state:amount" strings for comparison.
 */
package kd.tmc.cim.finsubscribe;

import static kd.tmc.cim.TestData.date;
import static kd.tmc.cim.TestData.load;
import static kd.tmc.cim.TestData.save;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.tmc.cim.TestData;

class FinSubscribeRevePlanTest {
    /**
     * The plan form's id; the plan form is opened with a bill's primary key, so both form ids
     * address the same stored bill.
     */
    static final String FS = "cim_finsubscribe", RP = "cim_finsubscribe_revplan";
    long org;
    /**
     * A second org that is never authorized, used to show that its bills are left out.
     */
    Object otherOrg;

    @BeforeEach
    void setUp() {
        TestData.reset(0);
        org = (Long) save("bos_org", "name", "O1").getPkValue();
        otherOrg = save("bos_org", "name", "O2").getPkValue();
        RequestContext.get().setOrgId(org);
        RequestContext.get().setAuthorizedOrgIds(List.of(org));
    }

    // an audited, subscribed bill of 10000 at 3.65% / 365 (1.00 a day) for 2024; kv overrides
    Object bill(Object... kv) {
        List<Object> f = new ArrayList<>(List.of("billno", "FS" + System.nanoTime(), "org", org, "billstatus", "C",
                "finservicestatus", "subscribe_done", "redeemway", "amount_redeem", "amount", 10000,
                "planrevenue", 3.65, "basis", 365, "intdate", date("2024-01-01"), "expiredate", date("2024-12-31")));
        f.addAll(Arrays.asList(kv));
        return save(FS, f.toArray()).getPkValue();
    }

    // adds revenue_entry rows "date:state" to the stored bill
    static void rows(Object id, String... rows) {
        // Loads the bill, appends one plan row per "date:state" string and stores it directly,
        // without any form operation. State 1 marks an executed row: the form disables its date
        // and refuses to delete it.
        DynamicObject b = load(FS, id);
        for (String r : rows) {
            DynamicObject row = b.getDynamicObjectCollection("revenue_entry").addNew();
            row.set("revenuedate", date(r.split(":")[0]));
            row.set("revenuestate", r.split(":")[1]);
        }
        DataStore.save(b);
    }

    static FormView open(Object id) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(RP);
        p.setPkId(id);
        // Null opens an empty form in add mode; an id opens that bill for editing.
        p.setStatus(id == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
        return (FormView) FormView.open(p);
    }

    // "date:state:amount" per row
    static List<String> plan(FormView f) {
        // %tF prints the date as yyyy-MM-dd, and stripping trailing zeros turns 275.00 into "275"
        // and a zero amount into "0".
        return f.getModel().getEntryEntity("revenue_entry").stream().map(r -> String.format("%tF:%s:%s",
                r.getDate("revenuedate"), r.getString("revenuestate"), r.getBigDecimal("revenuecalamount").stripTrailingZeros().toPlainString()))
                .collect(Collectors.toList());
    }

    static List<Object> ids(ListView l) {
        return l.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static String last(FormView v) {
        return v.getNotifications().isEmpty() ? null : v.getNotifications().get(v.getNotifications().size() - 1);
    }

    @Test
    void planListRowsColumnsAndTrack() {
        // Only the first bill qualifies; the others are copies-redeemed, settled or from the
        // unauthorized org.
        Object ok = bill();
        bill("redeemway", "copies_redeem");
        bill("finservicestatus", "subscribe_end");
        bill("org", otherOrg);
        ListView l = (ListView) FormView.open(ShowFormHelper.createShowListForm(RP, true));
        assertEquals(List.of(ok), ids(l));
        Object fin = save("cim_investvarieties", "investtype", "finance").getPkValue();
        save("cim_investvarieties", "investtype", "fixed");
        assertEquals(List.of(fin), l.getColumnCandidates("investvarieties.name").stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        // Org candidates are limited to the one authorized org.
        assertEquals(List.of(org), l.getColumnCandidates("org.name").stream().map(DynamicObject::getPkValue)
                .collect(Collectors.toList()));
        // Tracking with no row selected opens nothing.
        l.invokeOperation("trackfinsubscribe");
        assertTrue(l.getShownForms().isEmpty());
        l.selectRows(ok);
        l.invokeOperation("trackfinsubscribe");
        BillShowParameter p = (BillShowParameter) l.getShownForms().get(0).getFormShowParameter();
        assertEquals(List.of(FS, ok, OperationStatus.VIEW), List.of(p.getFormId(), p.getPkId(), p.getStatus()));
    }

    @Test
    void pickBillFirst() {
        Object ok = bill();
        bill("billstatus", "B");
        bill("redeemway", "copies_redeem");
        bill("org", otherOrg);
        // A new form with no bill chosen.
        FormView f = open(null);
        f.invokeOperation("calreveplan");
        assertEquals("error: 理财申购单编号不能为空。", last(f));
        // Turning on the manual plan before a bill is picked is reverted to false and adds a
        // second notification.
        f.postValue("handreveplan", true);
        assertEquals(false, f.getModel().getValue("handreveplan"));
        assertEquals(2, f.getNotifications().size());
        f.clickControl("finsubscribe");
        ListView picker = (ListView) f.getShownForms().get(0);
        // The picker offers only the audited, amount-redeemed bill of the authorized org.
        assertEquals(List.of(ok), ids(picker));
        picker.selectRows(ok);
        picker.returnSelection();
        // Returning the selection loads that bill into the form and shows its number in the
        // finsubscribe field, and the form does not count as changed.
        assertEquals(ok, f.getModel().getDataEntity().getPkValue());
        assertEquals(load(FS, ok).getString("billno"), f.getModel().getValue("finsubscribe"));
        assertFalse(f.getModel().getDataChanged());
        f.postValue("handreveplan", true);
        assertEquals(true, f.getModel().getValue("handreveplan"));
    }

    @Test
    void automaticPlanKeepsExecutedRows() {
        Object id = bill();
        // An executed row on 03-31 and an open row on 06-30.
        rows(id, "2024-03-31:1", "2024-06-30:0");
        FormView f = open(id);
        assertFalse(f.isEnabled("revenuedate", 0));
        assertTrue(f.isEnabled("revenuedate", 1));
        f.invokeOperation("calreveplan");
        assertEquals("将清空现有的收益计划信息，再带出系统测算的收益计划，确定继续操作吗？", f.getConfirmMessage());
        // On recalculation the executed row stays with amount 0, the open row is dropped and one
        // new row at expiry carries 275: 03-31 to 12-31 is 275 days at 1.00 a day.
        f.answerConfirm(true);
        assertEquals(List.of("2024-03-31:1:0", "2024-12-31:0:275"), plan(f));
        // Deleting both rows, including the executed one, is refused and nothing is removed.
        f.deleteEntryRows("revenue_entry", 0, 1);
        assertEquals("tip: 收益状态为“已执行”的数据，不允许删除。", last(f));
        assertEquals(2, plan(f).size());
        f.invokeOperation("savereveplan");
        assertFalse(f.getModel().getDataChanged());
        assertEquals(new BigDecimal("275.00"), load(FS, id).getDynamicObjectCollection("revenue_entry").get(1)
                .getBigDecimal("revenuecalamount"));
        // Declining the confirmation switches the form to a manual plan and leaves the rows as
        // they were.
        f.invokeOperation("calreveplan");
        f.answerConfirm(false);
        assertEquals(true, f.getModel().getValue("handreveplan"));
        assertEquals(2, plan(f).size());
        // the executed row moves up when the plan is recalculated: the row below it is open again
        id = bill();
        // Here the executed row is second; after recalculation it becomes row 0 and the new row
        // covers 06-30 to 12-31, which is 184 days.
        rows(id, "2024-03-31:0", "2024-06-30:1");
        f = open(id);
        assertFalse(f.isEnabled("revenuedate", 1));
        f.invokeOperation("calreveplan");
        f.answerConfirm(true);
        assertEquals(List.of("2024-06-30:1:0", "2024-12-31:0:184"), plan(f));
        assertFalse(f.isEnabled("revenuedate", 0));
        assertTrue(f.isEnabled("revenuedate", 1));
    }

    @Test
    void manualPlanAndDateChecks() {
        Object id = bill("handreveplan", true);
        rows(id, "2024-06-30:0", "2024-12-31:0");
        FormView f = open(id);
        // In manual mode calculation asks no question and only fills amounts: 01-01 to 06-30 is
        // 181 days, then 184 days to 12-31.
        f.invokeOperation("calreveplan");
        assertNull(f.getConfirmMessage());
        assertEquals(List.of("2024-06-30:0:181", "2024-12-31:0:184"), plan(f));
        // Each rejected value raises its error and is not applied, so row 0 still reads 06-30
        // afterwards.
        f.postValue("revenuedate", 0, null);
        assertEquals("error: 预计收益日期不允许为空。", last(f));
        f.postValue("revenuedate", 0, "2024-12-31");
        assertEquals("error: 收益计划信息中存在相同的预计收益日期，请合并利息或修改预计收益日期。", last(f));
        f.postValue("revenuedate", 0, "2023-12-31");
        assertEquals("error: 预计收益日期必须大于等于起息日期:2024-01-01。", last(f));
        f.postValue("revenuedate", 0, "2025-01-01");
        assertEquals("error: 预计收益日期必须小于等于理财到期日期:2024-12-31。", last(f));
        assertEquals("2024-06-30:0:181", plan(f).get(0));
        // Moving row 0 to 03-31 and recalculating gives 90 days (01-01 to 03-31) and 275 days for
        // the rest.
        f.postValue("revenuedate", 0, "2024-03-31");
        f.invokeOperation("calreveplan");
        assertEquals(List.of("2024-03-31:0:90", "2024-12-31:0:275"), plan(f));
        Object bad = bill("handreveplan", true);
        // Row 2 lies past the expiry date and row 3 repeats row 1's date.
        rows(bad, "2024-06-30:0", "2025-02-01:0", "2024-06-30:0");
        f = open(bad);
        f.invokeOperation("savereveplan");
        // Saving reports every bad row in one error, with rows numbered from 1 and each message
        // ending in a line feed.
        assertEquals("error: 第 2 行: ;预计收益日期必须小于等于理财到期日期:2024-12-31。\n第 3 行: ;收益计划信息中存在相同的预计收益日期，请合并利息或修改预计收益日期。\n", last(f));
        f.invokeOperation("calreveplan");
        // With the invalid rows in place, calculation keeps the rows but sets every amount to 0.
        assertEquals(List.of("2024-06-30:0:0", "2025-02-01:0:0", "2024-06-30:0:0"), plan(f));
    }
}
