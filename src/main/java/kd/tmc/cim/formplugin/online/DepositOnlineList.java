/*
 * Supplies AbstractOnlineList with the settings of the online deposit confirmation list over
 * cim_deposit. These are its caption, the fields queried for each row, a filter on the investment
 * variety's type, the modal status-change form and the filter-panel columns. getOperateStatus
 * reads one bill's bank status directly from the store by id.
 */
package kd.tmc.cim.formplugin.online;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.InvestTypeEnum;

/**
 * @description: 定期存款交易确认单列表插件 (page cim_online_deposit, bills cim_deposit)
 */
public class DepositOnlineList extends AbstractOnlineList {

    @Override
    protected String getEntityCaption() {
        return ResManager.loadKDString("\u5b9a\u671f\u5b58\u6b3e", "DepositOnlineList_0", "tmc-cim-formplugin");
    }

    @Override
    protected String[] getQueryAttributes() {
        return new String[]{"id", "billno", "org", "finorginfo", "currency", "amount", "bebankstatus", "submittime"};
    }

    // Deposits other than notice deposits, which have their own bill.
    @Override
    protected QFilter getInvestTypeQFilter() {
        return new QFilter("investvarieties.investtype", "in",
                new String[]{InvestTypeEnum.fixed.getValue(), InvestTypeEnum.structure.getValue(), InvestTypeEnum.huge.getValue()});
    }

    @Override
    protected String getModifyFormId() {
        return "cim_modifystatus";
    }

    @Override
    protected ShowType getShowType() {
        return ShowType.Modal;
    }

    @Override
    protected List<String> getCommonFilterColumns() {
        // The org column's path is built from getBillMainBizeOrg rather than fixed, so a value of
        // org gives org.name.
        return Arrays.asList(getBillMainBizeOrg() + ".name", "finorginfo.name", "bebankstatus", "submittime");
    }

    @Override
    protected String getOperateStatus(Long selectedId) {
        // Queries only bebankstatus, and a missing id yields null instead of an exception.
        DynamicObject bill = QueryServiceHelper.queryOne(getEntityName(), "bebankstatus", new QFilter[]{new QFilter("id", "=", selectedId)});
        return bill == null ? null : bill.getString("bebankstatus");
    }
}
