package app.session;

import com.google.auto.value.AutoValue;

import v2.Platform;

/**
 * AutoValue generates the constructor, equals and hashCode. The generated constructors reject null
 * for properties not marked Nullable.
 */
@AutoValue public abstract class AuthSession {

  /**
   * Each create fills properties by position, in getter declaration order, not by name.
   */
  public static AuthSession create(ApplicationInfo applicationInfo, UserInfo userInfo,
      ApprovalDetails details) {
    return new AutoValue_AuthSession(applicationInfo, userInfo, details);
  }

  public abstract ApplicationInfo getApplication();

  public abstract UserInfo getUser();

  public abstract ApprovalDetails getApproval();

  @AutoValue public abstract static class ApplicationInfo {

    /**
     * By position: applicationName to getAppName, logoUrl to getIconUrl, loginLabel to
     * getDisplayName, loginBanner to getDescription, fetchAllAttributes to getVersionCode,
     * platform to getAttributes.
     */
    public static ApplicationInfo create(String applicationName, String logoUrl,
        String loginLabel, String loginBanner, int fetchAllAttributes, Platform platform) {
      return new AutoValue_AuthSession_ApplicationInfo(
          applicationName, logoUrl, loginLabel, loginBanner, fetchAllAttributes, platform);
    }

    public abstract String getAppName();

    public abstract String getIconUrl();

    public abstract String getDisplayName();

    public abstract String getDescription();

    public abstract int getVersionCode();

    public abstract Platform getAttributes();
  }

  @AutoValue public abstract static class UserInfo {
    public static UserInfo create(String userId, String displayName, boolean activeSession) {
      return new AutoValue_AuthSession_UserInfo(userId, displayName, activeSession);
    }

    public abstract String getUserId();

    public abstract String getUserName();

    public abstract boolean isActive();
  }

  @AutoValue public abstract static class ApprovalDetails {
    /**
     * By position: approvalStatus is getCode, applicationName getEnterpriseName, companyPremium
     * getState, attemptId getCount, lastUsedAt getSummary.
     */
    public static ApprovalDetails create(int approvalStatus, String applicationName,
        int companyPremium, long outstandingBalance, long valueAtRisk,
        boolean companyAllowedFreeCover, int attemptId, String lastUsedAt,
        String businessDetailsLastUpdatedAt) {
      return new AutoValue_AuthSession_ApprovalDetails(approvalStatus, applicationName,
          companyPremium, outstandingBalance, valueAtRisk, companyAllowedFreeCover, attemptId,
          lastUsedAt, businessDetailsLastUpdatedAt);
    }

    public abstract int getCode();

    public abstract String getEnterpriseName();

    public abstract int getState();

    public abstract long getCreatedAt();

    public abstract long getExpiresAt();

    public abstract boolean isApproved();

    public abstract int getCount();

    public abstract String getSummary();

    public abstract String getDetails();
  }
}
