// Stand-in for the host platform: opens a bill (loaded by pkId unless ADDNEW).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;
    private String caption;

    public Object getPkId() { return pkId; }

    public void setPkId(Object pkId) { this.pkId = pkId; }

    public BillOperationStatus getBillStatus() { return billStatus; }

    public void setBillStatus(BillOperationStatus billStatus) { this.billStatus = billStatus; }

    public String getCaption() { return caption; }

    public void setCaption(String caption) { this.caption = caption; }
}
