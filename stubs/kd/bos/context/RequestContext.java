// Stand-in for the host platform: the current request's user, org and authorised orgs (set by the driver).
package kd.bos.context;

import java.util.ArrayList;
import java.util.List;

public class RequestContext {
    /**
     * This stub keeps one static context shared by all threads, where the platform keeps a
     * separate context for each request thread.
     */
    private static RequestContext current = new RequestContext();
    private long currUserId;
    private long orgId;
    private List<Long> authorizedOrgIds = new ArrayList<>();

    public static RequestContext get() {
        return current;
    }

    public static void reset() {
        current = new RequestContext();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public List<Long> getAuthorizedOrgIds() {
        return authorizedOrgIds;
    }

    public void setAuthorizedOrgIds(List<Long> authorizedOrgIds) {
        this.authorizedOrgIds = authorizedOrgIds;
    }
}
