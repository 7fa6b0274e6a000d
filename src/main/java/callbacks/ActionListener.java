/*
 * Two-method callback for a dialog's confirm button and its cancel button.
 */
package callbacks;

/**
 * The two actions of a status dialog: the primary (confirm) and the secondary (cancel) one.
 */
public interface ActionListener {
    void onPrimaryAction();

    void onSecondaryAction();
}
