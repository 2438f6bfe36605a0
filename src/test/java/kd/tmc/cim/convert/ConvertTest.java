/*
 * Pushes subscription bills through the conversion service and checks the fields it fills on pay
 * bills, redeem bills and renewal subscriptions. push converts the given bills in order and can
 * pass a redeem bill id as a string option variable. ref reads the key of a base-data reference,
 * and assertDec compares decimals by value, so scale is ignored.
 */
package kd.tmc.cim.convert;

import static kd.tmc.cim.TestData.date;
import static kd.tmc.cim.TestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.tmc.cim.TestData;

class ConvertTest {
    private static final String FS = "cim_finsubscribe", RD = "cim_redeem";

    @BeforeEach
    void setUp() {
        // The current org is 1, and it is authorised for itself.
        TestData.reset(1L, 1L);
    }

    private static List<DynamicObject> push(String src, String tgt, Object redeemBillId, DynamicObject... bills) {
        OperateOption op = OperateOption.create();
        if (redeemBillId != null) {
            // The variable is set only when an id is given, so the no-rule path sees no variable
            // at all.
            op.setVariableValue("redeembillid", redeemBillId.toString());
        }
        return ConvertServiceHelper.push(src, tgt, Arrays.stream(bills).map(DynamicObject::getPkValue).toList(), op);
    }

    private static Object ref(DynamicObject bill, String field) {
        DynamicObject v = bill.getDynamicObject(field);
        return v == null ? null : v.getPkValue();
    }

