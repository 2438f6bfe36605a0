package kd.tmc.cim.common.enums;

// Trade channel (tradechannel): ONLINE is the bank-direct channel; others are not named here.
public enum TradeChannelEnum {
    ONLINE;

    public String getValue() {
        return name();
    }
}
