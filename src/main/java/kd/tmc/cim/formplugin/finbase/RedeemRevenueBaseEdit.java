/*
 * Supports edit forms for redeem and revenue bills that are based on a subscription bill. Choosing
 * a subscription in "finbillno" first checks for unfinished redeem bills, then copies a fixed set
 * of fields and sets the redemption sequence "count". The subscription F7 is limited to the bill's
 * organization, audited bills and permitted organizations. The "recaccount" text field has a
 * button that opens a bank-account list; closedCallBack puts "finclick" in the page cache and
 * writes the chosen number and key back. isClearFinAccountF7 reads that flag on the next recaccount
 * change to decide whether to clear "recaccountf7". The listeners added in registerListener are
 * what make beforeF7Select and click run.
 */
package kd.tmc.cim.formplugin.finbase;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.CimEntityEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.fbp.common.enums.BankAcctStatusEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 赎回收益基础插件
 */
public class RedeemRevenueBaseEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject evt) {
        BasedataEdit finbillnof7 = this.getControl("finbillno");
        // Without this registration beforeF7Select never runs, and the subscription list opens
        // without the organization, status and permission filters.
        finbillnof7.addBeforeF7SelectListener(this);

        TextEdit finaccount = this.getControl("recaccount");
        // The button click arrives in click(), which opens the bank-account list with its own
        // filters instead of a standard F7.
        finaccount.addButtonClickListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        switch (propName){
            case "finbillno":
                FinBillNoChgEvt();
                break;
            case "recaccount":
                isClearFinAccountF7();//清空回款账户F7
                break;
            default:break;
        }
    }

    /**
     * 申购单改变时，相关字段信息同步到当前单据。
     */
    private void FinBillNoChgEvt() {
        DynamicObject finBillNoF7 = (DynamicObject)this.getModel().getValue("finbillno");
        if (EmptyUtil.isNoEmpty(finBillNoF7)){
            // A rejected subscription is removed from the field and nothing is copied from it.
            if(!checkRedeem(finBillNoF7)){
                getModel().setValue("finbillno",null);
                return;
            }
            // Link entry rows left from a previously chosen subscription are deleted before the
            // new values are copied in.
            this.getModel().deleteEntryData("billhead_lk");
            DataEntityPropertyCollection propertys = finBillNoF7.getDataEntityType().getProperties();
            DataEntityPropertyCollection props = this.getModel().getDataEntityType().getProperties();
            // A property is copied only if it is in copyPropertys and also exists on this bill.
            // "name" is the exception and is written to "productname" instead.
            for (IDataEntityProperty prop : propertys){
                if (copyPropertys().contains(prop.getName())){
                    if (props.containsKey(prop.getName()) || "name".equals(prop.getName())){
                        if ("name".equals(prop.getName())){
                            getModel().setValue("productname",finBillNoF7.get(prop.getName()));
                            continue;
                        }
                        getModel().setValue(prop.getName(),finBillNoF7.get(prop.getName()));
                    }
                }
            }
            // "count" becomes the next redemption sequence for this subscription: the newest
            // cim_redeem by createtime is read and its count plus one is used, or 1 when none
            // exists. For example, a last count of 2 gives 3. The count always comes from
            // cim_redeem, whichever form this plugin backs.
            QFilter qFilter = new QFilter("finbillno", "=", finBillNoF7.getPkValue());
            // While editing, the bill's own saved record is excluded so that it does not count
            // itself.
            if (OperationStatus.EDIT.getValue() == this.getView().getFormShowParameter().getStatus().getValue()) {
                qFilter.and("id", "!=", getModel().getValue("id"));
            }
            DynamicObjectCollection lastBill = QueryServiceHelper.query(CimEntityEnum.cim_redeem.getValue(), "count", qFilter.toArray(), "createtime desc", 1);
            // The default of 1 is written first and is overwritten only when an earlier redeem was
            // found.
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "count", 1);
            if (EmptyUtil.isNoEmpty(lastBill)) {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "count", lastBill.get(0).getInt("count") + 1);
            }
        }
    }
    /**
     * 申购单下存在未审核的赎回单，或已审核、联机且银企状态不为TS、TF的赎回单时，不可进行赎回收益操作
     * @param finBillNoF7 申购单
     * @return 允许操作时返回true
     */
    private boolean checkRedeem(DynamicObject finBillNoF7) {
        // The combined filter matches a redeem of this subscription that is either not yet
        // audited, or audited, online and with a bank status other than TF or TS. Any match blocks
        // the operation and shows a tip.
        QFilter idFilter = new QFilter("finbillno", "=", finBillNoF7.getPkValue());
        QFilter auditFilter = idFilter.and(new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue()));
        QFilter beBankFilter = new QFilter("finbillno", "=", finBillNoF7.getPkValue())
                .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                .and("tradechannel", "=", TradeChannelEnum.ONLINE.getValue())
                .and("bebankstatus", "not in", new String[]{BebankStatusEnum.TF.getValue(), BebankStatusEnum.TS.getValue()});
        QFilter qFilter = auditFilter.or(beBankFilter);
        boolean existsRed = TmcDataServiceHelper.exists(CimEntityEnum.cim_redeem.getValue(), qFilter.toArray());
        if (existsRed){
            this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u7533\u8d2d\u5355\u4e0b\u5b58\u5728\u6d41\u7a0b\u4e2d\u7684\u8d4e\u56de\u5355\u8bb0\u5f55\u672a\u5904\u7406\uff0c\u4e0d\u5141\u8bb8\u8fdb\u884c\u8d4e\u56de\u6536\u76ca\u64cd\u4f5c\u3002", "RedeemRevenueBaseEdit_0",
                    "tmc-cim-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 清空回款账户F7（即公司开户银行）
     */
    private void isClearFinAccountF7() {
        // Only closedCallBack puts "finclick" in the cache. When the flag is absent, recaccountf7
        // is emptied so it cannot keep an account that no longer matches the entered number. When
        // the flag is present it is consumed and the account reference is kept.
        if (!this.getPageCache().getAll().containsKey("finclick")){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "recaccountf7", null);
        }else {
            this.getPageCache().remove("finclick");
        }
    }

    /**
     * 申购单复制到当前单据的字段配置
     */
    protected List copyPropertys(){
        // Subclasses can override this list to change which subscription fields are copied.
        // Entries that do not exist on the current bill are skipped, except "name".
        return Arrays.asList(new String[]{"currency","name","productno","finorginfo","finaccount","redeemway","redeempattern",
                "revenuetype","bonusway","revenueproject","finaccountf7","investvarieties","basis","securitiesaccno"});
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String property = evt.getProperty().getName();
        switch (property){
            case "finbillno":
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                ListFilterParameter filterParam = showParameter.getListFilterParameter();
                List<QFilter> qFilters = filterParam.getQFilters();
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Without an organization the F7 is cancelled and the organization field is marked
                // as required input.
                if (EmptyUtil.isEmpty(org)) {
                    evt.setCancel(true);
                    TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), true, "org");
                } else {
                    // The subscription list is restricted to this organization and to audited
                    // bills. The permission filter for cim_finsubscribe is added only when the
                    // helper returns one.
                    Long  orgId = org.getLong("id");
                    qFilters.add(new QFilter("org", "=", orgId));
                    qFilters.add(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
                    //过滤申购单的权限
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    QFilter authMainOrgFilter = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(formShowParameter.getAppId(), formShowParameter.getFormId(), "cim_finsubscribe");
                    if (null != authMainOrgFilter) {
                        qFilters.add(authMainOrgFilter);
                    }
                }
                break;
            default:break;
        }
    }

    @Override
    public void click(EventObject evt) {
        if (evt.getSource() instanceof Control){
            String key = ((Control)evt.getSource()).getKey();
            // Only the recaccount button is handled, and its key is passed on as the callback
            // action id.
            if("recaccount".equals(key)){
                showF7AccountBank(key);
            }
        }
    }

    /**
     * 公司银行账号f7
     */
    private void showF7AccountBank(String key) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("bd_accountbanks", false);
        // The callback id is "recaccount", which is the action id closedCallBack matches on.
        showParameter.setCloseCallBack(new CloseCallBack(this, key));
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // With no organization a tip is shown and the list is not opened.
        if (EmptyUtil.isEmpty(org)) {
            this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u7ec4\u7ec7\u3002", "RedeemRevenueBaseEdit_1",
                    "tmc-cim-formplugin"));
            return;
        }
        // Only accounts in normal status that belong to the organization are listed. For an online
        // redeem bill they must also have issetbankinterface equal to "1".
        QFilter statusFilter = new QFilter("acctstatus", "=", BankAcctStatusEnum.NORMAL.getValue());
        QFilter acctFilter = TmcAccountHelper.getAccountBankFilterByOrg(org.getLong("id"));
        QFilter qFilter = statusFilter.and(acctFilter);
        if (isOnline()) {
            qFilter.and("issetbankinterface", "=", "1");
        }
        showParameter.getListFilterParameter().setFilter(qFilter);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (StringUtils.equals("recaccount", e.getActionId())) {
            ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
            // A cancelled or empty selection leaves both fields unchanged.
            if (EmptyUtil.isNoEmpty(rows)) {
                // Only the first selected row is used: its number fills the text field and its
                // primary key fills the recaccountf7 reference.
                ListSelectedRow selectedRow = rows.get(0);
                String number = selectedRow.getNumber();
                // The flag tells isClearFinAccountF7 that the recaccount change came from this
                // list selection, so the reference just set is kept.
                this.getPageCache().put("finclick", "true");
                this.getModel().setValue(e.getActionId(), number);
                //回填实体字段：recaccountf7
                this.getModel().setValue("recaccountf7", selectedRow.getPrimaryKeyValue());
            }
        }
    }

    /**
     * 仅赎回单判断是否联机交易，其他单据返回false
     * @return 赎回单且交易渠道为联机时返回true
     */
    private boolean isOnline() {
        boolean res = false;
        String formId = ((BillView) this.getView()).getFormId();
        // Forms other than cim_redeem always return false, so the bank-interface restriction
        // applies only to redeem bills.
        if ("cim_redeem".equals(formId)) {
            String tradeChannel = (String) this.getModel().getValue("tradechannel");
            res = TradeChannelEnum.ONLINE.getValue().equals(tradeChannel);
        }
        return res;
    }
}
