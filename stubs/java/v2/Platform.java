package v2;

/**
 * Stand-in for the crash-report library's development platform type (not served): the value
 * app.session.AuthSession.ApplicationInfo holds. No members are called.
 */
public class Platform {
}
