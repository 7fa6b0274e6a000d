package app.challenge;

import types.ChallengeType;

/**
 * Class responsible for creating challenge handler based on the challenge type
 */
public abstract class ChallengeHandlerFactory {

    /**
     * creates challenge handler based on the challenge type.
     *
     * @param challengeType type of the challenge
     * @return a child challenge class object of ChallengeHandler, or null for an unhandled type
     */
    public static ChallengeHandler createHandler(final ChallengeType challengeType) {
        // Returns a new handler on every call. A type not listed, or none (a name the app does not
        // know), gives null, so callers must check for it.
        return challengeType == null ? null : switch (challengeType) {
            case TOKEN ->
                    new TokenChallengeHandler();
            case DEV_BIND ->
                    new RegisterDeviceHandler();
            case OTP ->
                    new PasscodeEntryHandler();
            case PASSWORD ->
                    new PinChangeHandler();
            case PASS_EXPIRY ->
                    new ChangePinResultHandler();
            case SHORT_PASS ->
                    new PinFailureHandler();
            case VERSION ->
                    new DeviceInfoChallengeHandler();
            case SIM_STATE ->
                    new SimChallengeHandler();
            case SIM_ID ->
                    new DeviceInfoHandler();
            case SEC_QA ->
                    new DataFormHandler();
            case INTERNET_MODE ->
                    new ConnectionModeHandler();
            case INTEGRITY ->
                    new SignNonceHandler();
            case APP_SIGNATURE ->
                    new AppSignatureChallenge();
            default -> null;
        };
    }
}
