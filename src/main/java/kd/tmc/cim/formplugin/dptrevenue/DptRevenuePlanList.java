/*
 * Backs the deposit maturity revenue plan list. It limits the list to fixed, structured, large and
 * notice deposit investment types, and adds an organization permission filter from DepositHelper
 * after the parent filters. It handles the "check_loan" operation by opening the selected deposit
 * read-only in a new main tab. The form to open is chosen per row by getBillFormId, which loads
 * the deposit's investment variety and organization info and picks between the settlement-center
 * forms and the ordinary deposit forms.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.Optional;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.formplugin.deposit.AbstractDepositList;
import kd.tmc.fbp.common.enums.InvestTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 存款-到期收益计划列表插件
 */
public class DptRevenuePlanList extends AbstractDepositList {
    @Override
    public String[] chooseInvestType() {
        return new String[]{InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue(), InvestTypeEnum.notice.getValue()};
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String appId = this.getView().getFormShowParameter().getAppId();
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        // A null filter adds nothing, so only the conditions set by super.setFilter apply.
        QFilter baseFilter = DepositHelper.getRevPlanAuthedOrgIds(appId, formId);
        if (null != baseFilter) {
            e.getQFilters().add(baseFilter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        switch (operateKey) {
            case "check_loan":
                // 查看存款单
                BillShowParameter param = new BillShowParameter();
                Long selectedId = this.getSelectedId();
                // With no selected row nothing opens and the operation ends without a message.
                if (EmptyUtil.isNoEmpty(selectedId)) {
                    param.setPkId(selectedId);
                    param.setFormId(getBillFormId(selectedId));
                    param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    param.setBillStatus(BillOperationStatus.VIEW);
                    param.setStatus(OperationStatus.VIEW);
                    this.getView().showForm(param);
                }
                break;
            default:
                super.afterDoOperation(args);
                break;
        }
    }

    /**
     * 根据是否结算中心单据及投资品种的投资类型，打开对应的存款单或通知存款单
     */
    private String getBillFormId(Long selectedId) {
        // There are four outcomes: a settlement-center notice deposit gives ifm_notice_deposit,
        // other settlement-center bills give ifm_deposit, other notice deposits give
        // cim_noticedeposit, and everything else gives cim_deposit.
        String formId = "";
        // 加载存款单
        DynamicObject depositBill = TmcDataServiceHelper.loadSingle("cim_deposit", "investvarieties,finorginfo", new QFilter[]{new QFilter("id", "=", selectedId)});
        boolean isSettCenter = DepositHelper.isSettleCenterBill(depositBill);
        // A deposit without an investment variety yields an empty type string rather than a null,
        // so the isNotice checks below always receive a value.
        String investType = Optional.ofNullable(depositBill.getDynamicObject("investvarieties")).map(r -> r.getString("investtype")).orElse("");
        if (isSettCenter) {
            if (InvestTypeEnum.isNotice(investType)) {
                formId = "ifm_notice_deposit";
            } else {
                formId = "ifm_deposit";
            }
        } else {
            if (InvestTypeEnum.isNotice(investType)) {
                formId = "cim_noticedeposit";
            } else {
                formId = "cim_deposit";
            }
        }
        return formId;
    }
}
