/*
 * Drives the deposit list, the deposit revenue plan list and the deposit revenue list through
 * opened ListViews, checking their rows, filter panels and operations. setUp saves one authorised
 * org, a bank and a settlement centre told apart by finorgtype type 0 and 1, and a fixed and a
 * notice variety. dep and rev save bills that pass every default check, so each test changes only
 * the fields it probes. tip reads the newest notification. Most checks select a row, expect the
 * operation to fail and then assert the message text.
 */
package kd.tmc.cim.deposit;

import static kd.tmc.cim.TestData.date;
import static kd.tmc.cim.TestData.reset;
import static kd.tmc.cim.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

// Jobs of the deposit lists (DepositDealList and DptRevenuePlanList over AbstractDepositList) and the deposit revenue list.
class DepositListTest {
    /**
     * These are the ids of the shared base data, saved again before each test.
     */
    private long org, bank, centre, fixed, notice;

    @BeforeEach
    void setUp() {
        // The context starts with no authorised orgs. The new org is then made current and the
        // only authorised one.
        reset(0L);
        org = id(save("bos_org", "name", "O1"));
        RequestContext.get().setOrgId(org);
        RequestContext.get().setAuthorizedOrgIds(List.of(org));
        bank = id(save("bd_finorginfo", "name", "Bank", "finorgtype", id(save("bd_finorgtype", "type", "0"))));
        centre = id(save("bd_finorginfo", "name", "Centre", "finorgtype", id(save("bd_finorgtype", "type", "1"))));
        fixed = id(save("cim_investvarieties", "investtype", "fixed"));
        notice = id(save("cim_investvarieties", "investtype", "notice"));
    }

    private static long id(DynamicObject o) { return o.getLong("id"); }

    private long dep(Object... kv) {
        // Defaults come first and kv is appended, so a repeated field in kv overrides the default.
        // This works because save sets the pairs in order and the last one stays.
        List<Object> all = new ArrayList<>(Arrays.asList("org", org, "billstatus", "C", "investvarieties", fixed,
                "finorginfo", bank, "bizstatus", "subscribe_done"));
        all.addAll(Arrays.asList(kv));
        return id(save("cim_deposit", all.toArray()));
    }

    private long rev(Object... kv) {
        // Works like dep, but for cim_dptrevenue: an audited bill in the current org at the bank.
        List<Object> all = new ArrayList<>(Arrays.asList("org", org, "billstatus", "C", "finorginfo", bank));
        all.addAll(Arrays.asList(kv));
        return id(save("cim_dptrevenue", all.toArray()));
    }

    private static ListView list(String form, Object... params) {
        ListShowParameter p = ShowFormHelper.createShowListForm(form, true);
        for (int i = 0; i < params.length; i += 2) {
            // params alternate key and value, as in TestData.save.
            p.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) FormView.open(p);
    }

    private static List<Long> rows(ListView v) {
        // Ids are sorted so the assertions ignore row order.
        return v.getRows().stream().map(r -> r.getLong("id")).sorted().collect(Collectors.toList());
    }

    private static String tip(FormView v) {
        List<String> n = v.getNotifications();
        // Returns null when nothing was notified, else the most recent message.
        return n.isEmpty() ? null : n.get(n.size() - 1);
    }

    private static BillShowParameter shown(FormView v, int i) { return (BillShowParameter) v.getShownForms().get(i).getFormShowParameter(); }

    private static List<String> names(List<FilterColumn> cols) {
        return cols.stream().map(FilterColumn::getFieldName).collect(Collectors.toList());
    }

    @Test
    void planListRowsAndFilterPanel() {
        // By default, the plan list shows only fixed and notice varieties, only bank deposits and
        // only the current org. Centre deposits are out because no relatesettlecenter setting is
        // saved.
        long a = dep(), b = dep("investvarieties", notice);
        long fin = dep("investvarieties", id(save("cim_investvarieties", "investtype", "finance")));
        dep("finorginfo", centre);
        dep("org", id(save("bos_org", "name", "O2")));
        ListView v = list("cim_dptrevenue_plan");
        assertEquals(List.of(a, b), rows(v));
        // dataInclude=all lifts the variety limit but not the org or finorginfo limits.
        assertEquals(List.of(a, b, fin), rows(list("cim_dptrevenue_plan", "dataInclude", "all")));
        assertEquals(List.of("org.name", "billno", "investvarieties.name", "finorginfo.name"), names(v.getCommonFilterColumns()));
        // The org filter column starts with no preset value.
        assertTrue(v.getCommonFilterColumns().get(0).getDefaultValues().isEmpty());
        assertEquals(List.of("billno", "finorginfo.name"), names(v.getFastFilterColumns()));
        // Variety choices are limited the same way as the rows.
        assertEquals(List.of(fixed, notice), v.getColumnCandidates("investvarieties.name").stream().map(DepositListTest::id).collect(Collectors.toList()));
    }

