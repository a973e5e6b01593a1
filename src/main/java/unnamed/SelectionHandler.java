package unnamed;

/**
 * A view that shows a list model and keeps its selected index; the model pushes its own
 * selection in through setSelectedIndex.
 */
public interface SelectionHandler {
    int getSelectedIndex();

    void setSelectedIndex(int index);
}
