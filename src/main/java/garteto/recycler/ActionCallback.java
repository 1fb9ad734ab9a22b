/*
 * Callback for an action identified by a list position, by a name, or by nothing at all.
 */
package garteto.recycler;

public interface ActionCallback {
    void onActionAt(int position);

    void onActionNamed(String actionName);

    void onAction();
}
