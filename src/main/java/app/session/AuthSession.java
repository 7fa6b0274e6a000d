/*
 * Immutable AutoValue value objects describing an authentication request: the requesting
 * application, the user and the approval details. Each create factory passes its arguments
 * straight to the generated class, which also supplies equals, hashCode and toString over every
 * property.
 */
package app.session;

import com.google.auto.value.AutoValue;

import v2.Platform;

@AutoValue public abstract class AuthSession {

  public static AuthSession create(ApplicationInfo applicationInfo, UserInfo userInfo,
      ApprovalDetails details) {
    return new AutoValue_AuthSession(applicationInfo, userInfo, details);
  }

  public abstract ApplicationInfo getApplication();

  public abstract UserInfo getUser();

  public abstract ApprovalDetails getApproval();

  @AutoValue public abstract static class ApplicationInfo {

    public static ApplicationInfo create(String appName, String iconUrl,
        String displayName, String description, int versionCode, Platform attributes) {
      // The generated class takes its arguments in the order the getters are declared, so this
      // call must keep that order.
      return new AutoValue_AuthSession_ApplicationInfo(
          appName, iconUrl, displayName, description, versionCode, attributes);
    }

    public abstract String getAppName();

    public abstract String getIconUrl();

    public abstract String getDisplayName();

    public abstract String getDescription();

    public abstract int getVersionCode();

    public abstract Platform getAttributes();
  }

  @AutoValue public abstract static class UserInfo {
    public static UserInfo create(String userId, String userName, boolean active) {
      return new AutoValue_AuthSession_UserInfo(userId, userName, active);
    }

    public abstract String getUserId();

    public abstract String getUserName();

    public abstract boolean isActive();
  }

  @AutoValue public abstract static class ApprovalDetails {
    public static ApprovalDetails create(int code, String enterpriseName,
        int state, long createdAt, long expiresAt,
        boolean approved, int count, String summary,
        String details) {
      // The arguments mix three ints and two longs, so swapping two of them still compiles; keep
      // the order identical to the getter declarations below.
      return new AutoValue_AuthSession_ApprovalDetails(code, enterpriseName,
          state, createdAt, expiresAt, approved, count,
          summary, details);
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
