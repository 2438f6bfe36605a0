package kd.tmc.cim.common.enums;

// Bank-direct status (bebankstatus): OS, BP in progress, TS succeeded, TF failed, NC not confirmed.
public enum BebankStatusEnum {
    OS, BP, TS, TF, NC;

    public String getValue() {
        return name();
    }
}
