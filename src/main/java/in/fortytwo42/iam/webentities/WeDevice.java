/*
 * Describes a device to the server by four strings: deviceId, platform, os and simIdentifier.
 * NON_NULL keeps unset ones out of the JSON.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeDevice {
    private String deviceId;
    private String platform;
    private String os;
    private String simIdentifier;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getSimIdentifier() {
        return simIdentifier;
    }

    public void setSimIdentifier(String simIdentifier) {
        this.simIdentifier = simIdentifier;
    }
}
