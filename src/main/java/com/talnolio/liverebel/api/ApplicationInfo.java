package com.talnolio.liverebel.api;

import java.util.Map;
import java.util.Set;

/**
 * An application of the Command Center with its versions and where they are active.
 */
public interface ApplicationInfo {

    public String getId();

    public Set<String> getVersions();

    /**
     * @return {@link VersionInfo}s keyed by version id.
     */
    public Map<String, VersionInfo> getVersionsMap();

    public Set<String> getActiveVersions();

    /**
     * @return active version ids keyed by server id.
     */
    public Map<String, String> getActiveVersionPerServer();

    public Set<String> getUrls();
}
