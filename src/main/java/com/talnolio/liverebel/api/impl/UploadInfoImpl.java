/*
 * Holds the application and version ids read from the upload reply's webAppId and versionId keys.
 * A missing key leaves null, and a non-string value throws ClassCastException in the constructor.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.UploadInfo;

import org.json.simple.JSONObject;

/**
 * Built from the upload reply.
 */
class UploadInfoImpl implements UploadInfo {

    final String applicationId;
    final String versionId;

    public UploadInfoImpl(JSONObject obj) {
        this.applicationId = (String) obj.get("webAppId");
        this.versionId = (String) obj.get("versionId");
    }

    @Override
    public String getApplicationId() {
        return applicationId;
    }

    @Override
    public String getVersionId() {
        return versionId;
    }
}
