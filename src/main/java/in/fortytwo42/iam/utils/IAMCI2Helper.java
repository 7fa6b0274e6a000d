/*
 * Wraps a native library behind an API that runs one transaction at a time. Each start method
 * claims the single slot with execute(), records its number in currentTransaction, launches the
 * native engine through launchIAMCI2() if it is not already running to get the handle transVar,
 * then passes that handle to a native call. Results arrive through statusCallback, and for
 * transactions 3, 7, 11, 17, 19 and 20 also through dataCallback. statusCallback frees the slot
 * and routes the outcome to the listener, and it can start a fresh PIN verification after a reset
 * or secondary activation. setIamci2Listener must be called before any transaction starts, because
 * several result paths call the listener without a null check.
 */
package in.fortytwo42.iam.utils;

import android.util.Log;

import in.fortytwo42.iam.BaseApplication;
import in.fortytwo42.iam.R;
import in.fortytwo42.iam.listeners.IAMCI2Listener;

/**
 * This class helps manage calls to IAMCI2 transactions
 */
public class IAMCI2Helper {
    private static final String TAG = IAMCI2Helper.class.getSimpleName();
    /**
     * Number of the transaction most recently started. It is reported as the id when a launch
     * fails and when a status of 18 or 10 arrives.
     */
    private int currentTransaction;
    /**
     * Last PIN given to a register, change, verify or reset call. The retry chain in
     * statusCallback passes it on to resetPin, activateSecondary and verifyESC.
     */
    private String pin;
    private SharedPrefsManager pref = SharedPrefsManager.getInstance();
    private IAMCI2Listener iamci2Listener;
    /**
     * isLaunched mirrors whether transVar holds a nonzero handle. callAuthenticatePin marks that a
     * successful transaction 5 or 9 should be followed by a new PIN verification.
     */
    private boolean isLaunched, callAuthenticatePin;
    /**
     * Server address and port, read from preferences on each launch and passed to launchtcs.
     */
    private String IAMCI2_IP;
    private int IAMCI2_PORT;
    /**
     * Handle returned by launchtcs, where zero means the launch was refused. Every transaction's
     * native call receives it as its tag argument.
     */
    private long transVar;
    /**
     * isRunning is the single in-flight slot. The two flags record which half of a data-bearing
     * result has arrived.
     */
    private boolean isRunning, dataReceived = false, callbackReceived = false;
    /**
     * Payload from the latest dataCallback, held until the matching status arrives.
     */
    private String data;

    static {
        Log.e(IAMCI2Helper.class.getSimpleName(), "static initializer: ");
        // Runs once when the class is initialized, so both libraries are loaded, in this order,
        // before any native method here can be called. A missing library raises
        // UnsatisfiedLinkError at this point.
        System.loadLibrary("iamtcs-apisdk");
        System.loadLibrary("native");
    }


    /**
     * Called by getIAMCI2Data with the current launch handle.
     */
    private native String getData(long tag);



    /**
     * Test-and-set on isRunning: it takes the slot and returns true only when the slot was free,
     * so a start call made while another transaction is pending does nothing. The slot is released
     * in statusCallback, on a failed launch, and in disposeCrypto.
     */
    private boolean execute() {
        if (!isRunning) {
            isRunning = true;
            return true;
        } else{
            return false;
        }
    }

    // Transactions 7, 3, 20, 19, 17 and 11 also deliver data, so both callbacks must arrive first
    private void sendCallback(int transactionId){
        if (transactionId == 7 || transactionId == 3 || transactionId == 20 || transactionId == 19 || transactionId == 17 || transactionId == 11) {
            // The two halves may arrive in either order, since whichever comes second finds both
            // flags set. Clearing the flags before notifying lets the next data-bearing
            // transaction start clean. Example: dataCallback(7, payload) sets dataReceived and
            // returns quietly; statusCallback(7, 0) then sets callbackReceived and onSuccess(7,
            // payload) fires.
            if (dataReceived && callbackReceived){
                callbackReceived = false;
                dataReceived = false;
                if (iamci2Listener != null)
                    iamci2Listener.onSuccess(transactionId, data);
            }
        }
    }

