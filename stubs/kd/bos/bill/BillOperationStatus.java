// Stand-in for the host platform: the status of a bill's data when opened.
package kd.bos.bill;

public enum BillOperationStatus { VIEW }
