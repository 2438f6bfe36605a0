/*
 * Configures the expiry warning card for cim_deposit bills. It shows the listed fields, filters on
 * expiredate, and keeps only audited bills whose bizstatus is subscribing, subscribed, partly
 * subscribed or pledging, limited to the main orgs the user is authorized for in this app.
 */
package kd.tmc.cim.formplugin.home;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * 存单到期预警
 *
 */
public class CimDepositExpireWarnPlugin extends AbstractExpireWarnPlugin {
    /**
     * Field names are joined with bare commas because the base class splits on ","; a space would
     * break the match with the grid keys. id must stay in the list for the row hyperlink.
     */
    private static final String SELECT_FIELD =
            "org," +
                    "billno," +
                    "finorginfo," +
                    "amount," +
                    "intdate," +
                    "expiredate," +
                    "currency," +
                    "id";
    public static final String ENTITY_NAME = "cim_deposit";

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
        QFilter filter = new QFilter("billstatus", "=",BillStatusEnum.AUDIT.getValue())
                .and(new QFilter("bizstatus","in", Arrays.asList(FinServiceStatusEnum.subscribe_ing.getValue(),
                        FinServiceStatusEnum.subscribe_done.getValue(),
                        FinServiceStatusEnum.subscribe_part.getValue(),
                        FinServiceStatusEnum.pledge_ing.getValue())));

        String appId = this.getView().getFormShowParameter().getAppId();
        // The authorized-org filter is ANDed onto the status filter, so a bill must pass both
        // conditions.
        QFilter authMainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(appId, ENTITY_NAME);
        return filter.and(authMainOrgFilter);
    }
}