    public void setIamci2Listener(IAMCI2Listener iamci2Listener) {
        this.iamci2Listener = iamci2Listener;
    }

    // Callback to be received from IAMCI2
    protected void statusCallback(int transactionIdentifier, int status, long tag) {
        // The slot is freed first so the retry branches below can start resetPin,
        // activateSecondary or verifyESC; otherwise their execute() calls would be refused.
        isRunning = false;
        Log.e(TAG, "onIAMCI2response: " + transactionIdentifier + " " + status);
        if (status == 0) {
            // Second step of a retry chain. When 5 or 9 (the numbers resetPin and
            // activateSecondary store) succeeds with callAuthenticatePin set, the saved PIN is
            // verified again instead of success being reported. Without a network connection the
            // chain stops and the flag stays set.
            if ((transactionIdentifier == 5 || transactionIdentifier == 9) && callAuthenticatePin){
                if (ActivityUtils.isNetworkConnected(BaseApplication.getInstance())) {
                    verifyESC(pin);
                    callAuthenticatePin = false;
                }else {
                    iamci2Listener.onNetworkError(transactionIdentifier);
                }
                return;
            }
            // A data-bearing transaction reports nothing from this callback alone; success goes
            // out only once dataCallback has also arrived.
            if (transactionIdentifier == 3 || transactionIdentifier == 7 || transactionIdentifier == 20 || transactionIdentifier == 19 || transactionIdentifier == 17 || transactionIdentifier == 11) {
                callbackReceived = true;
                sendCallback(transactionIdentifier);
            }else{
                // Status 0 for any other number, including 5 or 9 with no retry pending, is
                // reported as plain success.
                iamci2Listener.onSuccess(transactionIdentifier, "SUCCESS");
            }
        } else if ((transactionIdentifier == 28 && status == 4) || (transactionIdentifier == 2 && status == 5)) {
            // These two non-zero status pairs are also reported as success.
            iamci2Listener.onSuccess(transactionIdentifier, "SUCCESS");
        } else if (transactionIdentifier == 3 && status == 9){
            // Status 9 on a verification sets callAuthenticatePin so that a successful resetPin
            // leads to verifyESC. When the app is hidden, the flag is still set, but only an error
            // is reported and no reset starts.
            if (ActivityUtils.isNetworkConnected(BaseApplication.getInstance())) {
                callAuthenticatePin = true;
                if (BaseApplication.getInstance().isHidden()) {
                    iamci2Listener.onError("Incorrect PIN");
                } else {
                    resetPin(pin);
                }
            } else{
                iamci2Listener.onNetworkError(transactionIdentifier);
            }
        } else if (transactionIdentifier == 3 && (status == 19 || status == 12)){
            // Status 19 or 12 on a verification runs activateSecondary with the saved PIN, and
            // verifyESC follows when it succeeds.
            if (ActivityUtils.isNetworkConnected(BaseApplication.getInstance())) {
                callAuthenticatePin = true;
                activateSecondary(pin);
            } else{
                iamci2Listener.onNetworkError(transactionIdentifier);
            }
        } else if (status == 19){
            // Status 19 on any other transaction also runs activateSecondary, but without setting
            // callAuthenticatePin.
            if (ActivityUtils.isNetworkConnected(BaseApplication.getInstance())) {
                activateSecondary(pin);
            } else{
                iamci2Listener.onNetworkError(transactionIdentifier);
            }
        }else if (status == 18 || status == 10){
            // Reported against currentTransaction, not against the identifier passed in the
            // callback.
            iamci2Listener.onNetworkError(currentTransaction);
        } else{
            // Every remaining pair is written to the app log with both numbers, and the listener
            // gets only the generic error string.
            ActivityUtils.writeLog(BaseApplication.getInstance(), "IAMCI2 error:- Transaction ID " + transactionIdentifier
                    + " Error code " + status);
            iamci2Listener.onError(BaseApplication.getInstance().getString(R.string.some_error_occurred));
        }
    }

