/*
 * Callback that delivers three account strings in one call, in the order pan, aadhar, email.
 */
package callbacks;

/**
 * Receives the account details: PAN, Aadhaar and email.
 */
public interface AccountInfoCallback {
    void onAccountInfo(String pan, String aadhar, String email);
}
