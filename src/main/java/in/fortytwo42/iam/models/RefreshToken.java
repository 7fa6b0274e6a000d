/*
 * Holds a new access token and refresh token pair; no field is checked or defaulted.
 */
package in.fortytwo42.iam.models;

public class RefreshToken {

    private String updatedRefreshToken;
    private String updatedToken;

    public String getUpdatedRefreshToken() {
        return updatedRefreshToken;
    }

    public String getUpdatedToken() {
        return updatedToken;
    }

    public void setUpdatedRefreshToken(String updatedRefreshToken) {
        this.updatedRefreshToken = updatedRefreshToken;
    }

    public void setUpdatedToken(String updatedToken) {
        this.updatedToken = updatedToken;

    }
}