    protected void dataCallback(int transactionIdentifier, String data, long tag) {
        Log.e(TAG, "onIAMCI2DataResponse: " + transactionIdentifier);
        // Only the six data-bearing transactions keep their payload; data for any other number is
        // logged and dropped.
        if (transactionIdentifier == 7 || transactionIdentifier == 3 || transactionIdentifier == 20 || transactionIdentifier == 19 || transactionIdentifier == 17 || transactionIdentifier == 11) {
            dataReceived = true;
            // A second dataCallback arriving before the status overwrites the stored payload.
            this.data = data;
            sendCallback(transactionIdentifier);
        }

    }

    public boolean startPauseResume() {
        // Always returns false and starts nothing.
        return false;
    }

    /**
     * Method used to start and verify IAMCI2 license with IAMCI2 server
     *
     * @return true is IAMCI2 is started successfully
     */
    protected boolean launchIAMCI2() {
        // Launches at most once until disposeCrypto. While isLaunched is true, the stored handle
        // is reused and the preferences are not read again.
        Log.e(TAG, "launchIAMCI2: User Id 1 " + ActivityUtils.getUserId());
        if (!isLaunched) {
            // The defaults apply when no server has been saved. The casts expect the stored values
            // to be a String and an int.
            IAMCI2_IP = (String) pref.getValue("CryptoServerurl", "crypto-server.example");
            IAMCI2_PORT = (int) pref.getValue("cryptoPOrt", 443);
            Log.e(TAG, "launchIAMCI2: User Id " + ActivityUtils.getUserId());
            // Fifteen arguments select the first launchtcs overload: the user id; the device
            // identifier twice, as device id and as name; logging 3, bootstrap 30, handshake 300
            // and transaction 300; the server address and port; an empty proxy host with port 0;
            // destination interface 0; empty capacities and network-property files; and "any" as
            // the license key file.
            transVar = launchtcs(ActivityUtils.getUserId(), BaseApplication.getInstance().getDeviceIdentifier(), BaseApplication.getInstance().getDeviceIdentifier(), 3, 30, 300, 300, IAMCI2_IP, IAMCI2_PORT, "", 0, 0, "", "", "any");
            isLaunched = transVar != 0;
            if (!isLaunched) {
                // No transaction runs on a refused launch: the slot is free for a retry.
                isRunning = false;
                iamci2Listener.onNetworkError(currentTransaction);
            }
        }
        // Callers may test either this result or isLaunched, since both hold the same value after
        // the call.
        return isLaunched;

    }

    private native long launchtcs(String entityid, String devid, String deviceName, int ntcslogging, int bootstrapTime, int handshakeTime, int transactionTime, String licenseServerURL, int licenseServerPort, String httpProxyHost, int httpProxyPort, int destInterface, String capacitiesFile, String networkPropFile, String licenseKeyFile);

    /**
     * Sixteen-parameter overload that places capacitiesFile before the proxy port and adds a
     * trailing hlr string. The launch above does not select it.
     */
    private native long launchtcs(String entityid, String devid, String deviceName, int ntcslogging, int bootstrapTime, int handshakeTime, int transactionTime, String licenseServerURL, int licenseServerPort, String httpProxyHost, String capacitiesFile, int httpProxyPort, int destInterface, String networkPropFile, String licenseKeyFile, String hlr);

    private native String getStat(long tag);

    /**
     * Method used to stop the IAMCI2
     */
    public void disposeCrypto() {
        // Runs only when launched and no transaction is in flight. execute() claims the slot and it
        // is released straight away, so the next transaction relaunches.
        if (isLaunched && execute()) {
            isLaunched = false;
            isRunning = false;
            // The handle is released after the flags are cleared. transVar keeps its old value
            // until the next launch replaces it.
            dispose(transVar);
        }
    }

    private native void dispose(long tag);

