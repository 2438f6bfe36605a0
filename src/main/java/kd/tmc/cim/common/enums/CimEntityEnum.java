package kd.tmc.cim.common.enums;

// Entity numbers of the app's bills.
public enum CimEntityEnum {
    cim_redeem, cim_revenue, cim_finsubscribe;

    public String getValue() {
        return name();
    }
}
