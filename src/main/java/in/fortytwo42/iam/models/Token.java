/*
 * Pairs a token string with an integer type code.
 */
package in.fortytwo42.iam.models;

public final class Token {

    private String token;
    private int tokenType;

    public String getToken() {
        return token;
    }

    public int getTokenType() {
        return tokenType;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTokenType(int tokenType) {
        this.tokenType = tokenType;
    }

    @Override
    public String toString() {
        // The output includes the full token text, so anything that logs this object exposes the
        // token.
        return "Token{" +
                "token='" + token + '\'' +
                ", tokenType=" + tokenType +
                '}';
    }
}
