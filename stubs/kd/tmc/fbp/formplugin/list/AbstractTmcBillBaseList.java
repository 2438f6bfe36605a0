// Stand-in for the shared treasury base library: base of the treasury bill lists (same as AbstractTmcListPlugin here).
package kd.tmc.fbp.formplugin.list;

public abstract class AbstractTmcBillBaseList extends AbstractTmcListPlugin {
}
