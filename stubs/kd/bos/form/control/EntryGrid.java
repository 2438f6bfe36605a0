// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> linkListeners = new ArrayList<>();
    private int[] selectRows = new int[0];

    public EntryGrid(String key, IFormView view) { super(key, view); }

    public void addHyperClickListener(HyperLinkClickListener l) { linkListeners.add(l); }

    public List<HyperLinkClickListener> getHyperClickListeners() { return linkListeners; }

    public int[] getSelectRows() { return selectRows; }

    /**
     * The focus row is ignored in this stub, unlike the platform grid, which also moves focus to
     * that row.
     */
    public void selectRows(int[] rows, int focus) { selectRows = rows; }
}