    private static void assertDec(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test  // pay bill: JSFS04 (the enabled one) when empty, none for write-off status A, a mapped one kept
    void subscriptionToPayBill() {
        // A disabled JSFS04 is saved first, so picking it instead of the enabled one would fail
        // the check below.
        save("bd_settlementtype", "number", "JSFS04", "enable", "0");
        DynamicObject jsfs04 = save("bd_settlementtype", "number", "JSFS04", "enable", "1");
        DynamicObject other = save("bd_settlementtype", "number", "JSFS01", "enable", "1");
        DynamicObject plain = save(FS, "bankwriteoffstatus", "B"), done = save(FS, "bankwriteoffstatus", "A"),
                set = save(FS, "settletype", other);
        List<DynamicObject> pays = push(FS, "pay_bill", null, plain, done, set);
        // Pay bills come back in the pushed order, each linked to its source by sourcebillid.
        assertEquals(List.of(plain.getPkValue(), done.getPkValue(), set.getPkValue()),
                pays.stream().map(p -> p.get("sourcebillid")).toList());
        assertEquals(jsfs04.getPkValue(), ref(pays.get(0), "settletype"));
        // Write-off status A leaves the settlement type empty rather than defaulting it.
        assertNull(ref(pays.get(1), "settletype"));
        assertEquals(other.getPkValue(), ref(pays.get(2), "settletype"));
    }

    @Test  // redeem bill: link, settlement account, first redeem, principal+interest renewal by amount
    void subscriptionToRedeemBill() {
        DynamicObject acct = save("bd_accountbanks", "bankaccountnumber", "6222");
        DynamicObject sub = save(FS, "billno", "FS1", "settleaccount", acct, "finaccount", "F1",
                "expireredeposit", "PRINCIPALINTREDEPOSIT", "redeemway", "amount_redeem", "expiredate", date("2024-06-30"));
        DynamicObject r = push(FS, RD, null, sub).get(0);
        assertEquals("FS1", r.getString("finbillno.billno"));
        // billno is not copied; the subscription's number lands in finbillno instead.
        assertEquals("", r.getString("billno"));
        // The receiving account comes from settleaccount, as its number in text and as the account
        // reference.
        assertEquals("6222", r.getString("recaccount"));
        assertEquals(acct.getPkValue(), ref(r, "recaccountf7"));
        // With no earlier redeem, the count starts at 1 and there is no last redeem date.
        assertEquals(1, r.getInt("count"));
        assertNull(r.getDate("lastredeemdate"));
        // A principal-and-interest renewal by amount sets all three flags.
        assertTrue(r.getBoolean("isrenewal") && r.getBoolean("isrollcapital") && r.getBoolean("isrevenue"));
        assertEquals(date("2024-06-30"), r.getDate("expiredate"));
    }

    @Test  // finaccount fallback, count from the latest earlier redeem, each expireredeposit value by copies
    void redeemBillBranches() {
        DynamicObject acct = save("bd_accountbanks", "bankaccountnumber", "6222");
        // There is no settleaccount here, so the account falls back to finaccount and
        // finaccountf7.
        DynamicObject b = save(FS, "finaccount", "F2", "finaccountf7", acct, "expireredeposit", "PRINCIPALREDEPOSIT",
                "redeemway", "copies_redeem", "iopv", "1.05");
        DynamicObject c = save(FS, "expireredeposit", "PRINCIPALINTREDEPOSIT", "redeemway", "copies_redeem", "iopv", "1.2");
        DynamicObject d = save(FS, "expireredeposit", "", "redeemway", "copies_redeem", "iopv", "1.3");
        // Of b's two earlier redeems, the later-created one (count 2) gives count 3, and its
        // redeemdate becomes lastredeemdate. c's single redeem with count 7 gives 8, and d has
        // none, so it starts at 1.
        save(RD, "finbillno", b, "createtime", date("2024-01-01"), "count", 1, "redeemdate", date("2024-01-01"));
        save(RD, "finbillno", b, "createtime", date("2024-03-01"), "count", 2, "redeemdate", date("2024-02-28"));
        save(RD, "finbillno", c, "createtime", date("2024-05-01"), "count", 7, "redeemdate", date("2024-05-01"));
        List<DynamicObject> rs = push(FS, RD, null, b, c, d);
        DynamicObject rb = rs.get(0), rc = rs.get(1), rd = rs.get(2);
        assertEquals("F2", rb.getString("recaccount"));
        assertEquals(acct.getPkValue(), ref(rb, "recaccountf7"));
        assertEquals(3, rb.getInt("count"));
        assertEquals(date("2024-02-28"), rb.getDate("lastredeemdate"));
        assertEquals(8, rc.getInt("count"));
        assertEquals(1, rd.getInt("count"));
        assertTrue(rb.getBoolean("isrenewal"));
        // A principal-only renewal sets isrenewal alone. renewaliopv copies iopv, while
        // renewalcopies stays 0.
        assertFalse(rb.getBoolean("isrollcapital") || rb.getBoolean("isrevenue"));
        assertDec("1.05", rb.get("renewaliopv"));
        assertDec("0", rb.get("renewalcopies"));
        assertTrue(rc.getBoolean("isrenewal") && rc.getBoolean("isrollcapital"));
        // By copies, a principal-and-interest renewal does not set isrevenue, unlike the by-amount
        // case above.
        assertFalse(rc.getBoolean("isrevenue"));
        assertDec("1.2", rc.get("renewaliopv"));
        // An empty expireredeposit sets no flag and leaves renewaliopv at 0.
        assertFalse(rd.getBoolean("isrenewal") || rd.getBoolean("isrollcapital") || rd.getBoolean("isrevenue"));
        assertDec("0", rd.get("renewaliopv"));
    }

    // renewal from the subscription (no rule from a redeem bill): latest redeem by amount; a given redeembillid wins,
    // here by copies; planamount recomputed each time
    @Test
    void subscriptionRenewalBranches() {
        DynamicObject sub = save(FS, "term", "6m", "amount", 1000, "planrevenue", "3.65", "basis", 365,
                "intdate", date("2023-01-01"), "expiredate", date("2023-12-31"));
        // This redeem was created earlier and is by copies, so it wins only when its id is passed.
        DynamicObject old = save(RD, "finbillno", sub, "redeemway", "copies_redeem", "createtime", date("2024-01-01"),
                "redeemdate", date("2024-01-01"), "renewalcopies", 10, "renewaliopv", 2);
        save(RD, "finbillno", sub, "redeemway", "amount_redeem", "createtime", date("2024-03-01"),
                "redeemdate", date("2024-03-01"), "renewalamount", 2000);
        // With no redeembillid, the latest-created redeem (by amount) drives the renewal. Its
        // redeemdate becomes both intdate and valuedate, expiredate adds the 6m term, and amount
        // and surplusamount take renewalamount 2000.
        DynamicObject f = push(FS, FS, null, sub).get(0);
        assertEquals(date("2024-03-01"), f.getDate("intdate"));
        assertEquals(date("2024-03-01"), f.getDate("valuedate"));
        assertEquals(date("2024-09-01"), f.getDate("expiredate"));
        assertDec("2000", f.get("amount"));
        assertDec("2000", f.get("surplusamount"));
        // 36.80 matches 2000 × 3.65% × 184 days from the new intdate to expiredate, divided by
        // basis 365.
        assertDec("36.80", f.get("planamount"));
        // Passing old's id picks the copies branch. purchasedate is its redeemdate, expiredate is
        // six months later, and 10 copies at iopv 2 give amount 20.
        f = push(FS, FS, old.getPkValue(), sub).get(0);
        assertEquals(date("2024-01-01"), f.getDate("purchasedate"));
        assertEquals(date("2024-07-01"), f.getDate("expiredate"));
        assertDec("10", f.get("buycopies"));
        assertDec("10", f.get("surpluscopies"));
        assertDec("2", f.get("iopv"));
        assertDec("20", f.get("amount"));
        assertDec("1.09", f.get("planamount"));
        // Pushing a redeem bill back to a subscription yields nothing.
        assertTrue(push(RD, FS, old.getPkValue(), old).isEmpty());
    }
}
