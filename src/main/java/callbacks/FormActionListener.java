/*
 * Callback for a watched form field: one method for a change, one for when it becomes empty.
 */
package callbacks;

/**
 * Told when a watched form field changes or becomes empty.
 */
public interface FormActionListener {
    void onFieldChanged();

    void onFieldEmpty();
}
