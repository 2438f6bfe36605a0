/*
 * Named status values, each stored as its constant's name. Static checks compare a stored string
 * with those names, and one fixed group of four lists the deposit statuses that allow revenue.
 */
package kd.tmc.cim.common.enums;

import java.util.Arrays;
import java.util.List;

// Business status of a deposit (bizstatus) or a subscription (finservicestatus).
public enum FinServiceStatusEnum {
    subscribe_ing, subscribe_done, subscribe_part, pledge_ing, subscribe_norevenue, subscribe_end, subscribe_fail;

    /**
     * Returns the exact identifier, so stored values must match the constant names case for case.
     */
    public String getValue() {
        return name();
    }

    // deposited, partly released, pledged, released without revenue
    public static List<String> getCanRevenueStatDeposit() {
        // A new fixed-size list on each call, so callers can't add to or remove from the shared
        // group.
        return Arrays.asList(subscribe_done.name(), subscribe_part.name(), pledge_ing.name(),
                subscribe_norevenue.name());
    }

    public static boolean isCanRevenueForDeposit(String value) {
        // subscribe_ing, subscribe_end, subscribe_fail or null give false.
        return getCanRevenueStatDeposit().contains(value);
    }

    public static boolean isSubscribeNorevenue(String value) {
        // The single-status checks call equals on the constant's name, so a null value gives
        // false.
        return subscribe_norevenue.name().equals(value);
    }

    public static boolean isSubscribeEnd(String value) {
        return subscribe_end.name().equals(value);
    }

    public static boolean isSubscribeDone(String value) {
        return subscribe_done.name().equals(value);
    }

    public static boolean isSubscribePart(String value) {
        return subscribe_part.name().equals(value);
    }
}
