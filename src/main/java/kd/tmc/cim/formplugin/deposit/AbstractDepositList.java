/*
 * Narrows and drives a deposit bill list: setFilter limits rows to the investment types a subclass
 * returns from chooseInvestType and to an organisation-type filter built once and kept in the page
 * cache. beforeDoOperation runs one check per operation key on the selected bill and cancels the
 * operation with a tip when a check fails. afterDoOperation runs only after a successful operation
 * and refreshes the list or opens the follow-up form. For linkqueryapply, the check stores the
 * apply id in an operate option variable, and openApplyBill reads it back after the operation. For
 * pushintorevenue, a modal navigation form opens, and its close callback opens the revenue batch
 * form.
 */
package kd.tmc.cim.formplugin.deposit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.kdtx.sdk.check.TxCheckUtil;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cim.common.enums.BebankStatusEnum;
import kd.tmc.cim.common.enums.DepositApplyTypeEnum;
import kd.tmc.cim.common.enums.FinServiceStatusEnum;
import kd.tmc.cim.common.enums.TradeChannelEnum;
import kd.tmc.cim.common.helper.DepositHelper;
import kd.tmc.cim.common.util.StringUtils;
import kd.tmc.cim.formplugin.resource.CimFormResourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcListPlugin;

/**
 * Subclasses supply chooseInvestType, which feeds both the list filter and the investment variety
 * filter column.
 */
public abstract class AbstractDepositList extends AbstractTmcListPlugin {

