package in.fortytwo42.iam;

import android.app.Application;
import android.content.BroadcastReceiver;

import app.challenge.StartupRouter;
import app.core.CrashReportHandler;
import in.fortytwo42.iam.models.Token;
import in.fortytwo42.iam.utils.ActivityUtils;
import in.fortytwo42.iam.utils.IAMCI2Helper;
import in.fortytwo42.iam.utils.SharedPrefsManager;

import java.util.List;

import styles.StyleLoader;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Application subclass that holds process-wide session state for the whole app. getInstance()
 * returns null until onCreate() has run, and none of these fields are synchronized.
 */
public final class BaseApplication extends Application {
    private String accountId;
    private String deviceUuid;
    private String iamToken;
    private String dataPath;
    private List simChallengeData, senders;
    private boolean mobileChangeInProgress;
    private boolean ready = false, enabled = true, locked = false, debug, offlineMode, active, hidden = false;
    private long expiryTime, startTime;
    private StartupRouter startupRouter;
    private String userEmail, mobileNumber, clientId, savedPackageName, userId, appVersion;
    /** The PIN of the session, which getDeviceIdentifier also returns. */
    private String pin;
    // The SIM registration SMS's parts (SimChallengeHandler, SimSmsSender).
    private String messagePrefix, identificationNumber, carrierName, simIdentifier;
    public static int counter;

    private byte[] keyBytes;
    private String tokenKey;
    private String refreshToken;
    private String fcmToken;
    private Token authToken;
    /**
     * secureMode starts as null while flagValue starts as false. getSecureMode() can therefore return null,
     * and unboxing it straight into a boolean throws a NullPointerException.
     */
    private Boolean secureMode, flagValue = false;

    /**
     * This is static, so every caller shares one value. The about and calendar screens set it back
     * to false each time they build their content.
     */
    private static boolean initialized = false;
    private BroadcastReceiver receiver;
    private static BaseApplication instance;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        BaseApplication.initialized = initialized;
    }

    public static BaseApplication getInstance() {
        return instance;
    }


    public String getIamToken() {
        return iamToken;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isReady() {
        return ready;
    }


    public boolean isDebug() {
        return debug;
    }


    public boolean isActive() {
        return active;
    }


    public boolean isEnabled() {
        return enabled;
    }


    public boolean isLocked() {
        return locked;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }

    public void setTokenKey(String tokenKey) {
        this.tokenKey = tokenKey;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setDeviceUuid(String deviceUuid) {
        this.deviceUuid = deviceUuid;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setFlagValue(Boolean flagValue) {
        this.flagValue = flagValue;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setKeyBytes(byte[] keyBytes) {
        this.keyBytes = keyBytes;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This resets only the fields listed here. enabled goes back to true and flagValue to false,
     * which match their initial values; setPin(null) clears the PIN. deviceUuid, tokenKey,
     * refreshToken, userEmail and clientId keep their values across this call.
     */
    public void clearSession() {
        setAuthToken(null);
        setPin(null);
        setKeyBytes(null);
        setAccountId(null);
        setMobileNumber(null);
        setIamToken(null);
        setEnabled(true);
        setUserId(null);
        setFlagValue(false);
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setSecureMode(Boolean secureMode) {
        this.secureMode = secureMode;
    }

    public String getTokenKey() {
        return tokenKey;
    }

    public String getUserIdentifier() {
        return userId;
    }

    public void setMobileChangeInProgress(boolean mobileChangeInProgress) {
        this.mobileChangeInProgress = mobileChangeInProgress;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public void setDataPath(String dataPath) {
        this.dataPath = dataPath;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setSavedPackageName(String savedPackageName) {
        this.savedPackageName = savedPackageName;
    }

    public Boolean getFlagValue() {
        return flagValue;
    }

    public void setReceiver(BroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }


    public void setAuthToken(Token authToken) {
        this.authToken = authToken;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setSimChallengeData(List simChallengeData) {
        this.simChallengeData = simChallengeData;
    }

    public void setSenders(List senders) {
        this.senders = senders;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setIamToken(String iamToken) {
        this.iamToken = iamToken;
    }


    public Boolean getSecureMode() {
        return secureMode;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published first so that anything the following steps reach through
        // getInstance() sees this object instead of null.
        instance = BaseApplication.this;
        SharedPrefsManager.init(this);
        setDataPath(this.getApplicationContext().getFilesDir().getParent());

        ActivityUtils.clearLogs(this);

        // SQLCipher's native libraries must be loaded before any encrypted database is opened.
        // Doing it here loads them once per process, before any activity runs.
        SQLiteDatabase.loadLibs(this);

        // A handler is installed only when the current default is not already a
        // CrashReportHandler, so running this again never stacks a second one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReportHandler))
            Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler());

        // A failure while applying the style is caught so that application startup still
        // completes.
        try {
            StyleLoader.apply(this, R.style.FontFamily);
        } catch (Exception e) {
            "onCreate: ".concat(String.valueOf(e.getMessage()));
        }
    }

    public String getDeviceIdentifier() {
        return pin;
    }

    public String getClientId() {
        return clientId;
    }

    public String getDataPath() {
        return dataPath;
    }

    public String getSavedPackageName() {
        return savedPackageName;
    }

    public BroadcastReceiver getReceiver() {
        return receiver;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The router is created lazily on first use, and later calls return the same object.
     */
    public StartupRouter getStartupRouter() {
        if (startupRouter == null) {
            startupRouter = new StartupRouter(new IAMCI2Helper());
        }
        return startupRouter;

    }

    public String getPin() {
        return pin;
    }

    public Token getAuthToken() {
        return authToken;
    }

    public List getSimChallengeData() {
        return simChallengeData;
    }

    public List getSenders() {
        return senders;
    }

    public String getMessagePrefix() {
        return messagePrefix;
    }

    public void setMessagePrefix(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    public String getIdentificationNumber() {
        return identificationNumber;
    }

    public void setIdentificationNumber(String identificationNumber) {
        this.identificationNumber = identificationNumber;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public String getSimIdentifier() {
        return simIdentifier;
    }

    public void setSimIdentifier(String simIdentifier) {
        this.simIdentifier = simIdentifier;
    }
}
