// Stand-in for the host platform: listens to a filter panel's search click.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent e);
}