	/**
	 * Option variable key written by validateLinkQueryApply before the operation and read by
	 * openApplyBill after it, so both sides must use this same key.
	 */
	private static final String DEPOSIT_APPLYID = "depositApplyId";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		// Spare filters are removed for the bill form bound to the list control billlistap before
		// the common filter columns are adjusted.
		DepositHelper.removeSpareFilter(args,((BillList)this.getControl("billlistap")).getBillFormId());
		List<FilterColumn> filterColumns = args.getCommonFilterColumns();
		// The loop stops at the first org.name column, so only that column loses its default
		// value.
		for (FilterColumn filterColumn : filterColumns) {
			String fieldName = filterColumn.getFieldName();
			if (StringUtils.equals("org.name", fieldName)) {
				// 清空所属组织过滤的默认值
				filterColumn.setDefaultValue("");
				break;
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// When the show parameter carries any dataInclude value, the investment type restriction
		// is skipped and the list is not limited to chooseInvestType.
		String dataInclude = (String)this.getView().getFormShowParameter().getCustomParam("dataInclude");
		if (EmptyUtil.isEmpty(dataInclude)){
			e.getQFilters().add(new QFilter("investvarieties.investtype","in",chooseInvestType()));
		}
		BillList billList = this.getControl("billlistap");
		// Lists whose bill form id starts with "ifm" get no organisation type filter at all.
		if(!billList.getBillFormId().startsWith("ifm")) {
			QFilter filter = null;
			// The filter is serialized to Base64 and kept in the page cache, so
			// DepositHelper.isCimRelateAppSet is only consulted on the first setFilter call of
			// this page, and later calls reuse the stored condition.
			String finorgTypeFilter = getPageCache().get("finorgTypeFilter");
			if(EmptyUtil.isNoEmpty(finorgTypeFilter)) {
				filter = (QFilter) SerializationUtils.deSerializeFromBase64(finorgTypeFilter);
			}else{
				String finOrgTypeProp = "finorginfo.finorgtype.type";
				filter = new QFilter(finOrgTypeProp, "!=", FinOrgTypeEnum.CLEARINGHOUSE.getValue());// 排除结算中心的存单
				// 启用关联结算中心时，包含已审核的结算中心存单
				if(DepositHelper.isCimRelateAppSet()  ) {
					QFilter settleOrgFilter = new QFilter(finOrgTypeProp, "=", FinOrgTypeEnum.CLEARINGHOUSE.getValue())
							.and("billstatus","=",BillStatusEnum.AUDIT.getValue());
					// The combined condition is: type not clearinghouse, OR (type clearinghouse
					// AND billstatus audited). For example, a saved clearinghouse bill is hidden,
					// while an audited one is shown.
					filter = filter.or(settleOrgFilter);
				}
				// 缓存机构类型过滤条件
				getPageCache().put("finorgTypeFilter", SerializationUtils.serializeToBase64(filter));
			}

			e.getQFilters().add(filter);
		}
}
	/**
	 * 增加过滤条件
	 */
	protected List<QFilter> addCustomFilterForFilterCol(String fieldName) {
		// Any field other than investvarieties.name yields an empty list, never null.
		List<QFilter> filters = new ArrayList<>(1);
		if (StringUtils.equals("investvarieties.name", fieldName)) {// 投资品种
			filters.add(new QFilter("investtype", "in", chooseInvestType()));
		}
		return filters;
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		// Keys not listed here pass through with no extra check. For redeposit, the option
		// variable OPERATE_BY_USER is set to "true" before the operation runs.
		switch (operateKey) {
		case "pushrelease":
			dealPush2Release(args);
			break;
		case "redeposit":
			operate.getOption().setVariableValue("OPERATE_BY_USER", "true");
			break;
		case "pushintorevenue":
			dealPush2Revenue(args);
			break;
		case "pushandsavepaybill":
			dealPush2PayBill(args);
			break;
		case "updaterevenueplan":
			// 更新收益计划
			validateUpdateRevenuePlan(args);
			break;
		case "linkqueryapply":
			validateLinkQueryApply(args);
			break;
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A null or failed result skips every follow-up below, so no refresh or form opening
		// happens after a failure.
		if (EmptyUtil.isEmpty(operationResult) || !operationResult.isSuccess()) {
			return;
		}
		String operateKey = args.getOperateKey();
		switch (operateKey) {
		case "commitbe":
		case "recommitbe":
		case "activedeposit":
		case "enddeposit":
			((BillList) this.getControl("billlistap")).refreshData();
			break;
		case "redeposit":
			((BillList) this.getControl("billlistap")).refreshData();
			// 进行单据转续存
			List<Long> selectedIdList = this.getSelectedIdList();
			// The redeposit bill form opens only when exactly one row was selected, using the
			// first successful primary key. With several rows, the list is only refreshed.
			if (EmptyUtil.isNoEmpty(selectedIdList) && selectedIdList.size() == 1) {
				this.showSingleRedepositBill(args.getOperationResult().getSuccessPkIds().get(0));
			}
			break;
		case "updaterevenueplan":
			openRevenuePlanForm();
			break;
		case "pushintorevenue":
			this.openIntBatchEdit();// 进入生成收益批量单据维护
			break;
		case "linkqueryapply":
			openApplyBill(args);
			break;
		}
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList billlistap = (BillList)this.getView().getControl("billlistap");
		// The default link navigation is cancelled so that the source deposit bill opens instead
		// of the clicked bill.
		if (StringUtils.equals("srcdepositno", args.getFieldName())) {//源存款单编号，在续存单中
			args.setCancel(true);
			doHyperLinkForSrcDepositNo(billlistap);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		String actionId = evt.getActionId();
		// Only the callback registered by openIntBatchEdit is handled, and only when the
		// navigation form returned data. That data is handed to the batch form as navparam.
		if (StringUtils.equals("close_bake_key_filter", actionId) && null != evt.getReturnData()) {
			// 打开计息批次表单
			BillShowParameter parameter = new BillShowParameter();
			parameter.setStatus(OperationStatus.ADDNEW);
			String currentEntity = getDataEntityName();
			// Entities prefixed "cim_" open the cim revenue batch form; every other entity opens
			// the ifm one.
			String batchEntity = currentEntity.startsWith("cim_") ? "cim_dptrevenuebatch" : "ifm_dptrevenuebatch";
			parameter.setFormId(batchEntity);
			parameter.setCustomParam("navparam", evt.getReturnData());
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(parameter);
		}
	}

	private void doHyperLinkForSrcDepositNo(BillList billlistap) {
		// The current row's srcdepositno is read, and then a bill in the same form with that bill
		// number is searched for. If none exists, a tip is shown; if several match, the first key
		// returned is opened in view mode.
		ListSelectedRow currentSelectedRowInfo = billlistap.getCurrentSelectedRowInfo();
		Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
		String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		DynamicObject currentDepositBill = QueryServiceHelper.queryOne(formId,
				"srcdepositno", new QFilter[] {new QFilter("id", QCP.equals, primaryKeyValue)});
		List<Object> srcDepositBillIds = QueryServiceHelper.queryPrimaryKeys( formId,
				new QFilter[] {new QFilter("billno",QCP.equals,currentDepositBill.getString("srcdepositno"))},"" ,-1);
		if (EmptyUtil.isEmpty(srcDepositBillIds)) {
			getView().showTipNotification(
					ResManager.loadKDString("数据已不存在，请检查！", "DepositDealList_3", "tmc-cim-formplugin"));
			return;
		}

		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId(formId);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setPkId(srcDepositBillIds.get(0));
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(parameter);
	}

	/**
	 * 来源单据符合存单的 投资品种
	 * @return String 数组。
	 */
	public abstract String[] chooseInvestType();

	/**
	 * The data is the primary key of the bill just redeposited. It travels to the new bill as the
	 * custom parameter flage_redeposit, and the form opens in add-new status in a new main tab.
	 */
	private void showSingleRedepositBill(Object data) {
		//打开单据
		String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId(formId);
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParameter.setStatus(OperationStatus.ADDNEW);
		Map<String, Object> customParams = showParameter.getCustomParams();
		customParams.put("flage_redeposit", data);
		this.getView().showForm(showParameter);
	}

	/**
	 * 下推解活校验
	 */
	private void dealPush2Release(BeforeDoOperationEventArgs args) {
		// Checks run in this order: selection, load, unfinished distributed transaction, settle
		// bill check, business status, in-flight redeposit bill, then pending subsist apply. The
		// first failing check shows its tip and cancels the push.
		Long billPkId = getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
		BillList billList = (BillList) this.getControl("billlistap");
		String billFormId = billList.getBillFormId();
		DynamicObject depositBill = TmcDataServiceHelper.loadSingle(billPkId, billFormId,
				"id,billno,finorginfo,bizstatus");
		if (EmptyUtil.isEmpty(depositBill)) {
			return;
		}
		String pkValue = depositBill.getString("id");
		if (!txCheck(pkValue)){
			args.setCancel(true);
			return;
		}
		String operateName = ((AbstractOperate) args.getSource()).getOperateName().getLocaleValue();
		// DepositHelper.validateSettleBill returns a message; any non-empty message blocks the
		// push and is shown as the tip.
		String validateMsg = DepositHelper.validateSettleBill(depositBill, operateName);
		if (EmptyUtil.isNoEmpty(validateMsg)) {
			this.getView().showTipNotification(validateMsg);
			args.setCancel(true);
			return;
		}

		String bizStatus = depositBill.getString("bizstatus");
		// Only bills whose business status is subscribe_done or subscribe_part may be pushed to
		// release.
		if (!StringUtils.equals(FinServiceStatusEnum.subscribe_done.getValue(), bizStatus)
				&& !StringUtils.equals(FinServiceStatusEnum.subscribe_part.getValue(), bizStatus)) {// 已存款
			this.getView().showTipNotification(ResManager.loadKDString("只有存款业务中的“已存款”和“部分解活”才能进行解活。", "DepositDealList_2",
					"tmc-cim-formplugin"));
			args.setCancel(true);
			return;
		}
		// The redeposit check is by bill number, and the tip comes from getTips so subclasses can
		// change the wording.
		if (DepositHelper.isExistsRedepositBill(depositBill.getString("billno"))) {
			this.getView().showTipNotification(this.getTips());
			args.setCancel(true);
			return;
		}
		// This looks in cim_deposit_apply for an apply of type SUBSIST that references this
		// deposit and is not yet audited. Any match cancels the release push.
		QFilter applyQfilter = new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue());
		applyQfilter.and(new QFilter("applytype", QCP.equals, DepositApplyTypeEnum.SUBSIST.getValue()));
		applyQfilter.and(new QFilter("deposit", QCP.equals, depositBill.getPkValue()));
		boolean exists = QueryServiceHelper.exists("cim_deposit_apply", new QFilter[] { applyQfilter });
		if (exists) {
			this.getView().showTipNotification(CimFormResourceEnum.DepositDealList_10.loadKDString());
			args.setCancel(true);
			return;
		}
	}

	/**
	 * 下推付款单存单校验
	 */
	private void dealPush2PayBill(BeforeDoOperationEventArgs args) {
		Long billPkId = getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
		// The push to a pay bill is only blocked by an empty selection or by an unfinished
		// distributed transaction on the selected bill.
		if (!txCheck(String.valueOf(billPkId))) {
			args.setCancel(true);
		}
	}

	/**
	 * 下推生成收益单据校验
	 */
	private void dealPush2Revenue(BeforeDoOperationEventArgs args) {
		Long billPkId = getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}

		BillList billList = this.getControl("billlistap");
		String billFormId = billList.getBillFormId();

		DynamicObject depositBill = TmcDataServiceHelper.loadSingle(billPkId, billFormId,
				"billno,finorginfo,bizstatus,tradechannel,bebankstatus");
		if (EmptyUtil.isEmpty(depositBill)) {
			return;
		}
		String pkValue = depositBill.getString("id");
		if (!txCheck(pkValue)){
			args.setCancel(true);
			return;
		}
		String bizStatus = depositBill.getString("bizstatus");
		// FinServiceStatusEnum.isCanRevenueForDeposit decides which business statuses may generate
		// revenue. The tip lists them as deposited, partly released, pledged and released without
		// revenue.
		if (!FinServiceStatusEnum.isCanRevenueForDeposit(bizStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"操作失败，请选择符合条件的“定期/通知存款单”记录，存款业务状态应满足：已存款/已部分解活/质押中/已解活未收益。",
					"DepositDealList_15", "tmc-cim-formplugin"));
			args.setCancel(true);
			return;
		}

		// 查询该存款单未审核的收益单
		QFilter qFilter = new QFilter("sourcebillid", QCP.equals, billPkId);
		qFilter.and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()));
		boolean exists = QueryServiceHelper.exists("cim_dptrevenue", new QFilter[] { qFilter });
		// 如果已生成收益计划（未审核的收益单据），提示选择其他数据
		if (exists) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"该定期（通知）存款单存在暂存或已提交的收益单，请先删除或审核。", "DepositDealList_7",
					"tmc-cim-formplugin"));
			args.setCancel(true);
			return;
		}
		// 如果是银企联交易的并且银行状态不为【交易成功】则不能下推收益单据
		String tradeChannel = depositBill.getString("tradechannel");
		String bankStatus = depositBill.getString("bebankstatus");
		// The bank status is only checked when the trade channel is ONLINE; the other channels
		// skip this condition.
		if (StringUtils.equals(TradeChannelEnum.ONLINE.getValue(), tradeChannel)
				&& !StringUtils.equals(BebankStatusEnum.TS.getValue(), bankStatus)) {
			this.getView().showTipNotification(ResManager.loadKDString(
					"如果交易渠道为银企直联，直联提交状态需要为交易成功才能进行操作，请重新选择数据。", "DepositDealList_8",
					"tmc-cim-formplugin"));
			args.setCancel(true);
			return;
		}

		// 校验是否有该存款关联的未审核解活单
		QFilter releaseFilter = new QFilter("finbillno", QCP.equals, billPkId);
		releaseFilter.and(new QFilter("billstatus", QCP.not_equals, BillStatusEnum.AUDIT.getValue()));
		DynamicObjectCollection releaseBills = QueryServiceHelper.query("cim_release","billno",
				new QFilter[] {releaseFilter });
		if (EmptyUtil.isNoEmpty(releaseBills)) {
			// The numbers of all unaudited release bills are joined with commas into the %1$s
			// placeholder. For example, two bills R1 and R2 appear as "R1,R2".
			List<String> releaseNumList = releaseBills.stream().map(r -> r.getString("billno"))
					.collect(Collectors.toList());
			this.getView().showTipNotification(ResManager.loadKDString(
					"该定期存款单（或通知存款单）存在状态非“已审核”的解活单“%1$s”，请先处理对应解活单。", "DepositDealList_16",
					"tmc-cim-formplugin", new Object[] { String.join(",", releaseNumList) }));
			args.setCancel(true);
		}
	}

	private void openRevenuePlanForm() {
		IListView listview = (IListView) this.getView();
		ListSelectedRowCollection selectedRows = listview.getSelectedRows();
		BillShowParameter param = new BillShowParameter();
		// The first selected row's primary key becomes the plan form's pk, so the plan opens for
		// that deposit. Its bill status is VIEW while the form status is EDIT.
		param.setPkId(selectedRows.get(0).getPrimaryKeyValue());
		param.setFormId("cim_dptrevenue_plan");
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		param.setBillStatus(BillOperationStatus.VIEW);
		param.setStatus(OperationStatus.EDIT);
		this.getView().showForm(param);
	}

	/**
	 * 更新收益计划校验
	 */
	private void validateUpdateRevenuePlan(BeforeDoOperationEventArgs args) {
		Long billPkId = getSelectedId();
		// Only an empty selection is rejected here, and no other condition is checked before the
		// plan form opens.
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
		}
	}

	protected void openIntBatchEdit() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setStatus(OperationStatus.ADDNEW);
		String entityName = getDataEntityName();
		// Entities prefixed "cim_" open the cim navigation form and all others open the ifm one.
		// The close callback key close_bake_key_filter must match the one checked in
		// closedCallBack.
		String formId = entityName.startsWith("cim_") ? "cim_dptrevenue_navigate" : "ifm_dptrevenue_naviga";
		parameter.setFormId(formId);
		Long billPkId = getSelectedId();
		// The selected deposit id is passed as loanbill to the navigation form.
		parameter.setCustomParam("loanbill", billPkId);
		parameter.setCloseCallBack(new CloseCallBack(this, "close_bake_key_filter"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

	/**
	 * Protected so that a subclass list can replace the tip shown when an in-flight redeposit bill
	 * exists.
	 */
	protected String getTips() {
		return ResManager.loadKDString("该存款单存在在途的续存单，请将续存单删除后再操作。",
				"DepositDealList_4", "tmc-cim-formplugin");
	}

	/**
	 * 分布式事务校验
	 */
	private boolean txCheck(String pkValue) {
		// TxCheckUtil.loadUnfinishedTx is asked only about this one id. If the returned list
		// contains it, a tip is shown and false blocks the operation.
		List<String> lockedIds = TxCheckUtil.loadUnfinishedTx(Collections.singletonList(pkValue));
		if (EmptyUtil.isNoEmpty(lockedIds) && lockedIds.contains(pkValue)) {
			this.getView().showTipNotification(ResManager.loadKDString("审核下推付款处理的分布式事务执行失败或正在执行中，请稍后重试。",
					"AbstractDepositList_0", "tmc-cim-formplugin"));
			return false;
		}
		return true;
	}

	/**
	 * 查询上游申请单校验
	 */
	private void validateLinkQueryApply(BeforeDoOperationEventArgs args) {
		Long billPkId = getSelectedId();
		if (EmptyUtil.isEmpty(billPkId)) {
			args.setCancel(true);
			return;
		}
		OperateOption option = ((FormOperate) args.getSource()).getOption();
		// The query always targets cim_deposit, whatever bill form the list shows.
		DynamicObject depositBill = QueryServiceHelper.queryOne("cim_deposit", "apply,isredepositgenerate,srcdepositno",
				new QFilter[] { new QFilter("id", QCP.equals, billPkId) });
		// A bill not generated by redeposit uses its own apply id. If EmptyUtil treats that id as
		// empty, the operation is cancelled with a "no upstream apply" tip.
		if (!depositBill.getBoolean("isredepositgenerate")) {
			long applyId = depositBill.getLong("apply");
			if (EmptyUtil.isEmpty(applyId)) {
				args.setCancel(true);
				this.getView()
						.showTipNotification(ResManager.loadKDString("没有上游申请单。",
								"AbstractDepositList_1", "tmc-cim-formplugin"));
				return;
			}
			option.setVariableValue(DEPOSIT_APPLYID, String.valueOf(applyId));
			return;
		}
		// The loop follows srcdepositno bill numbers back to the first bill that was not generated
		// by redeposit. For example, C came from B and B came from A: the loop visits B, which is
		// redeposited, then A, which is not, and stores A's apply id. The loop exits only
		// through the returns.
		while (true) {
			QFilter qFilter = new QFilter("billno", QCP.equals, depositBill.getString("srcdepositno"));
			depositBill = QueryServiceHelper.queryOne("cim_deposit", "apply,isredepositgenerate,srcdepositno",
					new QFilter[] { qFilter });
			// If a source bill number no longer matches any cim_deposit row, the walk stops, a tip
			// is shown and the operation is cancelled.
			if (EmptyUtil.isEmpty(depositBill)){
				this.getView().showTipNotification(ResManager.loadKDString("没有上游申请单。",
								"AbstractDepositList_1", "tmc-cim-formplugin"));
				args.setCancel(true);
				return;
			}
			if (!depositBill.getBoolean("isredepositgenerate")) {
				long applyId = depositBill.getLong("apply");
				if (EmptyUtil.isEmpty(applyId)) {
					args.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString("没有上游申请单。",
									"AbstractDepositList_1", "tmc-cim-formplugin"));
				}
				option.setVariableValue(DEPOSIT_APPLYID, String.valueOf(applyId));
				return;
			}
		}
	}

	/**
	 * 打开申请单
	 */
	protected void openApplyBill(AfterDoOperationEventArgs args) {
		BillShowParameter parameter = new BillShowParameter();
		parameter.setStatus(OperationStatus.VIEW);
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		parameter.setFormId("cim_deposit_apply");
		// The apply id was stored as a string by validateLinkQueryApply and is parsed back with
		// Long.valueOf to become the apply bill's pk.
		String applyIdStr = ((FormOperate) args.getSource()).getOption().getVariableValue(DEPOSIT_APPLYID);
		parameter.setPkId(Long.valueOf(applyIdStr));
		this.getView().showForm(parameter);
	}
}
