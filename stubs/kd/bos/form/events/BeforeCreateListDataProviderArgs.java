// Stand-in for the host platform: lets a list plug-in supply the list's data provider.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.mvc.list.ListDataProvider;

public class BeforeCreateListDataProviderArgs extends EventObject {
    private ListDataProvider provider;

    public BeforeCreateListDataProviderArgs(Object source) { super(source); }

    public void setListDataProvider(ListDataProvider provider) { this.provider = provider; }

    public ListDataProvider getListDataProvider() { return provider; }
}
