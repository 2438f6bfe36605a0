/*
 * Drives the cim_online_deposit form, which lists cim_deposit bills in an entry grid. The tests
 * cover its first load, custom-filter searches, the billno hyperlink, and the modifystatus,
 * syncstatus, modifyrecord and refresh operations. setUp seeds three orgs, one bank and the fixed
 * and notice investment varieties, then makes org A current with orgs A and B authorised. dep
 * saves bills whose submit time is counted back from today. Rows load when the form opens or
 * reloads, so each test seeds first and then checks the grid rows, selection, notifications and
 * shown forms.
 */
package kd.tmc.cim.online;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tmc.cim.TestData;

class DepositOnlineListTest {
    /**
     * orgC is never authorised, so its bills act as a check that no listing goes beyond authorised
     * orgs.
     */
    long orgA, orgB, orgC, bank, fixed, notice;

    @BeforeEach
    void setUp() {
        TestData.reset(0L);
        orgA = TestData.save("bos_org", "name", "A").getLong("id");
        orgB = TestData.save("bos_org", "name", "B").getLong("id");
        orgC = TestData.save("bos_org", "name", "C").getLong("id");
        bank = TestData.save("bd_finorginfo", "name", "Bank").getLong("id");
        fixed = TestData.save("cim_investvarieties", "investtype", "fixed").getLong("id");
        notice = TestData.save("cim_investvarieties", "investtype", "notice").getLong("id");
        RequestContext.get().setOrgId(orgA);
        RequestContext.get().setAuthorizedOrgIds(Arrays.asList(orgA, orgB));
    }

    /**
     * Extra pairs are appended after the defaults; the NOTICE bill relies on its later
     * investvarieties pair being the one that is stored.
     */
    long dep(String no, long org, String status, int daysAgo, Object... more) {
        Object[] fv = {"billno", no, "org", org, "bebankstatus", status, "investvarieties", fixed, "submittime", ago(daysAgo)};
        Object[] all = Arrays.copyOf(fv, fv.length + more.length);
        System.arraycopy(more, 0, all, fv.length, more.length);
        return TestData.save("cim_deposit", all).getLong("id");
    }

    /**
     * Midnight of the day that lies the given number of days before today, in the system time
     * zone; 0 gives today.
     */
    static Date ago(int days) { return Date.from(LocalDate.now().minusDays(days).atStartOfDay(ZoneId.systemDefault()).toInstant()); }

    static FormView open() {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("cim_online_deposit");
        return (FormView) FormView.open(p);
    }

    static List<String> rows(FormView v) {
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }

    static EntryGrid grid(FormView v) { return v.getControl("entryentity"); }

    static void select(FormView v, int... rows) { grid(v).selectRows(rows, 0); }

    /**
     * Builds one customfilter entry with FieldName and Value lists; a field given no values yields
     * an empty Value list.
     */
    static Map<String, List<Object>> item(String field, Object... values) {
        return Map.of("FieldName", List.of(field), "Value", Arrays.asList(values));
    }

    static void search(FormView v, Map<String, List<Object>>... items) { v.search(Map.of("customfilter", Arrays.asList(items))); }

    @Test
    void gridListsDefaultFilteredBillsNewestFirst() {
        // On opening, only NC and TS bills of the fixed variety in the current org with a recent
        // submit time are expected. The empty status, the notice variety, the org B bill and the
        // 40-day-old bill drop out. TS1, submitted 1 day ago, comes before NC1 at 2 days.
        dep("NC1", orgA, "NC", 2);
        dep("TS1", orgA, "TS", 1, "amount", 50, "finorginfo", bank);
        dep("NONE", orgA, "", 1);
        dep("NOTICE", orgA, "NC", 1, "investvarieties", notice);
        dep("OTHERORG", orgB, "NC", 1);
        dep("OLD", orgA, "NC", 40);
        FormView v = open();
        assertEquals(List.of("TS1", "NC1"), rows(v));
        assertEquals(bank, v.getModel().getEntryEntity("entryentity").get(0).getLong("finorginfo"));
        assertEquals(List.of("org.name", "finorginfo.name", "bebankstatus", "submittime"),
                v.getCommonFilterColumns().stream().map(FilterColumn::getFieldName).collect(Collectors.toList()));
        assertEquals("操作状态", v.getCommonFilterColumns().get(2).getCaption().getLocaleValue());
        assertEquals(List.of("单据编号", "资金组织"),
                v.getFastFilterColumns().stream().map(c -> c.getCaption().getLocaleValue()).collect(Collectors.toList()));
    }

    @Test
    void searchReplacesFiltersAndReloads() {
        dep("A1", orgA, "NC", 1, "finorginfo", bank);
        dep("B1", orgB, "TS", 2);
        dep("B2", orgB, "NC", 3);
        dep("OLD", orgA, "NC", 40);
        dep("FOREIGN", orgC, "NC", 1);
        int openDataSets = DataSet.openCount();
        FormView v = open();
        assertEquals(List.of("A1"), rows(v));
        // The search replaces the default org A filter: org B with status NC leaves only B2. The
        // billno item for A1 does not narrow the result.
        search(v, item("org.name", String.valueOf(orgB), ""), item("bebankstatus", "NC"), item("billno", "A1"));
        assertEquals(List.of("B2"), rows(v));
        search(v, item("finorginfo.name", bank));
        assertEquals(List.of("A1"), rows(v));
        // The date range replaces the recent-submit window: OLD, from 40 days ago, now shows, and
        // A1, from 1 day ago, falls after the range's end. Bills from both authorised orgs come
        // back, newest first.
        search(v, item("submittime", "2000-01-01", LocalDate.now().minusDays(2).toString()));
        assertEquals(List.of("B1", "B2", "OLD"), rows(v));
        // An empty org value and a status item with no values leave every authorised bill. FOREIGN
        // still stays out, because org C is not authorised.
        search(v, item("org.name", ""), item("bebankstatus"));
        assertEquals(List.of("A1", "B1", "B2", "OLD"), rows(v));
        // Every data set opened by the load and the four searches must be closed again, so the
        // open count returns to its starting value.
        assertEquals(openDataSets, DataSet.openCount());
    }

