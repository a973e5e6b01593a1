/*
 * Declares one callback, onSelect, which receives an int index.
 */
package unnamed;

public interface SelectionCallback {

    void onSelect(int index);

}
