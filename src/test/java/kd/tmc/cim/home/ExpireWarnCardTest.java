/*
 * Tests the home cards that list deposits and subscriptions close to expiry. A card shows only
 * audited bills of the current org, and only when that org is authorized, limited to certain
 * business states and to the expiry window picked in expireday. Refresh reloads the rows for the
 * window after checking its inputs. Clicking a bill number opens the bill read-only. Dates are
 * built from TODAY, so the cases hold on whatever day the tests run.
 */
package kd.tmc.cim.home;

import static org.junit.jupiter.api.Assertions.*;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.tmc.cim.TestData;

class ExpireWarnCardTest {
    /**
     * Taken once when the class loads, so every date in a test refers to the same today.
     */
    static final LocalDate TODAY = LocalDate.now();
    long orgA, orgB;

    @BeforeEach
    void setUp() {
        TestData.reset(0L);
        orgA = TestData.save("bos_org", "name", "A").getLong("id");
        orgB = TestData.save("bos_org", "name", "B").getLong("id");
        RequestContext.get().setOrgId(orgA);
        RequestContext.get().setAuthorizedOrgIds(Arrays.asList(orgA));
    }

    /**
     * Midnight of the day in the JVM's default zone, matching how expiry dates are stored here.
     */
    static Date day(LocalDate d) { return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant()); }

    long bill(String entity, String no, LocalDate expire, String status, String state, long org) {
        // Deposits keep their state in bizstatus, every other entity in finservicestatus.
        return TestData.save(entity, "billno", no, "org", org, "billstatus", status, "amount", 100, "expiredate", day(expire),
                "cim_deposit".equals(entity) ? "bizstatus" : "finservicestatus", state).getLong("id");
    }

    long deposit(String no, LocalDate expire) { return bill("cim_deposit", no, expire, "C", "subscribe_done", orgA); }

    static FormView open(String formId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        return (FormView) FormView.open(p);
    }

    static List<String> rows(FormView v) {
        // Bill numbers are sorted so the checks do not depend on the card's row order.
        return v.getModel().getEntryEntity("entryentity").stream().map(r -> r.getString("billno")).sorted().collect(Collectors.toList());
    }

    static List<String> refresh(FormView v, Object... fieldValues) {
        for (int i = 0; i < fieldValues.length; i += 2) {
            v.postValue((String) fieldValues[i], fieldValues[i + 1]);
        }
        // Old notifications are cleared before the click, so afterwards the view holds only what
        // this refresh raised.
        v.getNotifications().clear();
        v.clickControl("refresh_btn");
        return rows(v);
    }

    @Test
    void depositCardListsOpenAuthorisedBillsOfTheWindowAndLinksToThem() {
        // Another day of this month: the 1st, or the 2nd when today is the 1st.
        LocalDate otherDayThisMonth = TODAY.withDayOfMonth(TODAY.getDayOfMonth() == 1 ? 2 : 1);
        long d1 = deposit("D1", TODAY);
        bill("cim_deposit", "D2", TODAY, "C", "subscribe_ing", orgA);
        bill("cim_deposit", "D3", TODAY, "C", "subscribe_part", orgA);
        bill("cim_deposit", "D4", TODAY, "C", "pledge_ing", orgA);
        deposit("D5", otherDayThisMonth);
        bill("cim_deposit", "X1", TODAY, "C", "subscribe_end", orgA);
        bill("cim_deposit", "X2", TODAY, "B", "subscribe_done", orgA);
        bill("cim_deposit", "X3", TODAY, "C", "subscribe_done", orgB);
        // The first day of next month lies outside this month's window.
        deposit("X4", TODAY.plusMonths(1).withDayOfMonth(1));
        int openDataSets = DataSet.openCount();
        FormView card = open("cim_depositexpirewarn");
        // On opening the card lists the four bills expiring today in the done, in-progress, partly
        // redeemed and pledging states. It leaves out the settled, submitted and other-org bills,
        // and D5 later this month.
        assertEquals(List.of("D1", "D2", "D3", "D4"), rows(card));
        DynamicObject row = card.getModel().getEntryRowEntity("entryentity", 0);
        assertEquals(orgA, row.getDynamicObject("org").getLong("id"));
        assertEquals(List.of("D1", "D2", "D3", "D4", "D5"), refresh(card, "expireday", "thismonth"));
        assertEquals(List.of("success: 刷新成功。"), card.getNotifications());
        // Opening and refreshing the card close every DataSet they open.
        assertEquals(openDataSets, DataSet.openCount());
        // The first entry row is D1's; its link opens D1 in view mode.
        card.clickEntryHyperLink("billno", 0);
        FormView bill = card.getShownForms().get(0);
        assertEquals(OperationStatus.VIEW, bill.getFormShowParameter().getStatus());
        assertEquals(d1, bill.getModel().getDataEntity().getLong("id"));
        // working in org B, where the user lacks the permission: neither the open nor a refresh loads rows
        RequestContext.get().setOrgId(orgB);
        card = open("cim_depositexpirewarn");
        assertEquals(List.of(), rows(card));
        assertEquals(List.of(), refresh(card, "expireday", "thismonth"));
        assertEquals(List.of(), card.getNotifications());
        // With no authorized orgs at all, the card is empty even for org A.
        RequestContext.get().setAuthorizedOrgIds(List.of());
        assertEquals(List.of(), rows(open("cim_depositexpirewarn")));
    }

    void assertWindow(FormView card, List<String> rows, List<LocalDate> in, List<LocalDate> out) {
        in.forEach(d -> assertTrue(rows.contains(d.toString()), d + " in"));
        out.forEach(d -> assertFalse(rows.contains(d.toString()), d + " out"));
        assertEquals(List.of("success: 刷新成功。"), card.getNotifications());
    }

    @Test
    void windowsAndCustomInputChecks() {
        LocalDate mon = TODAY.with(DayOfWeek.MONDAY), next = TODAY.plusMonths(1).withDayOfMonth(1);
        // Index 0 is the Sunday before this week, 1 to 2 span this week, 3 to 4 next week and 5
        // the Monday after. 6 to 9 bound next month. The rest are yesterday, today plus 10 and 11,
        // a year ago and 29 days ago.
        List<LocalDate> days = List.of(mon.minusDays(1), mon, mon.plusDays(6), mon.plusDays(7), mon.plusDays(13), mon.plusDays(14),
                next.minusDays(1), next, next.plusMonths(1).minusDays(1), next.plusMonths(1), TODAY.minusDays(1),
                TODAY.plusDays(10), TODAY.plusDays(11), TODAY.minusYears(1), TODAY.minusDays(29));
        // distinct() because some of these dates can fall on the same day; each bill is numbered
        // by its expiry date.
        days.stream().distinct().forEach(d -> deposit(d.toString(), d));
        FormView card = open("cim_depositexpirewarn");
        // Weeks run Monday to Sunday inclusive and months run from the 1st to their last day.
        assertWindow(card, refresh(card, "expireday", "thisweek"), days.subList(1, 3), List.of(days.get(0), days.get(3)));
        assertWindow(card, refresh(card, "expireday", "nextweek"), days.subList(3, 5), List.of(days.get(2), days.get(5)));
        assertWindow(card, refresh(card, "expireday", "nextmonth"), days.subList(7, 9), List.of(days.get(6), days.get(9)));
        // A custom count of 10 days takes bills expiring from today up to today plus 10, not
        // yesterday or today plus 11.
        assertWindow(card, refresh(card, "expireday", "customday", "day", 10), List.of(TODAY.plusDays(10)),
                List.of(TODAY.plusDays(11), TODAY.minusDays(1)));
        assertTrue(card.getControl("day").isMustInput());
        // 0 and 366 are both refused; the count must be between 1 and 365.
        for (int bad : new int[]{0, 366}) {
            refresh(card, "day", bad);
            assertEquals(List.of("tip: 请填写提前预警天数，范围为1~365天"), card.getNotifications());
        }
        refresh(card, "expireday", "customrange");
        // A custom range with no dates is refused, and the day count is no longer mandatory.
        assertEquals(List.of("tip: 到期日期必填。"), card.getNotifications());
        assertFalse(card.getControl("day").isMustInput());
        refresh(card, "custexpireenddate", day(TODAY.minusDays(1)), "custexpirestartdate", day(TODAY));
        assertEquals(List.of("tip: 起始日期不能大于截止日期。"), card.getNotifications());
        // Without a start date the range is open below: a bill expiring a year ago is listed,
        // while one 29 days ago is after the end date of today minus 30.
        assertWindow(card, refresh(card, "custexpirestartdate", null, "custexpireenddate", day(TODAY.minusDays(30))),
                List.of(TODAY.minusYears(1)), List.of(TODAY.minusDays(29)));
    }

    @Test
    void subscriptionCardListsAuditedUnfinishedSubscriptions() {
        bill("cim_finsubscribe", "S1", TODAY, "C", "subscribe_done", orgA);
        bill("cim_finsubscribe", "S2", TODAY, "C", "subscribe_ing", orgA);
        bill("cim_finsubscribe", "X1", TODAY, "C", "subscribe_end", orgA);
        bill("cim_finsubscribe", "X2", TODAY, "C", "subscribe_fail", orgA);
        bill("cim_finsubscribe", "X3", TODAY, "A", "subscribe_done", orgA);
        bill("cim_finsubscribe", "X4", TODAY, "C", "subscribe_done", orgB);
        FormView card = open("cim_finsubexpirewarn");
        // Audited subscriptions in the done or in-progress states are listed; settled, failed,
        // saved and other-org bills are not.
        assertEquals(List.of("S1", "S2"), rows(card));
        card.clickEntryHyperLink("billno", 1);
        assertEquals("cim_finsubscribe", card.getShownForms().get(0).getFormId());
    }
}
