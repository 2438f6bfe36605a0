// Example: does the host's part for one job, the deposit expiry home card, and prints its rows.
package example;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.DataStore;

public class DepositExpireCardExample {
    public static void main(String[] args) {
        // Each save returns the new record's id, and later records store it as a reference: the
        // org's base currency points at the CNY row, and every deposit points at the org, the
        // currency, the bank and the fixed-deposit variety.
        long cny = save("bd_currency", "number", "CNY", "name", "Renminbi", "amtprecision", 2);
        long org = save("bos_org", "number", "HQ", "name", "Head office", "basecurrency", cny);
        long bank = save("bd_finorginfo", "number", "B01", "name", "City Bank");
        long fixed = save("cim_investvarieties", "number", "FD", "name", "Fixed deposit", "investtype", "fixed");
        // The user, the current org and the org list are set before the card opens, so the card
        // runs for this user with HQ as its only authorized org.
        RequestContext.get().setCurrUserId(1L);
        RequestContext.get().setOrgId(org);
        RequestContext.get().setAuthorizedOrgIds(List.of(org));
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        String[][] bills = {{"DP-001", "subscribe_done"}, {"DP-002", "pledge_ing"}, {"DP-003", "subscribe_end"}};
        for (int i = 0; i < bills.length; i++) {
            // Expiry dates fall on days 1, 10 and 19 of the current month (i × 9 days after the
            // first), so all three lie in this month; each interest date is one year earlier, and
            // the amounts are 100000, 200000 and 300000.
            LocalDate expire = first.plusDays(i * 9L);
            save("cim_deposit", "billno", bills[i][0], "billstatus", "C", "bizstatus", bills[i][1], "org", org,
                    "currency", cny, "finorginfo", bank, "investvarieties", fixed, "amount", 100000 * (i + 1),
                    "intdate", date(expire.minusYears(1)), "expiredate", date(expire));
        }

        FormShowParameter p = new FormShowParameter();
        p.setFormId("cim_depositexpirewarn");
        // The range is posted before the refresh click, so the refresh reads "thismonth"; the rows
        // are then read from the card's model.
        FormView card = (FormView) FormView.open(p);
        card.postValue("expireday", "thismonth");
        card.clickControl("refresh_btn");
        System.out.println(card.getNotifications());
        for (DynamicObject row : card.getModel().getEntryEntity("entryentity")) {
            System.out.printf("%s  %s  %s  %s  expires %tF%n", row.getString("billno"), row.getString("org.name"),
                    row.getString("finorginfo.name"), row.getBigDecimal("amount"), row.getDate("expiredate"));
        }
    }

    /**
     * fieldValues alternates field name and value, so an odd count throws at fieldValues[i + 1];
     * the saved id is cast to Long.
     */
    private static long save(String entity, Object... fieldValues) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return (Long) DataStore.save(obj);
    }

    /**
     * Turns a date into midnight in the JVM's default zone, the same zone the expiry dates are
     * built in.
     */
    private static Date date(LocalDate d) {
        return Date.from(d.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
