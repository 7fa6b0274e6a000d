/*
 * Pair of enterprise ID and name, set once in the constructor, which EnterpriseAppMapTask keeps
 * for each application ID.
 */
package iam.tasks;

class EnterpriseRef {
    private String enterpriseId;
    private String enterpriseName;

    EnterpriseRef(String enterpriseId, String enterpriseName) {
        this.enterpriseId = enterpriseId;
        this.enterpriseName = enterpriseName;
    }

    String getEnterpriseId() {
        return enterpriseId;
    }

    String getEnterpriseName() {
        return enterpriseName;
    }
}
