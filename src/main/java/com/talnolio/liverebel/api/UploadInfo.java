package com.talnolio.liverebel.api;

/**
 * Which application and version an upload stored.
 */
public interface UploadInfo {

    public String getApplicationId();

    public String getVersionId();
}
