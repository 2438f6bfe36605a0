// Stand-in for the host platform: confirm box kinds.
package kd.bos.form;

public enum ConfirmTypes { Default }