    /**
     * Method used to send Update call to IAMCI2
     */
    public void updateToIAMCI2(String userID, String orgId, String authKey) {
        // Pattern shared by the start methods: claim the slot, record the transaction number,
        // launch if needed, and call native code only with a live handle. A failed launch has
        // already freed the slot and reported a network error, so nothing further happens here.
        if (execute()) {
            currentTransaction = 1;
            launchIAMCI2();
            if (isLaunched) {
                Update(userID, orgId, authKey, transVar);
            }
        }
    }

    private native void Update(String userId, String orgId, String authkey, long tag);

    /**
     * Method used to Register Entity and generate ESC with the given PIN
     */
    public void registerAndGenerateESC(String pin) {
        if (execute()) {
            currentTransaction = 2;
            launchIAMCI2();
            if (isLaunched) {
                // Stored only after a successful launch, so a later retry chain reuses this PIN.
                this.pin = pin;
                RegisterEntityAndGenerateESC(pin, transVar);
            }
        }
    }

    private native void RegisterEntityAndGenerateESC(String pin, long tag);


    /**
     * Method used to change password for current Entity Signing Key
     */
    public void changePIN(String oldPassword, String newPassword) {
        if (execute()) {
            currentTransaction = 4;
            launchIAMCI2();
            if (isLaunched) {
                // The new PIN is kept, so any later retry chain verifies with it.
                this.pin = newPassword;
                ChangePIN(oldPassword, newPassword, transVar);
            }
        }
    }

    private native void ChangePIN(String oldPin, String newPin, long tag);


    /**
     * Method used to verify password for stored ESC
     */
    public void verifyESC(String userEnteredPassword) {
        if (execute()) {
            // Also started from statusCallback once a reset or secondary activation succeeds with
            // a retry pending.
            currentTransaction = 3;
            launchIAMCI2();
            if (isLaunched) {
                this.pin = userEnteredPassword;
                Verify(userEnteredPassword, transVar);
            }
        }
    }

    private native void Verify(String pin, long tag);

    public void resetPin(String pin) {
        if (execute()) {
            // Also started from statusCallback after status 9 on a verification.
            currentTransaction = 5;
            launchIAMCI2();
            if (isLaunched) {
                this.pin = pin;
                ResetPIN(pin, transVar);
            }
        }
    }

    private native void ResetPIN(String pin, long tag);


    /**
     * Method used to sign transactions
     */
    public void signTransaction(String data, String agent) {
        if (execute()) {
            // Transaction 7 carries data, so the listener hears of it only after both callbacks
            // have arrived.
            currentTransaction = 7;
            launchIAMCI2();
            if (isLaunched) {
                SignTransaction(data, agent, transVar);
            }
        }
    }

    public String getIamUrl(String domain){
        // These lookups go straight to native functions that take no handle, so they need neither
        // the slot nor a launch.
        return getIAMUrl(domain);
    }

    public String getIDSUrl(String domain){
        return getIdsUrl(domain);
    }

    public String getAppSignAuthKey(){
        return getAPPSignAuthKey();
    }

    private native String getIAMUrl(String domain);

    private native String getIdsUrl(String domain);

    private native String getAPPSignAuthKey();

    private native void SignTransaction(String code, String timeStamp, long tag);

    /**
     * Method used to verify signed transactions
     */
    public void verifyTransaction(String ORToken) {
        if (execute()) {
            currentTransaction = 8;
            launchIAMCI2();
            if (isLaunched) {
                VerifyTransaction(ORToken, transVar);
            }

        }
    }

    private native void VerifyTransaction(String token, long tag);

    /**
     * method to request transaction
     *
     * @param KE          kernelEncryptedTransactionData
     * @param KO          kernelTransactionData
     */
    public void requestSignedTransaction(String KE, String KO) {
        // Unlike the start methods, this skips execute() and launchIAMCI2() and passes whatever
        // handle transVar holds, which is zero if nothing has been launched yet.
        RequestSignedTransaction(KE, KO, transVar);
    }