    @Test
    void relatedAppSettingOnAndOff() {
        long a = dep(), audited = dep("finorginfo", centre);
        // An unaudited centre bill is never listed, whatever the setting.
        dep("finorginfo", centre, "billstatus", "A");
        long r1 = rev(), r2 = rev("finorginfo", centre);
        DynamicObject param = save("cim_appparam", "name", "relatesettlecenter", "value", "false");
        assertEquals(List.of(a), rows(list("cim_dptrevenue_plan")));
        assertEquals(List.of(r1), rows(list("cim_dptrevenue")));
        // Turning the setting on admits audited centre bills to both lists.
        param.set("value", "true");
        DataStore.save(param);
        ListView v = list("cim_dptrevenue_plan");
        ListView rv = list("cim_dptrevenue");
        assertEquals(List.of(a, audited), rows(v));
        assertEquals(List.of(r1, r2), rows(rv));
        param.set("value", "false");
        DataStore.save(param);
        // Refreshing after switching back keeps the centre rows, so the setting is read when a
        // list opens, not on refresh.
        v.refresh();
        rv.refresh();
        assertEquals(List.of(a, audited), rows(v));
        assertEquals(List.of(r1, r2), rows(rv));
    }

    @Test
    void depositListRowsAndPushReleaseChecksInOrder() {
        ListView v = list("cim_deposit");
        // With nothing selected, the operation fails without a tip.
        assertFalse(v.invokeOperation("pushrelease").isSuccess());
        assertNull(tip(v));
        long d = dep("billno", "D1"), c = dep("billno", "C1", "finorginfo", centre), ing = dep("bizstatus", "subscribe_ing");
        dep("investvarieties", notice);
        v.refresh();
        // The centre deposit and the notice deposit stay out of the deposit list, while ing stays
        // in despite its status.
        assertEquals(List.of(d, ing), rows(v));
        // The checks run in this order: an unfinished distributed transaction on the bill, then a
        // settlement-centre institution, then a business status other than done, then an unaudited
        // renewal deposit whose srcdepositno is D1, then an unaudited SUBSIST application on the
        // deposit. Each step clears one cause before the next is probed.
        TxCheckUtil.addUnfinished(String.valueOf(d));
        assertTrue(release(v, d).contains("分布式事务"));
        TxCheckUtil.clear();
        // c can be selected and checked even though it is not shown in the list.
        String m = release(v, c);
        assertTrue(m.contains("结算中心") && m.contains("pushrelease"));
        assertTrue(release(v, ing).contains("已存款"));
        DynamicObject renewal = save("cim_deposit", "billno", "D2", "srcdepositno", "D1", "billstatus", "B");
        assertTrue(release(v, d).contains("续存单"));
        renewal.set("billstatus", "C");
        DataStore.save(renewal);
        DynamicObject apply = save("cim_deposit_apply", "applytype", "SUBSIST", "deposit", d, "billstatus", "B");
        assertTrue(release(v, d).contains("续存申请单"));
        apply.set("billstatus", "C");
        DataStore.save(apply);
        v.selectRows(d);
        assertTrue(v.invokeOperation("pushrelease").isSuccess());
        // There is one notification per failed check above; the empty-selection failure and the
        // success add none.
        assertEquals(5, v.getNotifications().size());
        FormView release = v.getShownForms().get(0);
        assertEquals("cim_release", release.getFormId());
        assertEquals(OperationStatus.ADDNEW, release.getFormShowParameter().getStatus());
        // The new release bill opens in ADDNEW with finbillno set to the deposit.
        assertEquals(d, release.getModel().getDataEntity().getLong("finbillno"));
    }

