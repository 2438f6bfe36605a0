// Stand-in for the host platform: a common-filter column of a filter panel.
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName) { super(fieldName); }
}
