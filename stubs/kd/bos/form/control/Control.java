// Stand-in for the host platform: a control of a view.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected final String key;
    protected final IFormView view;
    private boolean mustInput;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() { return key; }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }

    public boolean isMustInput() { return mustInput; }

    public void addClickListener(ClickListener l) {
        if (!clickListeners.contains(l)) {
            clickListeners.add(l);
        }
    }

    public List<ClickListener> getClickListeners() { return clickListeners; }
}
