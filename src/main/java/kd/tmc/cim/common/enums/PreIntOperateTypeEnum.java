package kd.tmc.cim.common.enums;

// Operation type of an interest batch (operatetype): PREINT is pre-accrual.
public enum PreIntOperateTypeEnum {
    PREINT;

    public String getValue() {
        return name();
    }
}
