package kd.tmc.cim.common.enums;

// Bonus way (bonusway): revenue paid as an amount or in copies.
public enum BonusWayEnum {
    amount_bonus, copies_bonus;

    public String getValue() {
        return name();
    }
}
