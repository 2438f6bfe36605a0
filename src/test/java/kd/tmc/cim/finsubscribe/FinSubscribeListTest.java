/*
 * Drives the subscription list through its operations and checks the rows it shows and the message
 * or form each operation produces. Each test starts from reset test data with one org that is both
 * current and the only authorized one. bill() stores an audited, subscribed, offline,
 * amount-redeemed bill, and key-value pairs override its defaults. op() opens the list on one
 * selected row, runs an operation and sums up the outcome as one string. The tests cover the
 * list's filters, the checks before pushing a redemption or revenue bill, submit confirmation, the
 * revenue plan and rate dialogs, the pay push and the source bill link.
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
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.tmc.cim.TestData;

class FinSubscribeListTest {
    /**
     * Form id of the subscription bill, used both to open its list and to load stored bills.
     */
    static final String FS = "cim_finsubscribe";
    long org;

    @BeforeEach
    void setUp() {
        // Reset comes before any save, so the exact id lists asserted below hold only the bills
        // this test saves.
        TestData.reset(0);
        org = (Long) save("bos_org", "name", "O1").getPkValue();
        // The current org and the single authorized org both equal the org that bill() stamps on
        // every bill.
        RequestContext.get().setOrgId(org);
        RequestContext.get().setAuthorizedOrgIds(List.of(org));
    }

    // an audited, subscribed bill by amount; kv overrides
    Object bill(Object... kv) {
        // System.nanoTime gives each bill its own number. Defaults: 10000 at a 3.65 plan rate on a
        // 365 basis, interest from 2024-01-01 and expiry 2024-12-31. Overrides are appended after
        // these defaults, so the tests rely on save letting a later pair for the same key win, as
        // in bill("billstatus", "A").
        List<Object> f = new ArrayList<>(List.of("billno", "FS" + System.nanoTime(), "org", org, "billstatus", "C",
                "finservicestatus", "subscribe_done", "redeemway", "amount_redeem", "tradechannel", "OFFLINE",
                "amount", 10000, "planrevenue", 3.65, "basis", 365, "intdate", date("2024-01-01"),
                "expiredate", date("2024-12-31")));
        f.addAll(Arrays.asList(kv));
        return save(FS, f.toArray()).getPkValue();
    }

    static ListView list(String formId, Object... sel) {
        // With no ids passed, the list opens with nothing selected, which the pay-push test uses
        // to check that an operation does nothing without a selection.
        ListView l = (ListView) FormView.open(ShowFormHelper.createShowListForm(formId, true));
        l.selectRows(sel);
        return l;
    }

    static List<Object> ids(ListView l) {
        // Ids come back in row order, so the equality checks also fix the list's ordering.
        return l.getRows().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    static String last(FormView v) {
        List<String> n = v.getNotifications();
        // Null when the view raised no notification.
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    // runs the operation on the selected row; returns the last notification
    static String op(String key, Object id) {
        ListView l = list(FS, id);
        l.invokeOperation(key);
        // If the operation opened a form, the result is "shown " plus the first shown form's id;
        // otherwise it is the last notification. One string comparison therefore covers both a
        // refusal tip and a successful push.
        return l.getShownForms().isEmpty() ? last(l) : "shown " + l.getShownForms().get(0).getFormId();
    }

    @Test
    void listRowsAndFilterPanel() {
        // A saved (status A), non-initial bill with a redemption pattern of 3, beside an audited
        // and a saved initial bill.
        Object plain = bill("billstatus", "A", "redeempattern", 3);
        Object initAudit = bill("isinit", true);
        Object initSaved = bill("isinit", true, "billstatus", "A");
        ListView l = list(FS);
        // The main list shows the saved plain bill and the audited initial bill but hides the
        // initial bill that is only saved.
        assertEquals(List.of(plain, initAudit), ids(l));
        assertEquals("T + 3", l.getRows().get(0).getString("redeempatternstr"));
        // A bill without a redemption pattern is shown as "T + 0"; the row above shows pattern 3
        // as "T + 3".
        assertEquals("T + 0", l.getRows().get(1).getString("redeempatternstr"));
        // The initial-data list shows both initial bills whatever their status, and leaves out the
        // plain one.
        assertEquals(List.of(initAudit, initSaved), ids(list("cim_finsubscribe_init")));
        assertEquals(List.of("org.name", "billno", "investvarieties.name"),
                l.getCommonFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        // The org filter opens with no preset value.
        assertTrue(l.getCommonFilterColumns().get(0).getDefaultValues().isEmpty());
        assertEquals(List.of("billno"), l.getFastFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        // Only varieties of investment type finance become candidates for the variety column; the
        // fixed one is left out.
        Object fin = save("cim_investvarieties", "name", "F", "investtype", "finance").getPkValue();
        save("cim_investvarieties", "name", "D", "investtype", "fixed");
        assertEquals(List.of(fin), l.getColumnCandidates("investvarieties.name").stream()
                .map(DynamicObject::getPkValue).collect(Collectors.toList()));
    }

    @Test
    void pushRedeemChecks() {
        // A submitted (B) bill is refused with the tip to pick an audited bill.
        assertEquals("tip: 请选择已审核的单据。", op("pushredeem", bill("billstatus", "B")));
        // A settled bill is refused: only subscribed or partly redeemed bills may be redeemed.
        assertEquals("tip: 只有已申购或部分赎回的单据才允许进行赎回操作。", op("pushredeem", bill("finservicestatus", "subscribe_end")));
        String busy = "tip: 申购单下存在流程中的赎回单记录未处理，不允许进行赎回操作。";
        // For an online bill, a submitted redemption counts as one still in process and blocks a
        // new one.
        Object online = bill("tradechannel", "ONLINE", "finservicestatus", "subscribe_part");
        save("cim_redeem", "finbillno", online, "billstatus", "B");
        assertEquals(busy, op("pushredeem", online));
        Object online2 = bill("tradechannel", "ONLINE");
        // An audited online redemption still blocks while its bank status is OS.
        save("cim_redeem", "finbillno", online2, "billstatus", "C", "tradechannel", "ONLINE", "bebankstatus", "OS");
        assertEquals(busy, op("pushredeem", online2));
        Object ok = bill("tradechannel", "ONLINE");
        // Neither an audited redemption with bank status TS nor a renewal redemption blocks, so
        // the redemption form opens and points back at the bill through finbillno.
        save("cim_redeem", "finbillno", ok, "billstatus", "C", "tradechannel", "ONLINE", "bebankstatus", "TS");
        save("cim_redeem", "finbillno", ok, "billstatus", "C", "tradechannel", "ONLINE", "isrenewal", true);
        ListView l = list(FS, ok);
        l.invokeOperation("pushredeem");
        FormView redeem = l.getShownForms().get(0);
        assertEquals("cim_redeem", redeem.getFormId());
        assertEquals(ok, redeem.getModel().getDataEntity().getDynamicObject("finbillno").getPkValue());
        // An offline bill with a submitted redemption still opens the form: these cases show the
        // in-process check applies to online bills only.
        Object offline = bill();
        save("cim_redeem", "finbillno", offline, "billstatus", "B");
        assertEquals("shown cim_redeem", op("pushredeem", offline));
    }

    @Test  // each redemption saved in the app counts on from the newest one
    void successiveRedemptionsCountUp() {
        Object id = bill();
        // Each pass pushes and saves one redemption. Pass n expects count n and, from the second
        // pass on, the previous pass's redemption date as the last date (pass 2 sees 2024-01-10).
        // The "2024-0" + n date only holds for n up to 9.
        for (int n = 1; n <= 3; n++) {
            ListView l = list(FS, id);
            l.invokeOperation("pushredeem");
            FormView redeem = l.getShownForms().get(0);
            DynamicObject d = redeem.getModel().getDataEntity();
            assertEquals(n, d.getInt("count"));
            assertEquals(n == 1 ? null : date("2024-0" + (n - 1) + "-10"), d.getDate("lastredeemdate"));
            redeem.postValue("redeemdate", date("2024-0" + n + "-10"));
            redeem.invokeOperation("save");
            assertEquals(n, load("cim_redeem", d.getPkValue()).getInt("count"));
        }
    }

    @Test
    void pushRevenueChecks() {
        // A saved bill is refused with the tip to pick an audited bill.
        assertEquals("tip: 请选择已审核的单据。", op("pushrevenue", bill("billstatus", "A")));
        // Field pairs for a settled bill whose interest ended on 2024-06-30.
        Object[] end = {"finservicestatus", "subscribe_end", "endinstdate", date("2024-06-30")};
        // With that same end date, a clear date of 2024-07-01 is refused as settled, while
        // 2024-07-02 opens the revenue form.
        assertEquals("tip: 只有单据状态为“已审核”且理财业务状态不等于“已结清”，方可进行收益操作。",
                op("pushrevenue", bill(end[0], end[1], end[2], end[3], "cleardate", date("2024-07-01"))));
        assertEquals("shown cim_revenue", op("pushrevenue", bill(end[0], end[1], end[2], end[3], "cleardate", date("2024-07-02"))));
        assertEquals("tip: 只有赎回方式为金额赎回，才允许进行收益操作。", op("pushrevenue", bill("redeemway", "copies_redeem")));
        // Online bills may only take revenue when fully subscribed: partly redeemed is refused,
        // subscribe_done passes.
        assertEquals("tip: 交易渠道为银企直联时，只有已申购的单据才允许进行收益操作。",
                op("pushrevenue", bill("tradechannel", "ONLINE", "finservicestatus", "subscribe_part")));
        assertEquals("shown cim_revenue", op("pushrevenue", bill("tradechannel", "ONLINE")));
        // Pushing revenue from the initial-data list links the revenue bill to the initial bill
        // and marks its data source as "revenue".
        Object init = bill("isinit", true, "billstatus", "C");
        ListView l = list("cim_finsubscribe_init", init);
        l.invokeOperation("pushrevenue");
        DynamicObject rev = l.getShownForms().get(0).getModel().getDataEntity();
        assertEquals(List.of(init, "revenue"), List.of(rev.getDynamicObject("finbillno").getPkValue(), rev.getString("datasource")));
    }

    @Test
    void submitAsksForBillsWithoutExpiry() {
        Object id = bill("billstatus", "A", "expiredate", null);
        ListView l = list(FS, id);
        l.invokeOperation("submit");
        // A bill without an expiry date asks for confirmation before submitting; declining leaves
        // it saved (A).
        assertEquals("理财到期日为空，请问是否继续？", l.getConfirmMessage());
        l.answerConfirm(false);
        assertEquals("A", load(FS, id).getString("billstatus"));
        l.invokeOperation("submit");
        l.answerConfirm(true);
        assertNull(l.getConfirmMessage());
        assertEquals("B", load(FS, id).getString("billstatus"));
        // Once submitted, the same bill still raises the confirmation on a further submit.
        l.invokeOperation("submit");
        assertNotNull(l.getConfirmMessage());
        Object dated = bill("billstatus", "A");
        // A bill with an expiry date submits straight to B without any prompt.
        list(FS, dated).invokeOperation("submit");
        assertEquals("B", load(FS, dated).getString("billstatus"));
        Object audited = bill("billno", "FSC");
        l = list(FS, audited);
        // Submitting an audited bill fails with an error naming the bill number FSC, and its
        // status stays C.
        assertFalse(l.invokeOperation("submit").isSuccess());
        assertEquals("error: FSC：单据状态不是暂存，不能提交。", last(l));
        assertEquals("C", load(FS, audited).getString("billstatus"));
    }

    @Test
    void updateRevenuePlanChecks() {
        Object ok = bill();
        // Two selected rows are refused, because the plan operation takes one bill at a time.
        ListView l = list(FS, ok, bill());
        l.invokeOperation("updaterevenueplan");
        assertEquals("tip: 不支持批量操作。", last(l));
        Object[] end = {"finservicestatus", "subscribe_end", "endinstdate", date("2024-06-30")};
        assertEquals("tip: 理财业务状态为已结清，不能维护收益计划。",
                op("updaterevenueplan", bill(end[0], end[1], end[2], end[3], "cleardate", date("2024-07-01"))));
        assertEquals("tip: 赎回方式为份额赎回的单据不能维护收益计划。", op("updaterevenueplan", bill("redeemway", "copies_redeem")));
        l = list(FS, ok);
        l.invokeOperation("updaterevenueplan");
        FormView plan = l.getShownForms().get(0);
        // The plan form opens on the same primary key as the bill, so it edits the bill's own
        // revenue entries.
        assertEquals("cim_finsubscribe_revplan", plan.getFormId());
        assertEquals(ok, plan.getModel().getDataEntity().getPkValue());
    }

    @Test  // the rate typed in the dialog rewrites the audited, subscribed bills and their plans
    void modifyPlanRate() {
        Object ok = bill();
        Object saved = bill("billstatus", "A");
        ListView l = list(FS, ok);
        l.invokeOperation("premodifyrate");
        FormView one = l.getShownForms().get(0);
        // With one bill selected, the dialog shows that bill's current rate 3.65 as the original
        // rate.
        assertEquals(0, new BigDecimal("3.65").compareTo((BigDecimal) one.getModel().getValue("ori_planrevenue")));
        // Selecting two bills opens a second dialog, which is why it is read at index 1; its
        // original rate is zero.
        l.selectRows(ok, saved);
        l.invokeOperation("premodifyrate");
        FormView dlg = l.getShownForms().get(1);
        assertEquals("cim_modifyplanrate", dlg.getFormId());
        assertEquals(0, ((BigDecimal) dlg.getModel().getValue("ori_planrevenue")).signum());
        dlg.postValue("planrevenue", new BigDecimal("7.3"));
        dlg.clickControl("btnok");
        assertTrue(dlg.isClosed());
        // After OK the list row already shows the new rate.
        assertEquals(0, new BigDecimal("7.3").compareTo(l.getRows().get(0).getBigDecimal("planrevenue")));
        DynamicObject b = load(FS, ok);
        assertEquals(0, new BigDecimal("7.3").compareTo(b.getBigDecimal("planrevenue")));
        // 10000 x 7.3% x 365 days / 365
        assertEquals(new BigDecimal("730.00"), b.getBigDecimal("planamount"));
        assertEquals(1L, b.getLong("modifier"));
        assertNotNull(b.getDate("modifytime"));
        assertEquals(1, b.getDynamicObjectCollection("revenue_entry").size());
        // The recalculated plan is one revenue row on the expiry date carrying the whole 730.00.
        assertEquals(date("2024-12-31"), b.getDate("revenue_entry.revenuedate"));
        assertEquals(new BigDecimal("730.00"), b.getBigDecimal("revenue_entry.revenuecalamount"));
        // The saved (A) bill in the selection keeps its rate 3.65 and a zero plan amount; only
        // audited, subscribed bills are rewritten.
        assertEquals(0, new BigDecimal("3.65").compareTo(load(FS, saved).getBigDecimal("planrevenue")));
        assertEquals(0, load(FS, saved).getBigDecimal("planamount").signum());
    }

    @Test
    void pushToPayAndSourceBillLink() {
        Object id = bill("billno", "SRC1");
        ListView l = list(FS);
        l.invokeOperation("pushtopay");
        assertTrue(l.getShownForms().isEmpty());
        l.selectRows(id);
        l.invokeOperation("pushtopay");
        // The pay form carries the selected bill's id as sourcebillid.
        assertEquals(id, l.getShownForms().get(0).getModel().getDataEntity().getLong("sourcebillid"));
        Object renewed = bill("sourbillno", "SRC1");
        Object orphan = bill("sourbillno", "NONE");
        // Refresh so the two bills saved after the list opened are in its rows before their links
        // are clicked.
        l.refresh();
        // The link resolves the source number SRC1 to the bill with that number and opens it
        // read-only.
        l.clickHyperLink("sourbillno", renewed);
        BillShowParameter p = (BillShowParameter) l.getShownForms().get(1).getFormShowParameter();
        assertEquals(id, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        l.clickHyperLink("sourbillno", orphan);
        // An unknown source number gives the tip that the data no longer exists and opens no form,
        // so two forms remain shown.
        assertEquals("tip: 数据已不存在，请检查！", last(l));
        assertEquals(2, l.getShownForms().size());
    }
}
