/*
 * Configures the list of subscription records used for revenue planning: it narrows the rows
 * shown, narrows the values offered by two common filter columns, and opens a selected record
 * read-only on request. setFilter adds one combined row filter to every query.
 * addCustomFilterForFilterCol limits the candidate values of the variety and org filter columns.
 * filterContainerInit resets the org column's default after the base class sets up the container,
 * and afterDoOperation reacts only to the trackfinsubscribe operation.
 */
package kd.tmc.cim.formplugin.finsubscribe;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.RedeemWayEnum;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;

public class FinSubscribeRevePlanList extends AbstractTmcBillBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        // Rows redeemed by copies are excluded; the org permission filter and the ended-status
        // condition are then ANDed onto this same filter, so a row must pass all three.
        QFilter qFilter = new QFilter("redeemway", "!=", RedeemWayEnum.copies_redeem.getValue());
        QFilter authMainOrgFilter = TmcOrgDataHelper.getAuthMainOrgFilter(this.getView().getFormShowParameter().getAppId(), "cim_finsubscribe");
        // A null permission filter adds no org restriction.
        if (null != authMainOrgFilter) {
            qFilter.and(authMainOrgFilter);
        }
        qFilter.and("finservicestatus", "!=", FinServiceStatusEnum.subscribe_end.getValue());
        e.getQFilters().add(qFilter);
    }

    @Override
    protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
        List<QFilter> filters = new ArrayList<>(1);
        switch (fieldName) {
            case "investvarieties.name":
                // Only investment varieties of the finance type are offered as values for this
                // column.
                filters.add(new QFilter("investtype", "=", InvestTypeEnum.finance));
                break;
            case "org.name":
                List<Long> orgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(),
                        this.getView().getFormShowParameter().getAppId(),
                        "cim_finsubscribe", "47150e89000000ac");
                // When the helper returns null the org column gets no extra condition; every other
                // field name returns an empty list.
                if (null != orgIds) {
                    filters.add(new QFilter("id", "in", orgIds));
                }
                break;
            default:
                break;
        }
        return filters;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        for (FilterColumn filterColumn : args.getCommonFilterColumns()) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            switch (commonFilter.getFieldName()) {
                case "org.name":
                    // Runs after the base class has initialised the container, so it replaces
                    // whatever default the org column was given there.
                    commonFilter.setDefaultValue("");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "trackfinsubscribe":
               BillShowParameter param = new BillShowParameter();
               Long selectedId = getSelectedId();
                // Nothing opens when no row id is selected; otherwise the record opens in
                // view-only state in a new main tab.
                if (EmptyUtil.isNoEmpty(selectedId)) {
                    param.setPkId(selectedId);
                   param.setFormId("cim_finsubscribe");
                   param.getOpenStyle().setShowType(ShowType.MainNewTabPage);// 新开打开
                   param.setBillStatus(BillOperationStatus.VIEW);
                   param.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(param);
                }
         }
    }
}