    private native void RequestSignedTransaction(String kernelEncryptedData, String kernelData, long tag);

    /**
     * Each native method declared from here to the end takes the launch handle as its final long
     * argument.
     */
    private native void CheckForSoftwareUpdate(int statusCode, long tag);

    private native void RegisterSoftwareUpdate(String uuid, long tag);

    private native void GenerateQRCode(long tag);

    private native void decryptSwScrt(String secKey, String decryPKEK, long tag);

    private native void fetchSwScrtFromServer(long tag);

    private native void GetEvidenceHash(String KO, long tag);

    private native void RequestCINTransaction(String appUserEnteredData, String transId, String kon, long tag);

    private native void GenerateNumericToken(String TidPrefix, long tag);

    /**
     * Command to generate the key for a QR code
     */
    public void getKeyForQRCode() {
        if (execute()) {
            // Transaction 11 also returns data, so its result waits for both callbacks.
            currentTransaction = 11;
            launchIAMCI2();
            if (isLaunched) {
                GenerateQRCode(transVar);
            }
        }
    }

    /**
     * Command to generate numeric token
     */
    public void generateNumToken(String tIDPrefix) {
        if (execute()) {
            currentTransaction = 17;
            // The launch result is tested directly here, which is the same as checking isLaunched
            // afterwards.
            if (launchIAMCI2()) {
                GenerateNumericToken(tIDPrefix, transVar);
            }
        }
    }

    private native void VerifyQRCode(String TId, long tag);

    /**
     * Commands to verify scanned QR code
     */
    public void verifyQrCode(String scannedQrCode) {
        if (execute()) {
            // Transaction 12 gets plain status handling, without waiting for data.
            currentTransaction = 12;
            launchIAMCI2();
            if (isLaunched) {
                VerifyQRCode(scannedQrCode, transVar);
            }
        }
    }

    public void getIAMCI2Data() {
        getData(transVar);
    }

    private native void VerifyNumericToken(String userId, String TID, String EncTid, long tag);

    /**
     * Commands to verify Numeric TID and EncTID
     */
    private void verifyNumToken(String userId, String TID, String EncTid) {
        if (execute()) {
            currentTransaction = 18;
            if (launchIAMCI2()) {
                VerifyNumericToken(userId, TID, EncTid, transVar);
            }
        }
    }
    private void activateSecondary(String secondaryPassword) {
        if (execute()) {
            // Within this class it is reached only from statusCallback: after status 19 or 12 on a
            // verification, or status 19 on another transaction.
            currentTransaction = 9;
            launchIAMCI2();
            if (isLaunched) {
                ActivateSecondary(secondaryPassword, transVar);
            }
        }
    }

    public void verifyPushESC(String PIN) {
        if (execute()) {
            // Same steps as verifyESC, including storing the PIN, under transaction 3.
            currentTransaction = 3;
            launchIAMCI2();
            if (isLaunched) {
                this.pin = PIN;
                Verify(PIN, transVar);
            }
        }
    }
    private native void ActivateSecondary(String secondaryPassword, long tag);

    public void createCryptoSMS(String cryptoData, String contactNumber) {
        if (execute()) {
            // Transactions 19 and 20 are data-bearing, so each completes only after both callbacks
            // have arrived.
            currentTransaction = 19;
            if (launchIAMCI2()) {
                CreateCryptoSMS(cryptoData, contactNumber, transVar);
            }
        }
    }

    public void decryptCryptoSMS(String secondaryPassword) {
        if (execute()) {
            currentTransaction = 20;
            if (launchIAMCI2()) {
                DecryptCryptoSMS(secondaryPassword, transVar);
            }
        }
    }

    private native void CreateCryptoSMS(String cryptoData, String contactNumber, long tag);

    private native void DecryptCryptoSMS(String secondaryPassword, long tag);

    private native void ActivateSecondaryDeviceV2(String secondaryPassword, long tag);

    private native void ApproveCINTransaction(String userData, String transId, String kon, String approvalData, long tag);

    private native void ChangePinV2(String oldPin, String newPin, long tag);

