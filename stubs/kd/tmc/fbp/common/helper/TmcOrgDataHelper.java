// Stand-in for the shared treasury base library: org permissions, answered from the authorised org ids
// that RequestContext holds for the current user (the same set for every app, entity and permission item;
// a permission is held in those orgs).
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.orm.query.QFilter;

public class TmcOrgDataHelper {

    // <main org field> in <authorised orgs>; never null (no authorised org matches nothing).
    public static QFilter getAuthMainOrgFilter(String appId, String entity) {
        return new QFilter(mainOrg(entity), "in", authorizedOrgIds());
    }

    // otherEntity's main org limited to the orgs the user may use for currentFormId.
    public static QFilter getOtherBillAuthMainOrgFilter(String appId, String currentFormId, String otherEntity) {
        return new QFilter(mainOrg(otherEntity), "in", authorizedOrgIds());
    }

    public static List<Long> getNewAuthorizedBankOrgIdList(long userId, String appId, String entity, String permItemId) {
        return authorizedOrgIds();
    }

    public static boolean hasPermission(String appId, long userId, long orgId, String entity, String permItemId) {
        return authorizedOrgIds().contains(orgId);
    }

    public static long getCurrentOrgId() {
        return RequestContext.get().getOrgId();
    }

    private static List<Long> authorizedOrgIds() {
        List<Long> ids = RequestContext.get().getAuthorizedOrgIds();
        return ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    private static String mainOrg(String entity) {
        EntityType type = EntityMetadataCache.getDataEntityType(entity);
        String mainOrg = type == null ? null : type.getMainOrg();
        return mainOrg == null || mainOrg.isEmpty() ? "org" : mainOrg;
    }
}
