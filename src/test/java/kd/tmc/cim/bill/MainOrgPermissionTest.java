/*
 * Checks which release bills and org choices the cim_release list shows under org authorisation.
 * open builds the list parameter from an optional app id, the bos_call_source_type flag set to
 * botp_draw, and an optional extra QFilter. The test then compares the bill numbers of the rows
 * and the org names offered as column candidates.
 */
package kd.tmc.cim.bill;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.tmc.cim.TestData;

class MainOrgPermissionTest {
    static ListView open(String appId, boolean draw, QFilter filter) {
        ListShowParameter p = ShowFormHelper.createShowListForm("cim_release", true);
        p.setAppId(appId);
        if (draw) {
            p.setCustomParam("bos_call_source_type", "botp_draw");
        }
        if (filter != null) {
            p.getListFilterParameter().getQFilters().add(filter);
        }
        return (ListView) FormView.open(p);
    }

    static List<String> names(List<DynamicObject> rows, String field) {
        return rows.stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    void releaseListLimitsDrawnRowsAndOrgChoicesToAuthorisedOrgs() {
        // The context starts with no authorised orgs, and they are set once org A exists.
        TestData.reset(0L);
        long orgA = TestData.save("bos_org", "name", "A").getLong("id");
        long orgB = TestData.save("bos_org", "name", "B").getLong("id");
        RequestContext.get().setOrgId(orgA);
        RequestContext.get().setAuthorizedOrgIds(Arrays.asList(orgA));
        TestData.save("cim_release", "billno", "R1", "org", orgA);
        TestData.save("cim_release", "billno", "R2", "org", orgB);
        // Only a drawn open within app cim is limited to org A. A plain open, or one with no app
        // id, shows both bills, and an explicit filter on org B still returns R2.
        assertEquals(List.of("R1"), names(open("cim", true, null).getRows(), "billno"));
        assertEquals(List.of("R1", "R2"), names(open("cim", false, null).getRows(), "billno"));
        assertEquals(List.of("R1", "R2"), names(open(null, true, null).getRows(), "billno"));
        assertEquals(List.of("R2"), names(open("cim", true, new QFilter("org.id", "=", orgB)).getRows(), "billno"));
        // Org choices shrink to the authorised org only when an app id is given.
        assertEquals(List.of("A"), names(open("cim", false, null).getColumnCandidates("org.name"), "name"));
        assertEquals(List.of("A", "B"), names(open(null, false, null).getColumnCandidates("org.name"), "name"));
    }
}
