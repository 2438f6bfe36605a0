// Stand-in for the host platform: fetches a list's rows page by page.
package kd.bos.mvc.list;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    ListView view;
    QFilter[] filters;

    /** One page (limit -1 = all) of the list query. */
    public DynamicObjectCollection getData(int start, int limit) {
        List<DynamicObject> all = DataStore.load(view.getBillFormId(), filters);
        DynamicObjectCollection rows = new DynamicObjectCollection(view.getModel().getDataEntityType());
        int from = Math.min(start, all.size());
        rows.addAll(all.subList(from, limit < 0 ? all.size() : Math.min(all.size(), from + limit)));
        return rows;
    }
}
