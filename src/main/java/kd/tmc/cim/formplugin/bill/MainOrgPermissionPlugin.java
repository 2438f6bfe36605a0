/*
 * Restricts a bill list to organisations the current user is authorised for. It applies this both
 * to the rows the list shows and to the organisations offered in a column filter. setFilter
 * returns early when a filter on org.id is already present. Otherwise, when the entity has no main
 * organisation or the list was opened for a botp draw, it installs an authorised-organisation
 * filter as the main-org filter. filterColumnSetFilter limits org column choices to authorised org
 * ids, using the form's permission item or a fixed default one. Both paths do nothing when the
 * show parameter carries no app id.
 */
package kd.tmc.cim.formplugin.bill;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class MainOrgPermissionPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> filters = e.getQFilters();
        // Any filter already on org.id means the bills are limited by main organisation, so the
        // method returns without adding the authorised-org filter.
        for (QFilter filter : filters) {
            if (filter.getProperty().equals(getPrimaryOrgId())) { // 存在按主组织过滤单据的FILTER
                return;
            }
        }

        // An empty main-org name in the entity metadata, or bos_call_source_type equal to
        // botp_draw, selects the authorised-org filter; in all other cases the main-org filter is
        // left as the framework set it.
        String mainOrg = EntityMetadataCache.getDataEntityType(this.getDataEntityName()).getMainOrg();
        Map<String,Object> param = getView().getFormShowParameter().getCustomParams();
        // 无主组织或拉单时按授权组织过滤
        if (EmptyUtil.isEmpty(mainOrg) ||
                (param.containsKey("bos_call_source_type") && "botp_draw".equals(param.get("bos_call_source_type")))) {
            QFilter filter = initFilterForAuthorizedOrg();
            // A null filter, which occurs when there is no app id, leaves the main-org filter
            // untouched.
            if (filter != null) {
                e.setMainOrgQFilter(filter);
            }
        }
    }

    private QFilter initFilterForAuthorizedOrg() {
        String appId = this.getView().getFormShowParameter().getAppId();
        if (EmptyUtil.isNoEmpty(appId)) {

            return TmcOrgDataHelper.getAuthMainOrgFilter(appId, this.getDataEntityName());

        } else {
            return null;
        }

    }

    /**
     * 列过滤时按授权组织限制可选组织
     *
     * @param args
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        //org属性过滤，fieldName均有'org.'前缀
        if (fieldName.startsWith("org.")) {
            // The user, app, list entity and permission item together decide the allowed org ids,
            // which then limit the column's candidate rows by id.
            Long userPK = RequestContext.get().getCurrUserId();
            String appId = this.getView().getFormShowParameter().getAppId();
            if (EmptyUtil.isNoEmpty(appId)) {
                List<Long> orgIdList = TmcOrgDataHelper.getNewAuthorizedBankOrgIdList(userPK, appId, this.getDataEntityName(),
                        this.getPermissionItem());

                // A null list adds no condition, so the org choices stay unrestricted.
                if (orgIdList != null) {
                    args.getQFilters().add(new QFilter("id", "in", orgIdList));
                }
            }
        }
    }

    /**
     * 列表控件对应的实体名
     *
     * @return
     */
    private String getDataEntityName() {
        // Expects the control with key billlistap to be a BillList; any other control type makes
        // the cast throw ClassCastException.
        BillList billList = (BillList) this.getControl("billlistap");
        return billList.getEntityType().getName();
    }

    /**
     * 主组织过滤字段
     *
     * @return
     */
    private String getPrimaryOrgId() {
        return "org.id";
    }

    /**
     * 权限项，未指定时使用默认权限项
     *
     * @return
     */
    private String getPermissionItem() {
        String permItem = this.getView().getFormShowParameter().getPermissionItemId();
        if (EmptyUtil.isEmpty(permItem)) {
            // Fallback permission item used when the show parameter carries none.
            permItem = "47150e89000000ac";
        }
        return permItem;
    }

}
