package kd.tmc.cim.common.enums;

// Deposit apply type (applytype): SUBSIST is a renewal.
public enum DepositApplyTypeEnum {
    SUBSIST;

    public String getValue() {
        return name();
    }
}
