// Stand-in for the host platform: a text field, clickable and with a button.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
    public TextEdit(String key, IFormView view) { super(key, view); }

    public void addButtonClickListener(ClickListener l) { addClickListener(l); }
}
