/*
 * getKey and getValue both return name(), so renaming a constant changes the string matched in
 * both places. Adding a constant means adding a name the server must send exactly.
 */
package types;

/**
 * The challenge kinds the identity server sends; the server names each by the constant's name,
 * which is both its key (AuthenticatorActivity's lookup) and its value (ChallengeVerifyCallback).
 */
public enum ChallengeType {
    TOKEN, DEV_BIND, OTP, PASSWORD, PASS_EXPIRY, SHORT_PASS, VERSION, SIM_STATE, SIM_ID, SEC_QA,
    INTERNET_MODE, INTEGRITY, APP_SIGNATURE;

    public String getKey() {
        return name();
    }

    public String getValue() {
        return name();
    }
}
