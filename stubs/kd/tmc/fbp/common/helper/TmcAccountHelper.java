// Stand-in for the shared treasury base library: company bank accounts (bd_accountbanks).
package kd.tmc.fbp.common.helper;

import kd.bos.orm.query.QFilter;

public class TmcAccountHelper {

    // Accounts of the org: bd_accountbanks.company (-> bos_org) is the owning org.
    public static QFilter getAccountBankFilterByOrg(long orgId) {
        return new QFilter("company", "=", orgId);
    }
}
