// Stand-in for the shared treasury base library: bank account status (bd_accountbanks.acctstatus); value = constant name.
package kd.tmc.fbp.common.enums;

public enum BankAcctStatusEnum {
    NORMAL;

    public String getValue() {
        return name();
    }
}
