// Stand-in for the shared treasury base library: bank write-off status; value = constant name.
package kd.tmc.fbp.common.enums;

public enum BankWriteOffStatusEnum {
    A;

    public String getValue() {
        return name();
    }
}
