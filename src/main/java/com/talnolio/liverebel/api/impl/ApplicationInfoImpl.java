/*
 * Builds an immutable-looking snapshot of one application from a JSON object returned by the
 * Command Center, split into sorted collections: versions with their added dates, active version
 * ids, the active version per server, and URLs. All parsing happens in the constructor, and the
 * getters then hand back those same collections.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.VersionInfo;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")
class ApplicationInfoImpl implements ApplicationInfo {

	final String id;
	/**
	 * Keyed by version id in a TreeMap, so versions come out in string order; a repeated version
	 * id keeps only its last entry.
	 */
	final Map<String, VersionInfo> versionsMap;
	final Set<String> activeVersions;
	final Map<String, String> activeVersionPerServer;
    final Set<String> urls;

    /**
     * Expects "detailed-versions", "activeVersions" and "activeVersionPerServer" to be present;
     * only "urls" is checked for absence.
     */
    public ApplicationInfoImpl(final JSONObject obj) {
		this.versionsMap = new TreeMap<String, VersionInfo>();
		this.activeVersions = new TreeSet<String>();
		this.activeVersionPerServer = new TreeMap<String, String>();
		this.urls = new TreeSet<String>();

		this.id = (String) obj.get("webAppId");
		JSONArray detailedVersions = (JSONArray) obj.get("detailed-versions");
		
		// The pattern has a trailing zone part; a malformed "addedOn" aborts the whole constructor
		// with a RuntimeException, while a missing one yields a null date.
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssz");
		for(Object object: detailedVersions)
		{
			JSONObject jo = (JSONObject)object;
			
			String versionId = (String)jo.get("versionId");
			String addedOn = (String)jo.get("addedOn");
			
			Date dateAdded = null;
			if(addedOn != null){
				try {
					dateAdded = df.parse(addedOn);
				} catch (ParseException e) {
					throw new RuntimeException("Failed to parse date from string '"+addedOn+"'", e);
				}
			}
			this.versionsMap.put(versionId, new VersionInfoImpl(versionId, dateAdded));
		}
		this.activeVersions.addAll((JSONArray)obj.get("activeVersions"));
		Collection<JSONObject> elements = (Collection<JSONObject>) obj.get("activeVersionPerServer");
		// Each element is a server/version pair; if a server appears twice, the later version
		// overwrites the earlier one.
		for (final JSONObject element : elements){
			this.activeVersionPerServer.put((String) element.get("server"), (String) element.get("version"));
		}
        final JSONArray array = (JSONArray) obj.get("urls");
        // might be null
        if (array != null) {
            this.urls.addAll(array);
        }
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public Set<String> getVersions() {
		// Returns the live key view of versionsMap, not a copy, so it always matches
		// getVersionsMap().
		return this.versionsMap.keySet();
	}

	@Override
	public Map<String, VersionInfo> getVersionsMap() {
		return this.versionsMap;
	}
	
	@Override
	public Set<String> getActiveVersions() {
	    return this.activeVersions;
	}

	@Override
	public Map<String, String> getActiveVersionPerServer() {
		return activeVersionPerServer;
	}

	@Override
    public Set<String> getUrls() {
        return urls;
    }

    @Override
	public String toString() {
		return new StringBuilder()
		   .append("Application {id:")
		   .append(this.id)
		   .append(",")
		   .append("versions:")
		   .append(this.versionsMap.keySet())
		   .append(",")
		   .append("activeVersions:")
		   .append(this.activeVersions)
		   .append(",")
		   .append("activeVersionPerServer:")
		   .append(this.activeVersionPerServer)
           .append("urls:")
           .append(this.urls)
           .append(",")
		   .append("}")
		   .toString();
	}
}
