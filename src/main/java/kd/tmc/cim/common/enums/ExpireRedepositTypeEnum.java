package kd.tmc.cim.common.enums;

// What is redeposited at expiry (expireredeposit).
public enum ExpireRedepositTypeEnum {
    PRINCIPALREDEPOSIT, PRINCIPALINTREDEPOSIT;

    public String getValue() {
        return name();
    }
}