    private static String release(ListView v, long pk) {
        v.selectRows(pk);
        assertFalse(v.invokeOperation("pushrelease").isSuccess());
        return tip(v);
    }

    @Test
    void pushIntoRevenueChecksThenNavigationAndBatch() {
        ListView v = list("cim_dptrevenue_plan");
        assertFalse(v.invokeOperation("pushintorevenue").isSuccess());
        long d = dep("billno", "D1", "amount", 36500, "interestrate", 10, "basis", 365, "intdate", date("2024-01-01"),
                "expiredate", date("2024-12-31")), ing = dep("bizstatus", "subscribe_ing");
        long online = dep("tradechannel", "ONLINE", "bebankstatus", "OS"), ok = dep("tradechannel", "ONLINE", "bebankstatus", "TS");
        // The pushintorevenue checks run in this order: an unfinished transaction, then bizstatus
        // subscribe_ing, then an unaudited revenue bill sourced from the deposit, then an online
        // deposit whose bebankstatus is not TS, then unaudited release bills of the deposit.
        TxCheckUtil.addUnfinished(String.valueOf(d));
        assertTrue(revenue(v, d).contains("分布式事务"));
        TxCheckUtil.clear();
        assertTrue(revenue(v, ing).contains("已解活未收益"));
        DynamicObject r = save("cim_dptrevenue", "sourcebillid", d, "billstatus", "A");
        assertTrue(revenue(v, d).contains("收益单"));
        r.set("billstatus", "C");
        DataStore.save(r);
        assertTrue(revenue(v, online).contains("交易成功"));
        save("cim_release", "billno", "R1", "finbillno", ok, "billstatus", "A");
        save("cim_release", "billno", "R2", "finbillno", ok, "billstatus", "B");
        save("cim_release", "billno", "R3", "finbillno", ok, "billstatus", "C");
        // The tip lists the unaudited releases R1 and R2 joined by a comma, and leaves out the
        // audited R3.
        assertTrue(revenue(v, ok).contains("“R1,R2”"));
        v.selectRows(d);
        assertTrue(v.invokeOperation("pushintorevenue").isSuccess());
        // Five failed checks give five notifications, and success adds none.
        assertEquals(5, v.getNotifications().size());
        FormView nav = v.getShownForms().get(0);
        assertEquals("cim_dptrevenue_navigate", nav.getFormId());
        assertEquals(ShowType.Modal, nav.getFormShowParameter().getOpenStyle().getShowType());
        // The navigation form opens modal, with the deposit id as loanbill.
        assertEquals(d, nav.getFormShowParameter().getCustomParam("loanbill"));
        nav.postValue("endintdate", date("2024-07-01"));
        nav.invokeOperation("next");
        // next closes the navigation dialog, and its returned data passes unchanged as navparam to
        // a new revenue batch.
        assertTrue(nav.isClosed());
        BillShowParameter batch = shown(v, 1);
        assertEquals("cim_dptrevenuebatch", batch.getFormId());
        assertEquals(OperationStatus.ADDNEW, batch.getStatus());
        assertEquals(nav.getReturnedData(), batch.getCustomParam("navparam"));
    }

    private static String revenue(ListView v, long pk) {
        v.selectRows(pk);
        assertFalse(v.invokeOperation("pushintorevenue").isSuccess());
        return tip(v);
    }

    @Test
    void linkQueryApplyFollowsTheRedepositChain() {
        long x = id(save("cim_deposit_apply", "billno", "AP1"));
        // own names the application directly. c reaches x by following srcdepositno from C to B to
        // A, whose apply is x.
        long own = dep("apply", x), none = dep();
        dep("billno", "A", "apply", x);
        dep("billno", "B", "srcdepositno", "A", "isredepositgenerate", true);
        long c = dep("billno", "C", "srcdepositno", "B", "isredepositgenerate", true);
        long broken = dep("srcdepositno", "gone", "isredepositgenerate", true);
        ListView v = list("cim_dptrevenue_plan");
        for (long pk : new long[]{own, c}) {
            v.selectRows(pk);
            assertTrue(v.invokeOperation("linkqueryapply").isSuccess());
            BillShowParameter p = shown(v, v.getShownForms().size() - 1);
            assertEquals("cim_deposit_apply", p.getFormId());
            assertEquals(x, p.getPkId());
            assertEquals(OperationStatus.VIEW, p.getStatus());
        }
        // A bill with no application and a chain ending at a missing billno both fail with the
        // same tip and open nothing, so two shown forms remain.
        for (long pk : new long[]{none, broken}) {
            v.selectRows(pk);
            assertFalse(v.invokeOperation("linkqueryapply").isSuccess());
            assertTrue(tip(v).contains("没有上游申请单"));
        }
        assertEquals(2, v.getShownForms().size());
    }