    @Test
    void modifyStatusChecksSelectionAndStatusThenOpensFormAndReloadsOnClose() {
        long nc = dep("NC1", orgA, "NC", 2);
        dep("TS1", orgA, "TS", 3);
        FormView v = open();
        // The first call has no row selected and the second has two. The third selects TS1, which
        // has the wrong status. All three calls fail and open no form.
        assertFalse(v.invokeOperation("modifystatus").isSuccess());
        select(v, 0, 1);
        assertFalse(v.invokeOperation("modifystatus").isSuccess());
        select(v, 1);
        assertFalse(v.invokeOperation("modifystatus").isSuccess());
        assertEquals(List.of("tip: 请选择一条数据操作。", "error: 请选择操作状态为交易未确认的单据。"), v.getNotifications());
        assertTrue(v.getShownForms().isEmpty());
        select(v, 0);
        assertTrue(v.invokeOperation("modifystatus").isSuccess());
        FormView f = v.getShownForms().get(0);
        FormShowParameter p = f.getFormShowParameter();
        assertEquals("cim_modifystatus", p.getFormId());
        assertFalse(p instanceof BillShowParameter);
        assertEquals(ShowType.Modal, p.getOpenStyle().getShowType());
        assertEquals(nc, p.getCustomParams().get("selectedId"));
        assertEquals("cim_deposit", p.getCustomParams().get("entityName"));
        // NEW is saved while the modal form is open, so only the reload on close can bring it into
        // the grid.
        dep("NEW", orgA, "NC", 1);
        f.close();
        assertEquals(List.of("NEW", "NC1", "TS1"), rows(v));
        // The selection stays on NC1, which moves from row 0 to row 1 behind NEW, so it follows
        // the bill rather than the row index.
        assertArrayEquals(new int[]{1}, grid(v).getSelectRows());
    }

    @Test
    void syncStatusPassesSelectedIdsAndReloadsKeepingSelection() {
        long a = dep("A", orgA, "BP", 2);
        long b = dep("B", orgA, "OS", 3);
        FormView v = open();
        OperateOption opt = OperateOption.create();
        assertFalse(v.invokeOperation("syncstatus", opt).isSuccess());
        select(v, 0, 1);
        assertTrue(v.invokeOperation("syncstatus", opt).isSuccess());
        // The selected bill ids reach the option as a bracketed, comma-separated string in grid
        // order.
        assertEquals("[" + a + "," + b + "]", opt.getVariableValue("selectRowId"));
        dep("NEW", orgA, "NC", 1);
        v.invokeOperation("syncstatus", opt);
        assertEquals(List.of("NEW", "A", "B"), rows(v));
        // A and B stay selected after the reload and shift down to rows 1 and 2 behind NEW.
        assertArrayEquals(new int[]{1, 2}, grid(v).getSelectRows());
        dep("NEWER", orgA, "NC", 0);
        v.invokeOperation("refresh");
        assertEquals("NEWER", rows(v).get(0));
    }

    @Test
    void modifyRecordListsRecordsOfSelectedBill() {
        long a = dep("A", orgA, "NC", 2);
        FormView v = open();
        // With no row selected, modifyrecord opens no form.
        v.invokeOperation("modifyrecord");
        assertTrue(v.getShownForms().isEmpty());
        select(v, 0);
        v.invokeOperation("modifyrecord");
        ListShowParameter p = (ListShowParameter) v.getShownForms().get(0).getFormShowParameter();
        assertEquals("cim_modifystatus", p.getBillFormId());
        assertEquals("bos_list", p.getFormId());
        assertEquals(a, p.getCustomParams().get("selectedId"));
        assertEquals("cim_deposit", p.getCustomParams().get("entityName"));
    }

    @Test
    void billNoLinkOpensBillReadOnlyInNewTab() {
        dep("A", orgA, "NC", 2);
        long b = dep("B", orgA, "NC", 1);
        FormView v = open();
        // Only the billno column is a link that opens a form; clicking org shows nothing.
        v.clickEntryHyperLink("org", 0);
        assertTrue(v.getShownForms().isEmpty());
        v.clickEntryHyperLink("billno", 0);
        FormView bill = v.getShownForms().get(0);
        BillShowParameter p = (BillShowParameter) bill.getFormShowParameter();
        assertEquals("cim_deposit", p.getFormId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        assertEquals(ShowType.MainNewTabPage, p.getOpenStyle().getShowType());
        assertEquals("定期存款", p.getCaption());
        // Row 0 is B, the newer bill, so the opened bill must be B.
        assertEquals(b, bill.getModel().getDataEntity().getLong("id"));
    }

    @Test
    void withoutCurrentOrgAllAuthorisedOrgsAreListed() {
        // An org id of 0 widens the list to all authorised orgs. A1 and B1 come back newest first,
        // and C1 stays out.
        RequestContext.get().setOrgId(0L);
        dep("A1", orgA, "NC", 1);
        dep("B1", orgB, "NC", 2);
        dep("C1", orgC, "NC", 1);
        assertEquals(List.of("A1", "B1"), rows(open()));
    }
}
