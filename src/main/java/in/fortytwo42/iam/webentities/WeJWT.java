/*
 * Reads only lastLoginTime, kept as the string that was sent. Without ignoreUnknown, Jackson by
 * default fails on the first property it has no field for. To read another claim, add a field and
 * its accessors here.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The payload of a JWT; claims other than those read here are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeJWT {
    private String lastLoginTime;

    public String getLastLoginTime() {
        return lastLoginTime;
    }

    public void setLastLoginTime(String lastLoginTime) {
        this.lastLoginTime = lastLoginTime;
    }
}
