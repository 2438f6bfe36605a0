// Stand-in for the host platform: a date field.
package kd.bos.form.field;

import java.util.Date;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

/**
 * Keeps min and max dates only; format string is fixed.
 */
public class DateEdit extends Control {
    private Date minDate;
    private Date maxDate;

    public DateEdit(String key, IFormView view) { super(key, view); }

    public void setMinDate(Date d) { minDate = d; }

    public Date getMinDate() { return minDate; }

    public void setMaxDate(Date d) { maxDate = d; }

    public Date getMaxDate() { return maxDate; }

    public String getFormatString() { return "yyyy-MM-dd"; }
}
