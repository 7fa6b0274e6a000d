/*
 * Holds one id string. An object whose id was never set is written without an id key.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Base of the web entities that carry the server's id.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeBase {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
