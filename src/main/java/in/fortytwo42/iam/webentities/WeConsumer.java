/*
 * Jackson data holder for a consumer: an id, a version and three WeConsumerData views for admin,
 * enterprise and consumer. A view that is not set stays null and is omitted from written JSON.
 */
package in.fortytwo42.iam.webentities;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class WeConsumer {

    private String id;
    /**
     * All three views share one type, and nothing here keeps their contents consistent with each
     * other.
     */
    private WeConsumerData adminView;
    private WeConsumerData enterpriseView;
    private WeConsumerData consumerView;
    /**
     * Boxed Long, so a missing version stays null rather than becoming 0.
     */
    private Long version;

    public WeConsumerData getAdminView() {
        return adminView;
    }

    public WeConsumerData getConsumerView() {
        return consumerView;
    }

    public WeConsumerData getEnterpriseView() {
        return enterpriseView;
    }

    public String getId() {
        return id;
    }

    public Long getVersion() {
        return version;
    }

    public void setAdminView(WeConsumerData adminView) {
        this.adminView = adminView;
    }

    public void setConsumerView(WeConsumerData consumerView) {
        this.consumerView = consumerView;
    }

    public void setEnterpriseView(WeConsumerData enterpriseView) {
        this.enterpriseView = enterpriseView;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
