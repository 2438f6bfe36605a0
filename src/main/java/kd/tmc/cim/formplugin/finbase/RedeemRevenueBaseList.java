/*
 * Supports the redeem and revenue bill lists. It shapes the list in several ways: a computed "T +
 * n" redemption pattern column on redeem lists, trimmed and reset filter fields, a datasource
 * filter per entity, and exclusion of interest revenue bills tied to interest batches. It guards
 * operations before they run. After a successful operation it opens linked bills or write-off
 * workbenches, or refreshes the list. Redeem and revenue bills are linked through the revenue
 * bill's redeemid field, which getLinkBillId follows in either direction.
 */
package kd.tmc.cim.formplugin.finbase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.bean.WriteOffFormBean;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.WriteOffHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * 赎回收益基础列表插件
 */
public class RedeemRevenueBaseList extends AbstractTmcListPlugin {

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        BillList billList = this.getView().getControl("billlistap");
        String entityName = billList.getEntityId();
        // Only redeem lists get the custom provider; other entities keep the default one.
        if (CimEntityEnum.cim_redeem.getValue().equals(entityName)) {
            args.setListDataProvider(new ListDataProvider() {
                @Override
                public DynamicObjectCollection getData(int offset, int size) {
                    // The parent provider runs the query, and the override only fills a display
                    // column on the page of rows it returns.
                    DynamicObjectCollection rows = super.getData(offset, size);
                    if (rows.isEmpty()) {
                        return rows;
                    }
                    DataEntityPropertyCollection properties = rows.getDynamicObjectType().getProperties();
                    // Both columns must be among the loaded fields, otherwise rows are returned
                    // unchanged. For example, a redeempattern of 3 is shown as "T + 3".
                    if (properties.containsKey("redeempattern") && properties.containsKey("redeempatternstr")) {
                        for (DynamicObject row : rows) {
                            int redeemPattern = row.getInt("redeempattern");
                            row.set("redeempatternstr", "T + " + redeemPattern);
                        }
                        return rows;
                    }
                    return rows;
                }
            });
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Financial institution, bank status and submit time filters are removed before the
        // defaults below are cleared.
        removeSpareFilter(args);
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // The custom parameter is compared as text, so only the exact string "true" clears the
        // expiry date default.
        String clearExpireDate = (String) getView().getFormShowParameter().getCustomParam("clearExpireDate");
        for (FilterColumn filterColumn : commonFilterColumns) {
            CommonFilterColumn commonFilter = (CommonFilterColumn) filterColumn;
            String fieldName = commonFilter.getFieldName();
            // The organization name default is always cleared, so no organization is preselected
            // in the common filter.
            if ("org.name".equals(fieldName) || ("true".equals(clearExpireDate) && "expiredate".equals(fieldName))) {
                commonFilter.setDefaultValue("");
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        BillList billList = this.getView().getControl("billlistap");
        String entityName = billList.getEntityId();
        // The datasource condition separates revenue records from interest-revenue records. Other
        // entities, such as the redeem list, get no datasource condition.
        if (CimEntityEnum.cim_revenue.getValue().equals(entityName)) {
            // 收益单
            e.getQFilters().add(new QFilter("datasource", "=", "revenue"));
        } else if ("cim_intbill_revenue".equals(entityName)) {
            // 计息收益单
            e.getQFilters().add(new QFilter("datasource", "=", "interestrev"));
        }
        // 排除计息前收益单
        e.getQFilters().add(new QFilter("id", "not in", getPreIntIds()));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        //获取操作标识
        String operateKey = formOperate.getOperateKey();
        switch (operateKey){
            // Both operations need a selected row; with none, the operation is cancelled without a
            // message.
            case "unredwriteoff":
            case "linkquery":
                Long billPkId = this.getSelectedId();
                if (EmptyUtil.isEmpty(billPkId)) {
                    args.setCancel(true);
                    return;
                }
                break;
            case "pushrec":
                // 赎回单下推前校验联机状态
                if (CimEntityEnum.cim_redeem.getValue().equals(this.getBillFormId()) && !checkCanPushRevenueBill()) {
                    args.setCancel(true);
                }
                break;
            default:break;
        }
    }

    /**
     * 为true代表：
     *          1.联机且银企状态为TS时，赎回单允许下推
     *          2.非联机可操作。
     */
    private boolean checkCanPushRevenueBill() {
        // With no selection the push is blocked, without a tip.
        Long id = super.getSelectedId();
        if (EmptyUtil.isEmpty(id)){
            return false;
        }
        DynamicObject redeem = TmcDataServiceHelper.loadSingle(id, CimEntityEnum.cim_redeem.getValue(), "bebankstatus,tradechannel");
        String tradeChannel = redeem.getString("tradechannel");
        // An online redeem may be pushed only when its bank status is exactly TS; a redeem that is
        // not online always passes.
        if (TradeChannelEnum.ONLINE.getValue().equals(tradeChannel) && !BebankStatusEnum.TS.getValue().equals(redeem.getString("bebankstatus"))){
            this.getView().showTipNotification(CimFormResourceEnum.RedeemRevenueBaseList_2.loadKDString());
            return false;
        }
        return true;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // A missing or failed result skips all follow-up steps, so nothing opens or refreshes
        // after an error.
        if (EmptyUtil.isEmpty(operationResult)||!operationResult.isSuccess()) {
            return;
        }
        List<Long> selectedIdList = this.getSelectedIdList();
        switch (operateKey){
            case "linkquery":
                showLinkForm(args);
                break;
            case "bankwriteoff":
                //跳转到不同的核销工作台
                if (CimEntityEnum.cim_redeem.getValue().equals(this.getBillFormId())
                        || CimEntityEnum.cim_revenue.getValue().equals(this.getBillFormId())) {
                    // The bean passes the current form id and the names of the account, currency,
                    // organization and expiry date fields. Only redeem and revenue lists open the
                    // workbench.
                    WriteOffFormBean wf = new WriteOffFormBean(this.getBillFormId(), "recaccountf7",
                            "currency", "org", "expiredate");
                    WriteOffHelper.showWriteOffForm(this.getView(), selectedIdList, "rec", wf);
                }
                break;
            case "redwriteoff":
            case "unredwriteoff":
                // After a red write-off or its reversal the list is refreshed so the rows are
                // reloaded.
                this.getView().invokeOperation("refresh");
                break;
            case "trackwriteoff":
                if (CimEntityEnum.cim_redeem.getValue().equals(this.getBillFormId())
                        || CimEntityEnum.cim_revenue.getValue().equals(this.getBillFormId())) {
                    // All selected ids are passed, under the same redeem-or-revenue form check as
                    // bankwriteoff.
                    WriteOffHelper.trackWriteOff(this.getView(), this.getBillFormId(), false, selectedIdList);
                }
                break;
            default:break;
        }
    }

    /**
     * 处理公共筛选框中的字段
     */
    private void removeSpareFilter(FilterContainerInitArgs args) {
        // 移除金融机构、银企状态、提交时间筛选
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        // Fast filters lose only the financial institution field; bank status and submit time
        // remain there.
        commonFilterColumns.removeIf(v -> StringUtils.equalsAny(v.getFieldName(), new String[]{"finorginfo.name","bebankstatus", "submittime"}));
        args.getFastFilterColumns().removeIf(v -> StringUtils.equalsAny(v.getFieldName(),new String[]{"finorginfo.name"}));
    }

    private Set<Long> getPreIntIds() {
        // Step one collects interest bill ids from the entries of interest batch bills whose
        // status is A or B, skipping entries whose id is 0.
        DynamicObjectCollection intbillentries = QueryServiceHelper.query("cim_intbill_batch", "entry.intbillid",
                new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "B"}),
                        new QFilter("entry.intbillid", "!=", 0L)});
        // Step two keeps only the interest revenue bills among those ids whose status is B. These
        // ids are what setFilter excludes.
        DynamicObjectCollection intbills = QueryServiceHelper.query("cim_intbill_revenue", "id",
                new QFilter[]{new QFilter("id", "in", intbillentries.stream().map(o -> o.get("entry.intbillid")).toArray()),
                        new QFilter("billstatus", "=", "B")});
        Set<Long> intIds = new HashSet<>();
        intbills.stream().forEach(item -> intIds.add(item.getLong("id")));
        // Id 0 is dropped, and an empty set is returned when nothing matches.
        intIds.remove(0L);
        return intIds;
    }

    /**
     * 联查关联单据详情
     */
    private void showLinkForm(AfterDoOperationEventArgs args) {
        BillShowParameter showParameter = new BillShowParameter();
        //当前单据formId
        String currentFormId = ((ListView) this.getView()).getBillFormId();
        //需要打开的单据formId
        String openFormId = "cim_redeem".equals(currentFormId) ?
                "cim_revenue" : "cim_redeem";
        showParameter.setFormId(openFormId);
        //联查单据主键id
        Object downStreamId = getLinkBillId(args, currentFormId);
        if (EmptyUtil.isEmpty(downStreamId)) {
            getView().showTipNotification(ResManager.loadKDString("\u6570\u636e\u5df2\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\uff01", "RedeemRevenueBaseList_1",
                    "tmc-cim-formplugin"));
            return;
        }
        showParameter.setPkId(downStreamId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    /**
     * 获取联动单据主键id
     */
    private Object getLinkBillId(AfterDoOperationEventArgs args, String currentFormId) {
        // Only the first successful primary key is used, so linking works on one bill at a time.
        List<Object> successPkIds = args.getOperationResult().getSuccessPkIds();
        //赎回单id查询下游收益单 or 收益单查询对应的赎回单id
        if ("cim_redeem".equals(currentFormId)) {
            // A redeem links to the revenue bill whose redeemid points to it. When no such bill
            // exists, 0L is returned.
            QFilter qFilter = new QFilter("redeemid", "=", successPkIds.get(0));
            List<Object> downStreamIds = QueryServiceHelper.queryPrimaryKeys("cim_revenue", new QFilter[]{qFilter}, "", -1);
            return EmptyUtil.isEmpty(downStreamIds) ? 0L : downStreamIds.get(0);
        } else {
            // 收益单 > 赎回单
            DynamicObjectCollection revCols = QueryServiceHelper.query("cim_revenue",
                    "redeemid", new QFilter[]{new QFilter("id", "=", successPkIds.get(0))});
            return revCols.get(0).getLong("redeemid");
        }
    }
}
