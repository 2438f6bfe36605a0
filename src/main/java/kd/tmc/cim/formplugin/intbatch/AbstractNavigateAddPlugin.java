/*
 * Runs a dialog that collects companies, currencies and an interest end date, lets the user pick
 * open deposit bills, works out interest for each bill and hands the result back to the parent
 * form. The parent passes presets in the "initParams" custom parameter, which afterBindData
 * applies and locks. Picking bills through the finbillno click stores their ids in the page cache
 * under "finbill". The "next" operation reads that cache, or queries every bill the org filter
 * allows when it is empty, calculates interest, rejects bills already held in an unaudited batch,
 * and caches the JSON result as "calcIntResult". After a successful "next", afterDoOperation
 * returns the inputs and that cached result to the parent and closes the view.
 */
package kd.tmc.cim.formplugin.intbatch;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.PreIntOperateTypeEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.model.interest.IntBillInfo;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Subclasses supply the deposit bill form, the batch form, the start-date rule and the function
 * type ("preint" or "getint"). Every other step of the dialog is shared here.
 */
public abstract class AbstractNavigateAddPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String CALCINTRESULT = "calcIntResult";

    protected static final Log LOG = LogFactory.getLog(AbstractNavigateAddPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // finbillno is registered for clicks so that click() can open the bill picker. This plugin
        // is added as the company F7 listener so setOrgFilter can narrow the org list.
        this.addClickListeners(new String[]{"finbillno"});
        BasedataEdit org = (BasedataEdit)this.getControl("company");
        org.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String baseField = evt.getProperty().getName();
        // Only company gets a filter. Every other F7 field opens unfiltered.
        switch (baseField) {
            case "company":
                setOrgFilter(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initFilterView();
    }

    /**
     * Each preset key found in initParams sets its field and disables it. settlecenterdpt is
     * handled first because settlecenter is only applied when that flag parses as true. For
     * example, "true" together with a settlecenter locks both fields, while "false" leaves
     * settlecenter editable.
     */
    @SuppressWarnings("unchecked")
    public void initFilterView() {
        Map<String, Object> customParam = this.getView().getFormShowParameter().getCustomParams();
        Object initParams = customParam.get("initParams");
        if (EmptyUtil.isNoEmpty(initParams)) {
            Map<String, Object> params = (Map)initParams;
            if (params.containsKey("settlecenterdpt")) {
                this.getModel().setValue("settlecenterdpt", params.get("settlecenterdpt"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"settlecenterdpt"});
                this.getView().updateView("settlecenterdpt");
                if (Boolean.parseBoolean(params.get("settlecenterdpt").toString()) && params.containsKey("settlecenter")) {
                    this.getModel().setValue("settlecenter", params.get("settlecenter"));
                    this.getView().setEnable(Boolean.FALSE, new String[]{"settlecenter"});
                    this.getView().updateView("settlecenter");
                }
            }

            // Under an ifm_depositprebatch parent, settlecenter is set and locked whatever the
            // flag is, and it gets null when the key is absent.
            if ("ifm_depositprebatch".equals(this.getView().getParentView().getEntityId())) {
                this.getModel().setValue("settlecenter", params.get("settlecenter"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"settlecenter"});
                this.getView().updateView("settlecenter");
            }

            if (params.containsKey("endintdate")) {
                this.getModel().setValue("endintdate", DateUtils.stringToDate((String)params.get("endintdate"), "yyyy-MM-dd"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"endintdate"});
                this.getView().updateView("endintdate");
            }

            // revenuedate also fills endintdate and is applied after endintdate, so it wins when
            // both are given. Both strings must be in yyyy-MM-dd.
            if (params.containsKey("revenuedate")) {
                this.getModel().setValue("endintdate", DateUtils.stringToDate((String)params.get("revenuedate"), "yyyy-MM-dd"));
                this.getView().setEnable(Boolean.FALSE, new String[]{"endintdate"});
                this.getView().updateView("endintdate");
            }

            // orgs arrives as a JSON array string. Each element goes through toString and then
            // Long.parseLong, so numbers and numeric strings both work, but a non-numeric element
            // throws NumberFormatException.
            if (params.containsKey("orgs")) {
                Set<Object> orgs = SerializationUtils.fromJsonString(params.get("orgs").toString(), Set.class);
                this.getModel().setValue("company", orgs.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("company");
            }

            if (params.containsKey("currencys")) {
                Set<Object> currencys = SerializationUtils.fromJsonString(params.get("currencys").toString(), Set.class);
                this.getModel().setValue("currency", currencys.stream().map(s -> Long.parseLong(s.toString())).toArray());
                this.getView().updateView("currency");
            }
        }

    }

    /**
     * A company change recomputes the currencies and clears the chosen bill numbers.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String chgPropName = e.getProperty().getName();
        switch (chgPropName) {
            case "company":
                this.setBaseCurrency();
                this.getModel().setValue("finbillno", null);
                break;
            // The bill selection is cleared only when the view was opened without a "loanbill"
            // parameter. A bill passed in that way survives changes to currency or date.
            case "currency":
            case "endintdate":
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> paraMap = showParameter.getCustomParams();
                Object depositId = paraMap.get("loanbill");
                if (EmptyUtil.isEmpty(depositId)) {
                    this.getModel().setValue("finbillno", null);
                    this.getPageCache().remove("finbill");
                }
                break;
            default:
        }

    }

    /**
     * endintdate must be filled before the picker opens. The picker is a multi-select list of
     * chooseOpenFinBillId, narrowed by setOpenFinBillFilter, and its "finbill" close callback
     * lands in closedCallBack.
     */
    public void click(EventObject evt) {
        super.click(evt);
        if (evt.getSource() instanceof Control) {
            String key = ((Control)evt.getSource()).getKey();
            if ("finbillno".equals(key)) {
                if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"endintdate"})) {
                    return;
                }

                ListShowParameter parameter = ShowFormHelper.createShowListForm(this.chooseOpenFinBillId(), true, 0, true);
                parameter.getListFilterParameter().getQFilters().add(this.setOpenFinBillFilter());
                parameter.setCloseCallBack(new CloseCallBack(this, "finbill"));
                parameter.setCustomParam("dataInclude", "fixedAndNotice");
                this.getView().showForm(parameter);
            }
        }

    }

    /**
     * The order matters. Required fields are checked first, then interest is calculated, and
     * validateExistsDoingBatch can still cancel. Only an operation that is not cancelled leaves
     * "calcIntResult" in the page cache.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (operateKey.equals("next")) {
            if (!TmcViewInputHelper.checkMustInput(this.getView(), this.getModel(), false, new String[]{"endintdate", "finbillno"})) {
                args.setCancel(true);
            } else {
                Map<Object, IntBillInfo> intMap = this.calcInterest();
                this.validateExistsDoingBatch(args, intMap, this.getFunction());
            }
        }
    }

    /**
     * This depends on beforeDoOperation having cached "calcIntResult". It runs only when "next"
     * succeeded.
     */
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        if (StringUtils.equals("next", evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            Map<String, Object> valMap = this.buildReturnData();
            this.getView().returnDataToParent(valMap);
            this.getView().close();
        }

    }


    /**
     * The selected bill numbers are joined with ";" for display; for example, rows numbered A and
     * B show as "A;B". The ids are kept as a JSON list for calcInterest. An empty or cancelled
     * selection keeps the earlier values.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        ListSelectedRowCollection selectedRow = (ListSelectedRowCollection)evt.getReturnData();
        if (StringUtils.equals("finbill", actionId) && EmptyUtil.isNoEmpty(selectedRow)) {
            List<Object> billIds = selectedRow.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            List<String> billnos = selectedRow.stream().map(ListSelectedRow::getBillNo).collect(Collectors.toList());
            this.getModel().setValue("finbillno", String.join(";", billnos));
            this.getPageCache().put("finbill", SerializationUtils.toJsonString(billIds));
        }

    }

    /**
     * The base currency of each selected org is gathered into a set so that duplicates collapse.
     * For example, three orgs sharing two base currencies give two currencies. When no company is
     * selected, currency is left as it is.
     */
    private void setBaseCurrency() {
        DynamicObjectCollection company = (DynamicObjectCollection)this.getModel().getValue("company");
        if (EmptyUtil.isNoEmpty(company)) {
            List<Long> collect = company.stream().map(s -> s.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
            Set<Long> currId = new HashSet<>(2);

            for (Long orgId : collect) {
                Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
                currId.add(result.get("baseCurrencyID"));
            }

            DynamicObject[] currencys = TmcDataServiceHelper.load(currId.toArray(), EntityMetadataCache.getDataEntityType("bd_currency"));
            DynamicObjectCollection currencyColls = TmcDataServiceHelper.generateMultiPropValue(this.getModel().getDataEntity(), "currency", currencys);
            this.getModel().setValue("currency", currencyColls);
        }

    }

    /**
     * The deposit bill form that the picker lists and that calcInterest loads.
     */
    protected abstract String chooseOpenFinBillId();

    /**
     * The batch form that is searched for pending batches. Its "ifm_" prefix also picks the bill
     * pair used in setOpenFinBillFilter.
     */
    protected abstract String chooseBatchPreFormId();

    /**
     * When this returns null, calInterest skips its date check and calculates directly.
     */
    protected abstract Date getStartIntDate(DynamicObject finBill);

    /**
     * Chooses the message label, and with "preint" also restricts the pending-batch search to the
     * pre-interest operate type.
     */
    protected abstract String getFunction();

    /**
     * The filter starts as 1=1 so that and() always has a base. Only the left form of the pair,
     * the fixed deposit form, is passed to the authorization helper.
     */
    protected QFilter setOpenFinBillFilter() {
        QFilter qFilter = QFilter.of("1=1");
        String appId = this.getView().getFormShowParameter().getAppId();
        String batchBill = chooseBatchPreFormId();
        Pair<String, String> bizBillPair =  Pair.of("cim_deposit", "cim_noticedeposit");
        if (batchBill.startsWith("ifm_")) {
            bizBillPair =  Pair.of("ifm_deposit", "ifm_notice_deposit");
        }
        QFilter authMainOrgFilterFix = TmcOrgDataHelper.getOtherBillAuthMainOrgFilter(appId, batchBill, bizBillPair.getLeft());
        // A null result adds no restriction, so 1=1 alone matches all bills.
        if (null != authMainOrgFilterFix) {
            LOG.info("AbstractNavigateAddPlugin.authMainOrgFilterFix isnot null.");
            qFilter = qFilter.and(authMainOrgFilterFix);
        }

        LOG.info("AbstractNavigateAddPlugin.qFilter:{}",qFilter);
        return qFilter;
    }

    /**
     * An empty intMap raises the error and cancels. Otherwise unaudited batch bills whose entries
     * reference any calculated bill are loaded, and each conflicting loan number is reported.
     * loanNumMap is keyed by loan number, so a loan found in several pending batches lists only
     * the last batch seen.
     */
    protected void validateExistsDoingBatch(BeforeDoOperationEventArgs args, Map<Object, IntBillInfo> intMap, String type) {
        String functionMsg = "";
        if ("preint".equals(type)) {
            functionMsg = ResManager.loadKDString("预提", "AbstractNavigateAddPlugin_1", "tmc-cim-formplugin");
        } else if ("getint".equals(type)) {
            functionMsg = ResManager.loadKDString("收益", "AbstractNavigateAddPlugin_2", "tmc-cim-formplugin");
        }

        if (EmptyUtil.isEmpty(intMap) || intMap.size() == 0) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("没有可%s的数据。", "AbstractNavigateAddPlugin_3", "tmc-cim-formplugin"), functionMsg));
            args.setCancel(true);
            return;
        }
        QFilter qFilter = new QFilter("billstatus", "!=", BillStatusEnum.AUDIT.getValue());
        if ("preint".equals(type)) {
            qFilter.and("operatetype", "=", PreIntOperateTypeEnum.PREINT.getValue());
        }

        qFilter.and("entry.loanbillid", "in", intMap.keySet());
        Map<Object, DynamicObject> waiteHandleBillMap = TmcDataServiceHelper.loadFromCache(this.chooseBatchPreFormId(), qFilter.toArray());
        if (waiteHandleBillMap.size() > 0) {
            StringJoiner errorBuilder = new StringJoiner("\n");
            Map<String, String> loanNumMap = new HashMap<>(waiteHandleBillMap.size());
            for (Map.Entry<Object, DynamicObject> entry : waiteHandleBillMap.entrySet()) {
                DynamicObject waiteHandleBill = entry.getValue();
                String batchNo = waiteHandleBill.getString("billno");
                DynamicObjectCollection entrys = waiteHandleBill.getDynamicObjectCollection("entry");
                for (DynamicObject entryObj : entrys) {
                    if (!intMap.containsKey(entryObj.getLong("loanbillid"))) {
                        continue;
                    }
                    // Entries of cim_dptrevenuebatch carry the deposit number in loanbillno. Other
                    // batch forms carry it in loannum.
                    if ("cim_dptrevenuebatch".equals(this.chooseBatchPreFormId())) {
                        loanNumMap.put(entryObj.getString("loanbillno"), batchNo);
                    } else {
                        loanNumMap.put(entryObj.getString("loannum"), batchNo);
                    }
                }
            }
            for (Map.Entry<String, String> entry : loanNumMap.entrySet()) {
                String errorMsg = String.format(ResManager.loadKDString("存款单%1$s在批量%2$s处理单%3$s中存在正在处理的%4$s操作，请先完成后再操作。", "AbstractNavigateAddPlugin_4", "tmc-cim-formplugin"), entry.getKey(), functionMsg, entry.getValue(), functionMsg);
                errorBuilder.add(errorMsg);
            }
            this.getView().showErrorNotification(errorBuilder.toString());
            args.setCancel(true);
        } else {
            // The result is cached only when there is no conflict, for buildReturnData to send
            // back.
            this.getPageCache().put(CALCINTRESULT, JSON.toJSONString(intMap));
        }
    }

    /**
     * The ids come from the cached selection. When nothing was picked, they come from every bill
     * that passes setOpenFinBillFilter, queried with -1 as the limit. Bills with a null result or
     * an empty amount are left out, so the map holds only bills that earned interest.
     */
    protected Map<Object, IntBillInfo> calcInterest() {
        Map<Object, IntBillInfo> finMap = new HashMap<>(16);
        List<Object> finBillIds;
        String idsCache = this.getPageCache().get("finbill");
        if (EmptyUtil.isEmpty(idsCache)) {
            QFilter qFilter = this.setOpenFinBillFilter();
            finBillIds = QueryServiceHelper.queryPrimaryKeys(this.chooseOpenFinBillId(), qFilter.toArray(), "", -1);
        } else {
            finBillIds = SerializationUtils.fromJsonString(idsCache, List.class);
        }

        if (EmptyUtil.isEmpty(finBillIds)) {
            return finMap;
        } else {
            Date endIntDate = (Date)this.getModel().getValue("endintdate");
            DynamicObject[] finBills = TmcDataServiceHelper.load(finBillIds.toArray(), EntityMetadataCache.getDataEntityType(this.chooseOpenFinBillId()));
            for (DynamicObject finBill : finBills) {
                Date lastRedeemDate = finBill.getDate("lastredeemdate");
                // The parent's form id comes from a list's bill form id or a bill view's form id.
                // For any other parent it stays "", which never matches the pre-interest forms.
                IFormView parentView = getView().getParentView();
                String formId = "";
                if(parentView instanceof ListView){
                    formId = ((ListView) parentView).getBillFormId();
                }else if(parentView instanceof BillView){
                    formId = ((BillView) parentView).getFormId();
                }
                List<String> preIntFormList = Arrays.asList("cim_depositprebatch","ifm_depositprebatch");
                // the end date is decided per bill and must not carry over to the next one
                Date billEndIntDate = endIntDate;
                // Outside the pre-interest batch forms, a bill whose status satisfies
                // isSubscribeNorevenue and that has a lastredeemdate stops accruing at that redeem
                // date. For example, a month-end end date with a mid-month redemption counts
                // interest only up to the redemption.
                if(!preIntFormList.contains(formId) && FinServiceStatusEnum.isSubscribeNorevenue(finBill.getString("bizstatus")) && EmptyUtil.isNoEmpty(lastRedeemDate)){
                    billEndIntDate = lastRedeemDate;
                }
                IntBillInfo intBillInfo = this.calInterest(finBill, billEndIntDate);
                if (intBillInfo != null && EmptyUtil.isNoEmpty(intBillInfo.getAmount())) {
                    finMap.put(finBill.getPkValue(), intBillInfo);
                }
            }

            return finMap;
        }
    }

    /**
     * Returns null when the start date is known and the end date falls on or before it. An end
     * equal to the start is a zero-length period, so that bill is skipped.
     */
    private IntBillInfo calInterest(DynamicObject finBill, Date endIntDate) {
        Date beginDate = this.getStartIntDate(finBill);
        return EmptyUtil.isNoEmpty(beginDate) && endIntDate.compareTo(beginDate) <= 0 ? null : DepositHelper.calcDepositBillInt(finBill, beginDate, endIntDate);
    }

    /**
     * The end date is formatted as yyyy-MM-dd, the same pattern initFilterView parses. operatetype
     * and formid are fixed values here, so subclasses override this for other batch kinds.
     */
    protected Map<String, Object> buildReturnData() {
        Map<String, Object> valMap = new HashMap<>(16);
        valMap.put("company", this.getModel().getValue("company"));
        valMap.put("currency", this.getModel().getValue("currency"));
        Date endDate = (Date)this.getModel().getValue("endintdate");
        valMap.put("endintdate", DateUtils.formatString(endDate, "yyyy-MM-dd"));
        valMap.put(CALCINTRESULT, this.getPageCache().get(CALCINTRESULT));
        valMap.put("operatetype", PreIntOperateTypeEnum.PREINT.getValue());
        valMap.put("formid", "cim_depositprebatch");
        return valMap;
    }

    /**
     * The form id is the parent's entity id, replaced by the bill form id when the parent is a
     * list. A null org list adds no filter. An empty list adds id = 0 so that no org can be
     * chosen. Otherwise the F7 is limited to the authorized ids.
     */
    private void setOrgFilter(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
        String appId = this.getView().getFormShowParameter().getAppId();
        String formId = this.getView().getParentView().getEntityId();
        if (this.getView().getParentView() instanceof IListView) {
            formId = ((IListView)this.getView().getParentView()).getBillFormId();
        }

        List<Long> authOrgIds = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(RequestContext.get().getCurrUserId(), appId, formId, "47150e89000000ac");
        if (null == authOrgIds) {
            return;
        }
        if (EmptyUtil.isEmpty(authOrgIds)) {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", 0));
        } else {
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", authOrgIds));
        }
    }

}
