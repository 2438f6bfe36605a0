// Stand-in for the shared treasury base library: head/tail day rule of interest; value = constant name.
package kd.tmc.fbp.common.enums;

public enum IntHTRuleEnum {
    // head = the first day counts, tail = the last day counts
    headnotail, noheadnotail, headtail, noheadtail;
}
