package kd.tmc.cim.common.enums;

// Redeem way (redeemway): by amount or by copies.
public enum RedeemWayEnum {
    amount_redeem, copies_redeem;

    public String getValue() {
        return name();
    }

    public static boolean isAmountRedeem(String value) {
        return amount_redeem.name().equals(value);
    }

    public static boolean isCopiesRedeem(String value) {
        return copies_redeem.name().equals(value);
    }
}
