/*
 * Configures the expiry warning card for cim_finsubscribe bills. It filters on expiredate and
 * keeps audited bills whose finservicestatus is not subscribe_end or subscribe_fail, limited to
 * the main orgs the user is authorized for in this app.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 理财产品到期预警
 *
 */
public class CimFinsubExpireWarnPlugin extends AbstractExpireWarnPlugin {

    /**
     * This list follows the same comma rule as the deposit card but shows valuedate in place of
     * intdate. id is kept for the row hyperlink.
     */
    private static final String SELECT_FIELD =
            "org," +
                    "billno," +
                    "finorginfo," +
                    "amount," +
                    "valuedate," +
                    "expiredate," +
                    "currency," +
                    "id";
    public static final String ENTITY_NAME = "cim_finsubscribe";

    @Override
    public String getExpireDateFieldName() {
        return "expiredate";
    }

    @Override
    public String getSelectedField() {
        return SELECT_FIELD;
    }

    @Override
    public String getEntityName() {
        return ENTITY_NAME;
    }

    @Override
    public QFilter getCustomFilter() {
        // Status is filtered by exclusion, so any finservicestatus other than the two listed
        // values appears in the warning list.
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("finservicestatus", "not in", Arrays.asList(FinServiceStatusEnum.subscribe_end.getValue(),
                        FinServiceStatusEnum.subscribe_fail.getValue())));

        String appId = this.getView().getFormShowParameter().getAppId();
        QFilter authMainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, ENTITY_NAME);
        return filter.and(authMainOrgFilter);
    }


}