    private native void CheckDIDTIDRelation(String did, String tid, long tag);

    private native void CheckForKD1Update(int statusCode, long tag);

    private native void CheckForSoftwareVersionUpdate(int statusCode, long tag);

    private native void DisputeSignedTransaction(String transactionData, long tag);

    private native void Generate(String input, long tag);

    private native void GenerateAttributeClaimSelfSigned(String attributeName, String attributeValue, long tag);

    private native void GenerateAttributeClaimSelfSignedWithEvidenceHash(String attributeName, String attributeValue, String evidenceHash, long tag);

    private native void GenerateMultideviceNumericToken(String tidPrefix, long tag);

    private native void GenerateNewKD1(long tag);

    private native void GenerateNumericTokenV2(String tidPrefix, long tag);

    private native void GenerateQRCodeV2(long tag);

    private native void GetDID(String input, long tag);

    private native void InitiateAttributeClaim(String attributeName, String attributeValue, String verifier, long tag);

    private native void InitiateAttributeClaimSelfSigned(String attributeName, String attributeValue, String verifier, long tag);

    private native void InitiateAttributeClaimSelfSignedWithEvidenceHash(String attributeName, String attributeValue, String verifier, String evidenceHash,
            long tag);

    private native void RefreshStorageKey(long tag);

    private native void Register(String userId, String orgId, String authKey, long tag);

    private native void RegisterAndGenerate(String pin, long tag);

    private native void RegisterSoftwareVersionUpdate(String version, long tag);

    private native void RegisterUserV2(String userId, String pin, long tag);

    private native void RequestSelfSignedTransaction(String transactionData, long tag);

    private native void RequestSignedTransactionV2(String kernelEncryptedData, String kernelData, long tag);

    private native void ResetPinV2(String pin, long tag);

    private native void SignAttributeClaim(String claim, String attributeName, String attributeValue, String requester, long tag);

    private native void SignAttributeClaimWithEvidenceHash(String claim, String attributeName, String attributeValue, String requester, String evidenceHash,
            long tag);

    private native void SignCINTransaction(String userData, String transId, String kon, String timeStamp, String signature, long tag);

    private native void SignTransactionV2(String code, String timeStamp, String transactionData, String signature, int mode, long tag);

    private native void SyncAndVerifyAttributeClaim(String claim, String attributeName, String attributeValue, long tag);

    private native void SyncAndVerifyAttributeClaimWithEvidenceHash(String claim, String attributeName, String attributeValue, String evidenceHash, long tag);

    private native void SyncTransactionData(String transactionData, long tag);

    private native void SyncVerifySignedTransactionSelfV2(String transactionData, String signature, long tag);

    private native void SyncVerifySignedTransactionV2(String transactionData, String signature, String signer, int mode, long tag);

    private native void VerifyAttributeClaim(String claim, String attributeName, String attributeValue, long tag);

    private native void VerifyAttributeClaimWithEvidenceHash(String claim, String attributeName, String attributeValue, String evidenceHash, long tag);

    private native void VerifyCINTransaction(String userData, String transId, String kon, String timeStamp, String signature, long tag);

    private native void VerifyESCv2(String userId, String pin, long tag);

    private native void VerifyMultideviceNumericToken(String userId, String TID, String EncTid, long tag);

    private native void VerifyNumericTokenV2(String userId, String TID, String EncTid, long tag);

    private native void VerifyQRCodeV2(String TId, long tag);

    private native void VerifySignedTransactionSelfV2(String transactionData, String signature, long tag);

    private native void VerifySignedTransactionV2(String transactionData, String signature, String signer, int mode, long tag);

    private native void decryptKD1(String encryptedKey, String password, long tag);

    private native void decryptKD3(String encryptedKey, String password, String keyData, long tag);

    private native void fetchEncryptedKD1FromServer(long tag);

    private native void fetchEncryptedKD3FromServer(long tag);

    private native void upgradeEntity(String userId, String orgId, String authKey, long tag);
}
