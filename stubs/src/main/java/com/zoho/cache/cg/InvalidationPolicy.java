// Stand-in for the cache engine's invalidation policy: a name, its handler and its wrapper class.
package com.zoho.cache.cg;

public class InvalidationPolicy {

    private String policyName;
    private InvalidationPolicyHandler handler;
    private String wrapperClassName;

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public void setHandler(InvalidationPolicyHandler handler) {
        this.handler = handler;
    }

    public void setWrapperClassName(String wrapperClassName) {
        this.wrapperClassName = wrapperClassName;
    }
}
