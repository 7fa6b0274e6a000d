/*
 * A single href string. With NON_NULL, an unset href writes an empty object.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An error body that points at the current version of a resource.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeError {
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
