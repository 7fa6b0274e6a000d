/*
 * Implemented by the host; a page passes true to enable the button and false to disable it.
 */
package listeners;

/**
 * Lets an intro page enable or disable the host's next button.
 */
public interface OnNextEnabledListener {
    void setNextEnabled(boolean enabled);
}
