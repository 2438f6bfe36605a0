// Stand-in for the shared treasury base library: investment variety type (investtype); value = constant name.
package kd.tmc.fbp.common.enums;

public enum InvestTypeEnum {
    fixed, structure, huge, notice, finance;

    public String getValue() {
        return name();
    }

    public static boolean isNotice(String value) {
        return notice.name().equals(value);
    }
}
