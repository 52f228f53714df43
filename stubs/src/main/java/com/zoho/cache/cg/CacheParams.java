// Stand-in for the cache engine's parameters: the live set of invalidation policies, the DTD file
// and the cache conf files.
package com.zoho.cache.cg;

import java.util.HashSet;
import java.util.Set;

public class CacheParams {

    private final Set<InvalidationPolicy> invalidationPolicies = new HashSet<>();
    private String dtdFile;
    private Set<String> confFilesPath = new HashSet<>();

    public Set<InvalidationPolicy> getInvalidationPolicies() {
        return invalidationPolicies;
    }

    public String getDtdFile() {
        return dtdFile;
    }

    public void setDtdFile(String dtdFile) {
        this.dtdFile = dtdFile;
    }

    public Set<String> getConfFilesPath() {
        return confFilesPath;
    }

    public void setConfFilesPath(Set<String> confFilesPath) {
        this.confFilesPath = confFilesPath;
    }
}
