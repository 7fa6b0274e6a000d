/*
 * Callback receiving the phone number text each time it changes.
 */
package callbacks;

/**
 * Receives the phone number as it is typed.
 */
public interface PhoneNumberCallback {
    void onPhoneNumberChanged(String number);
}
