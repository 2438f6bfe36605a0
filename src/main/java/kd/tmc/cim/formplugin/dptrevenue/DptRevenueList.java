/*
 * Customizes the deposit revenue bill list: it clears the default organization filter, limits rows
 * by the financial institution type that suits the list's form, hides bills already referenced by
 * batch revenue bills, and checks two push operations before they run. setFilter builds its type
 * filter once per page and stores it Base64-serialized in the page cache under dptRevenueFilter,
 * so later refreshes reuse it. The exclusion set from getIntIds is rebuilt on every refresh. Both
 * push checks read the id from getSelectedId and cancel the operation when it is empty.
 */
package kd.tmc.cim.formplugin.dptrevenue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * @Description 存款收益单-单据列表插件
 */
public class DptRevenueList extends AbstractTmcListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // DepositHelper drops filter columns for the form shown in billlistap before the
        // organization default is cleared.
        DepositHelper.removeSpareFilter(args, ((BillList) this.getControl("billlistap")).getBillFormId());
        // 默认组织为空
        List<FilterColumn> filterColumns = args.getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumns) {
            String fieldName = filterColumn.getFieldName();
            if (StringUtils.equals("org.name", fieldName)) {
                // Only the first org.name column is cleared; the break leaves any later column
                // with its default.
                filterColumn.setDefaultValue("");
                break;
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            // pushifmrevenue only needs a selection, while push2rec also checks the loaded bill.
            case "pushifmrevenue": {
                Long selectedId = getSelectedId();
                if (EmptyUtil.isEmpty(selectedId)) {
                    args.setCancel(true);
                }
                break;
            }
            case "push2rec":
                validateBeforePushRec(args);
                break;
            default:
                break;
        }
    }


    /**
     * @Description 根据金融机构类别设置单据列表的过滤条件，并排除已被批量收益单引用的单据
     * @param e 过滤事件对象
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter filter = null;
        // Once cached, the filter is never rebuilt for this page, so a change in
        // DepositHelper.isCimRelateAppSet shows only on a new page.
        String finorgTypeFilter = getPageCache().get("dptRevenueFilter");
        if (EmptyUtil.isNoEmpty(finorgTypeFilter)) {
            filter = (QFilter) SerializationUtils.deSerializeFromBase64(finorgTypeFilter);
        } else {
            String entityName = getDataEntityName();
            // For ifm lists, only type 1 institutions pass, with data source ifm, or cim rows
            // whose confirmstatus is yetconfirm.
            if(StringUtils.startsWith(entityName, "ifm")){
                filter = new QFilter("finorginfo.finorgtype.type", "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
                filter.and(new QFilter("datasource", "=", "ifm").or(new QFilter("datasource", "=", "cim").and(new QFilter("confirmstatus", "=", "yetconfirm"))));
            } else if (!DepositHelper.isCimRelateAppSet()) {
                // Without the related app setting, type 1 institutions are hidden; with it, 1=1
                // lets every type through.
                filter = new QFilter("finorginfo.finorgtype.type", "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());
            } else {
                filter = QFilter.of("1=1");
            }
            getPageCache().put("dptRevenueFilter", SerializationUtils.serializeToBase64(filter));
        }
        e.getQFilters().add(filter);
        // This set is recomputed on each refresh, so a bill newly referenced by a batch drops out
        // without reopening the page.
        e.getQFilters().add(new QFilter("id", "not in", getIntIds()));
    }

    /**
     * @Description 下推收款单之前校验
     */
    private void validateBeforePushRec(BeforeDoOperationEventArgs args) {
        Long billPkId = getSelectedId();
        if (EmptyUtil.isEmpty(billPkId)) {
            args.setCancel(true);
            return;
        }

        BillList billList = this.getControl("billlistap");
        String billFormId = billList.getBillFormId();
        // Only finorginfo and billstatus are loaded, because they are the two fields the checks
        // below read.
        DynamicObject dptRevenue = TmcDataServiceHelper.loadSingle(billPkId, billFormId, "finorginfo,billstatus");
        // If the bill can't be loaded, the method returns without cancelling the operation.
        if (EmptyUtil.isEmpty(dptRevenue)) {
            return;
        }
        String operateName = ((FormOperate) args.getSource()).getOperateName().getLocaleValue();
        // The settlement check runs first, so a bill that fails both checks shows only the
        // settlement message.
        String validateMsg = DepositHelper.validateSettleBill(dptRevenue, operateName);
        if (EmptyUtil.isNoEmpty(validateMsg)) {
            this.getView().showTipNotification(validateMsg);
            args.setCancel(true);
            return;
        }

        String billStatus = dptRevenue.getString("billstatus");
        // Any status other than the AUDIT value cancels the push with a tip.
        if (!StringUtils.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
            this.getView().showTipNotification(ResManager.loadKDString("单据状态必须为已审核才能生成收款单。", "DptRevenueList_0", "tmc-cim-formplugin", new Object[]{operateName}));
            args.setCancel(true);
        }
    }

    /**
     * Takes the entry.intbillid values of batch revenue bills in status A or B, then keeps only
     * the referenced revenue bills whose own status is B. For example, if the entries point at 10
     * and 11 and only bill 11 has status B, the result is {11}. If no batch entry matches, the
     * in-list is empty and the set comes back empty.
     */
    private Set<Long> getIntIds() {
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("cim_dptrevenuebatch", "entry.intbillid",
                new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "B"}),
                        new QFilter("entry.intbillid", "!=", 0L)});
        DynamicObjectCollection intbills = QueryServiceHelper.query("cim_dptrevenue", "id",
                new QFilter[]{new QFilter("id", "in", intbillentries.stream().map(o -> o.get("entry.intbillid")).toArray()),
                        new QFilter("billstatus", "=", "B")});
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach(item -> intIds.add(item.getLong("id")));
        // Removes any zero id so it never reaches the not-in filter.
        intIds.remove(0L);
        return intIds;
    }
}