    @Test
    void redepositOpensANewDepositForOneRow() {
        long d = dep(), e = dep();
        ListView v = list("cim_deposit");
        v.selectRows(d, e);
        OperateOption option = OperateOption.create();
        // With two rows selected, the operation still succeeds and marks OPERATE_BY_USER, but no
        // form opens.
        assertTrue(v.invokeOperation("redeposit", option).isSuccess());
        assertEquals("true", option.getVariableValue("OPERATE_BY_USER"));
        assertTrue(v.getShownForms().isEmpty());
        v.selectRows(d);
        v.invokeOperation("redeposit");
        BillShowParameter p = shown(v, 0);
        assertEquals("cim_deposit", p.getFormId());
        assertEquals(OperationStatus.ADDNEW, p.getStatus());
        // One selected row opens a new deposit carrying the source id in flage_redeposit.
        assertEquals(d, p.getCustomParam("flage_redeposit"));
    }

    @Test
    void updateRevenuePlan() {
        long d = dep();
        ListView v = list("cim_dptrevenue_plan");
        // The operation fails with nothing selected.
        assertFalse(v.invokeOperation("updaterevenueplan").isSuccess());
        v.selectRows(d);
        assertTrue(v.invokeOperation("updaterevenueplan").isSuccess());
        BillShowParameter p = shown(v, 0);
        assertEquals("cim_dptrevenue_plan", p.getFormId());
        assertEquals(d, p.getPkId());
        assertEquals(OperationStatus.EDIT, p.getStatus());
        // The plan opens in EDIT form status, while the bill itself shows as VIEW.
        assertEquals(BillOperationStatus.VIEW, p.getBillStatus());
    }

    @Test
    void pushAndSavePayBill() {
        long d = dep();
        ListView v = list("cim_deposit");
        assertFalse(v.invokeOperation("pushandsavepaybill").isSuccess());
        v.selectRows(d);
        TxCheckUtil.addUnfinished(String.valueOf(d));
        assertFalse(v.invokeOperation("pushandsavepaybill").isSuccess());
        assertTrue(tip(v).contains("分布式事务"));
        TxCheckUtil.clear();
        assertTrue(v.invokeOperation("pushandsavepaybill").isSuccess());
        assertTrue(v.getShownForms().isEmpty());
        // Success saves a pay bill sourced from the deposit without showing a form.
        assertEquals(List.of(d), DataStore.load("pay_bill", (QFilter[]) null).stream().map(DepositListTest::source).collect(Collectors.toList()));
    }

    private static long source(DynamicObject bill) { return bill.getLong("sourcebillid"); }

    @Test
    void bankOperationsReloadTheList() {
        ListView v = list("cim_deposit");
        for (String key : new String[]{"commitbe", "recommitbe", "activedeposit", "enddeposit", "redeposit"}) {
            long d = dep();
            // Each deposit is saved after the list was last loaded, so it shows only once the
            // operation reloads the list. No row needs to be selected.
            assertFalse(rows(v).contains(d));
            v.invokeOperation(key);
            assertTrue(rows(v).contains(d), key);
        }
    }

