/*
 * A Jackson bean, not a Java exception: it extends nothing and is never thrown. developerMessage
 * is its only field, and any other field in the body is not kept.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The error body the server sends with a failed request.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WebException {
    private String developerMessage;

    public String getDeveloperMessage() {
        return developerMessage;
    }

    public void setDeveloperMessage(String developerMessage) {
        this.developerMessage = developerMessage;
    }
}
