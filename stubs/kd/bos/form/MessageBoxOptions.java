// Stand-in for the host platform: confirm box buttons.
package kd.bos.form;

public enum MessageBoxOptions { YesNo }