    @Test
    void sourceDepositLink() {
        long a = dep("billno", "A"), b = dep("billno", "B", "srcdepositno", "A"), c = dep("srcdepositno", "gone");
        ListView v = list("cim_dptrevenue_plan");
        // The link finds the source deposit by billno and opens it read-only.
        v.clickHyperLink("srcdepositno", b);
        BillShowParameter p = shown(v, 0);
        assertEquals(a, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        v.clickHyperLink("srcdepositno", c);
        // A srcdepositno with no matching bill shows a tip and opens nothing.
        assertEquals(1, v.getShownForms().size());
        assertTrue(tip(v).contains("数据已不存在"));
    }

    @Test
    void checkLoanOpensTheFormOfItsKind() {
        // Value 1 turns the settlement-centre setting on, so the centre deposits are listed.
        save("cim_appparam", "name", "relatesettlecenter", "value", "1");
        long[] ids = {dep(), dep("investvarieties", notice), dep("finorginfo", centre), dep("finorginfo", centre, "investvarieties", notice)};
        ListView v = list("cim_dptrevenue_plan");
        for (long pk : ids) {
            v.selectRows(pk);
            assertTrue(v.invokeOperation("check_loan").isSuccess());
        }
        // An empty selection opens nothing, so four forms remain: the bank forms for fixed and
        // notice, and the ifm forms for centre fixed and centre notice.
        v.selectRows();
        v.invokeOperation("check_loan");
        assertEquals(List.of("cim_deposit", "cim_noticedeposit", "ifm_deposit", "ifm_notice_deposit"),
                v.getShownForms().stream().map(FormView::getFormId).collect(Collectors.toList()));
        assertEquals(ids[1], shown(v, 1).getPkId());
        assertEquals(OperationStatus.VIEW, shown(v, 1).getStatus());
    }

    @Test
    void revenueListRowsAndFilterPanel() {
        long r1 = rev("billstatus", "B"), r2 = rev("billstatus", "B"), r3 = rev("billstatus", "B"), r4 = rev(), r5 = rev("billstatus", "B");
        // A saved (status B) revenue bill is hidden while a batch of status A or B holds it. r4 is
        // audited and r5's batch is audited, so both stay listed along with r1.
        batch("A", r2, r4);
        batch("B", r3);
        batch("C", r5);
        ListView v = list("cim_dptrevenue");
        assertEquals(List.of(r1, r4, r5), rows(v));
        // There is no investvarieties column here, unlike the plan list.
        assertEquals(List.of("org.name", "billno", "finorginfo.name"), names(v.getCommonFilterColumns()));
        assertTrue(v.getCommonFilterColumns().get(0).getDefaultValues().isEmpty());
    }

    private static void batch(String status, long... revenueIds) {
        DynamicObject b = save("cim_dptrevenuebatch", "billstatus", status);
        for (long r : revenueIds) {
            // Each entry row points at one revenue bill by intbillid.
            b.getDynamicObjectCollection("entry").addNew().set("intbillid", r);
        }
        DataStore.save(b);
    }

    @Test
    void pushToReceiptChecks() {
        long a = rev(), saved = rev("billstatus", "B"), c = rev("finorginfo", centre);
        ListView v = list("cim_dptrevenue");
        // Both pushes fail with nothing selected.
        assertFalse(v.invokeOperation("push2rec").isSuccess());
        assertFalse(v.invokeOperation("pushifmrevenue").isSuccess());
        v.selectRows(c);
        assertFalse(v.invokeOperation("push2rec").isSuccess());
        // push2rec refuses a centre revenue bill, naming the operation, and then refuses an
        // unaudited one. pushifmrevenue is run only on a.
        assertTrue(tip(v).contains("结算中心") && tip(v).contains("push2rec"));
        v.selectRows(saved);
        assertFalse(v.invokeOperation("push2rec").isSuccess());
        assertTrue(tip(v).contains("已审核"));
        v.selectRows(a);
        assertTrue(v.invokeOperation("push2rec").isSuccess());
        assertTrue(v.invokeOperation("pushifmrevenue").isSuccess());
        // Only the two failed push2rec checks produced notifications.
        assertEquals(2, v.getNotifications().size());
        assertEquals(List.of("rec_bill", "settle_revenue_bill"), v.getShownForms().stream().map(FormView::getFormId).collect(Collectors.toList()));
        DynamicObject receipt = v.getShownForms().get(0).getModel().getDataEntity(), settle = v.getShownForms().get(1).getModel().getDataEntity();
        // The receipt keeps the source and the bill's org, and the settlement revenue bill keeps
        // the source with the bank as finorginfo.
        assertEquals(List.of(a, org, a, bank), List.of(source(receipt), receipt.getLong("org"), source(settle), settle.getLong("finorginfo")));
    }
}
