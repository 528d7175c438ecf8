/*
 * Implements the Command Center client by turning each API call into a REST request through one
 * shared RestConnection and turning the JSON responses into the impl value objects. Construction
 * validates the URL and user name, then immediately calls the "about" endpoint, so an object only
 * exists once the server has answered like a Command Center. Most methods build a parameter map,
 * call get, post or delete, and parse the reply with the shared JsonParser. Server errors arrive
 * as exceptions: some methods map NotFound to null or false, and the upload methods map an
 * "already uploaded" Conflict to DuplicationException. Update objects receive the same connection
 * and parser, so they share this client's session and verbosity.
 */
package com.talnolio.liverebel.api.impl;

import com.talnolio.liverebel.api.ApplicationInfo;
import com.talnolio.liverebel.api.CommandCenter;
import com.talnolio.liverebel.api.Conflict;
import com.talnolio.liverebel.api.ConnectException;
import com.talnolio.liverebel.api.DuplicationException;
import com.talnolio.liverebel.api.ParseException;
import com.talnolio.liverebel.api.ServerInfo;
import com.talnolio.liverebel.api.UploadInfo;
import com.talnolio.liverebel.api.diff.DiffResult;
import com.talnolio.liverebel.api.impl.diff.DiffResultImpl;
import com.talnolio.liverebel.api.impl.update.UpdateContextImpl;
import com.talnolio.liverebel.api.impl.update.UpdateImpl;
import com.talnolio.liverebel.api.impl.update.UpdateInfoImpl;
import com.talnolio.liverebel.api.update.ConfigurableUpdate;
import com.talnolio.liverebel.api.update.PausedUpdate;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@SuppressWarnings("unchecked")
public class CommandCenterImpl implements CommandCenter{

    /**
     * Passed on to UpdateImpl and UpdateContextImpl, so every request made for this client goes
     * through this one connection.
     */
    private final RestConnection con;
    private final JsonParser parser;
    private final boolean verbose;
    
    /**
     * @param commandCenterURL Server base URL - e.g. {@code http://liverebel-server.example:8989/}
     * @param userName Login user name (e.g. {@code admin})
     * @param apiKey API key
     */
    public CommandCenterImpl(String commandCenterURL, String userName, String apiKey, boolean verbose) {
        // The apiKey is not checked here; only the URL and user name are required.
        if (commandCenterURL == null) {
            throw new IllegalArgumentException("URL is required");
        }
        if (userName == null) {
        		throw new IllegalArgumentException("Username is required");
        }
        if (!commandCenterURL.endsWith("/")) {
            commandCenterURL += "/";
        }
        this.verbose = verbose;
        this.con = new RestConnection(commandCenterURL, userName, apiKey, verbose);
        this.parser = new JsonParser(verbose);
        testConnection(verbose);
    }

    // --- Private methods

    private void testConnection(boolean verbose) {
        // Only NotFound and an unparseable reply are turned into ConnectException; any other
        // failure from the request propagates unchanged out of the constructor.
        try {
            about();
        } catch (NotFound e) {
            if (verbose) {
                e.printStackTrace();
            }
            // Showing root cause to client (maybe it will shed some light)
            throw new ConnectException(con.serverUrl, "Not a LiveRebel Command Center: " + e.getMessage());
        } catch (ParseException e) {
            if (verbose) {
                e.printStackTrace();
            }
            // Showing root cause to client (maybe it will shed some light)
            throw new ConnectException(con.serverUrl, "Not a LiveRebel Command Center: " + e.getMessage());
        }
    }

    private AboutImpl about() {
        return new AboutImpl(parser.parseJSONObject(con.get("about")));
    }

    @Override
    public boolean isAlive() {
        // Any api Error or ConnectException means not alive; the body of the "servers" reply is
        // ignored.
        try {
            con.get("servers");
            return true;
        } catch (com.talnolio.liverebel.api.Error e) {
            return false;
        } catch (ConnectException e) {
            return false;
        }
    }

    @Override
    public Map<String, ServerInfo> getServers() {
    	// LinkedHashMap keeps the order the server listed them; a repeated id keeps its first
    	// position but takes the later value.
    	Map<String, ServerInfo> result = new LinkedHashMap<String, ServerInfo>();
        String response = con.get("servers");
        List<JSONObject> array = parser.parseJSONArray(response);
        for (JSONObject obj: array) {
        	ServerInfoImpl info = new ServerInfoImpl(obj);
            result.put(info.getId(), info);
        }
        return result;
    }

    @Override
    public void removeServer(String serverId) {
        String uri = "servers/"+URLEncodingUtil.encodeForRequestPath(serverId);
        con.delete(uri);
    }

    @Override
    public Map<String, ApplicationInfo> getApplications() {
    	Map<String, ApplicationInfo> result = new LinkedHashMap<String, ApplicationInfo>();
        String response = con.get("apps");
        List<JSONObject> array = parser.parseJSONArray(response);
        for (JSONObject obj: array) {
        	ApplicationInfoImpl info = new ApplicationInfoImpl(obj);
        	result.put(info.getId(), info);
        }
        return result;
    }

    @Override
    public ApplicationInfo getApplication(String applicationId) {
    	ApplicationInfo result;
    	try{
    		// Reads the application through its versions resource; only a NotFound is mapped to
    		// null, and other errors reach the caller.
    		String response = con.get("apps/" + URLEncodingUtil.encodeForRequestPath(applicationId) + "/versions");
        	result = new ApplicationInfoImpl(parser.parseJSONObject(response));
    	}
    	catch (NotFound e) {
			result = null;
		}
        return result;
    }

	@Override
	public UploadInfo upload(File file) {
	    // The local file is checked before any request is sent, so a missing file never reaches
	    // the server.
	    if (!file.isFile()) {
	        throw new IllegalArgumentException("File not found: "+file);
	    }
	    Map<String, Object> params = new HashMap<String, Object>();
	    params.put("file", file);
	    String response;
	
	    try {
	        response = con.post("apps/upload", params);
	    } catch(Conflict e) {
	        // A Conflict is turned into DuplicationException only when its message contains
	        // "already uploaded"; every other Conflict is rethrown as is.
	        if(e.getMessage().contains("already uploaded")){
	            throw new DuplicationException(e.getMessage());
	        }
	        throw e;
	    }

	    return new UploadInfoImpl(parser.parseJSONObject(response));
	}

	@Override
	public DiffResult compare(String applicationId, String fromVersionId, String toVersionId, boolean full) {
		// Equal versions are rejected before any network call; after that, one extra request loads
		// the application so that missing app or version ids fail locally, before the diff
		// request.
		if(toVersionId.equals(fromVersionId)){
			throw new IllegalArgumentException("'from' and 'to' versions must be different");
		}
		ApplicationInfo info = getApplication(applicationId);
		if(info == null){
			throw new IllegalArgumentException("Application '" + applicationId + "' not found.");
		}
		else if(!info.getVersions().contains(fromVersionId)){
			throw new IllegalArgumentException("Version '" + fromVersionId + "' not found.");
		}
		else if(!info.getVersions().contains(toVersionId)){
			throw new IllegalArgumentException("Version '" + toVersionId + "' not found.");
		}
		String uri = String.format("apps/%s/diff/%s/%s", URLEncodingUtil.encodeForRequestPath(applicationId), URLEncodingUtil.encodeForRequestPath(fromVersionId), URLEncodingUtil.encodeForRequestPath(toVersionId));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("full", full);
	    String response = con.get(uri, params);
	    return new DiffResultImpl(parser.parseJSONObject(response));
	}

	@Override
	public ConfigurableUpdate update(String applicationId, String versionId) {
	   // No request is made here; the returned update carries the connection and parser and talks
	   // to the server itself.
	   return new UpdateImpl(con, parser, applicationId, versionId);
	}

	@Override
	public PausedUpdate getPausedUpdate(Long id) {
   	    // Two steps: fetch the status to confirm the update exists and is paused, then return a
   	    // context bound only to the id, which later calls use.
   	    String uri = String.format("activation/status?id=%d", id);
	    String response;
        try {
            response = con.get(uri);
        } catch (NotFound e) {
            // that's ok - update not found
            return null;
        }
        UpdateInfoImpl result = new UpdateInfoImpl(parser.parseJSONObject(response));
        if (! result.isPaused()) {
            throw new Conflict("Update is not paused.");
        }
        return new UpdateContextImpl(con, parser, id);
	}

    @Override
    public boolean registerAsFailover(String primaryHost, int primaryPort, String token) {
        // Any exception, including connection failures, is reported as false, so the caller cannot
        // tell why registration failed.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("host", primaryHost);
        params.put("port", primaryPort);
        params.put("authToken", token);
        try {
            con.post("Fallback/saveNewConf", params);
            return true;
        } catch (Exception e) {
            // TODO: add this exception to log %)
            return false;
        }
    }

    @Override
    public void syncWithFailover() {
	con.get("Fallback/syncNow");
    }

    @Override
    public boolean checkPrimaryAlive() {
    	String response = con.get("Fallback/checkPrimary");
    	// Substring match, so any reply text containing "true" counts as alive.
    	return response.contains("true");
    }
    
    @Override
    public boolean getVerbose() {
        return verbose;
    }
    
    @Override
    public void deploy(String applicationId, String versionId, String ctxPath, Collection<String> serverIds){
	Map<String, Object> params = new HashMap<String, Object>();
	
	params.put("appId", applicationId);
	params.put("verId", versionId);

	// Null serverIds or ctxPath are left out of the parameters entirely rather than sent as null
	// values.
	if(serverIds != null){
	    params.put("serverIds", serverIds);
	}
	if(ctxPath != null){
	    params.put("path", ctxPath);
	}

	con.post("Deploy/deploy", params);
    }

    @Override
    public void undeploy(String applicationId, Collection<String> serverIds){
	Map<String, Object> params = new HashMap<String, Object>();
	
	params.put("appId", applicationId);

	if(serverIds != null){
	    params.put("serverIds", serverIds);
	}

	con.post("Undeploy/undeploy", params);

    }
    
    
    @Override
    public void remove(String appId){
	Map<String, Object> params = new HashMap<String, Object>();
	params.put("appId", appId);
	con.post("Applications/delete", params);
    }
    
    @Override
    public void removeVersion(String appId, String versionId){
    // Deletes a version through a GET on its delete path, unlike remove, which posts to a separate
    // endpoint.
    con.get("apps/" + URLEncodingUtil.encodeForRequestPath(appId)+"/"+URLEncodingUtil.encodeForRequestPath(versionId)+"/delete");
    }

    @Override
    public Date getLastFailoverSyncTime() {
        // The reply body is epoch milliseconds as text, e.g. "1000" gives a Date one second after
        // the epoch; null or empty means no sync yet, and non-numeric text throws
        // NumberFormatException.
        String millis = con.post("Fallback/lastSyncTime", new HashMap<String, Object>());
        if (millis == null || "".equals(millis)) {
            return null;
        } else {
            return new Date(Long.parseLong(millis));
        }
    }

    @Override
    public boolean resumeUpdate(Long updateId) {
        // Unlike getPausedUpdate, there is no paused check first; only NotFound becomes false, and
        // other failures propagate.
        try {
            new UpdateContextImpl(con, parser, updateId).resume();
        } catch (NotFound e) {
            return false;
        }
        return true;
    }

    @Override
    public boolean cancelUpdate(Long updateId) {
        try {
            new UpdateContextImpl(con, parser, updateId).cancel();
        } catch (NotFound e) {
            return false;
        }
        return true;
    }

    @Override
    public List<Long> getRunningPausedUpdateIds() {
        String json = con.get("Activation/listPausedActivations");
        List<Long> ids = new ArrayList<Long>();
        Object parsed;
		try {
			// A fresh json-simple parser is used instead of the shared one, and its failure is
			// wrapped in the api ParseException carrying the raw reply.
			parsed =  new JSONParser().parse(json);
		}catch (org.json.simple.parser.ParseException e) {
			if (verbose) {
				e.printStackTrace();
			}
			throw new ParseException(json, e.toString());
		}
        // json-simple parses integral numbers as Long, which is what makes this unchecked add
        // yield Long ids.
        ids.addAll((JSONArray) parsed);
        return ids;
    }
    
    
	@Override
	public UploadInfo upload(String applicationId, String fromVersion, File diff) throws DuplicationException {
	    // Same local file check and duplicate mapping as the whole-file upload, but the server
	    // rebuilds the version from the diff and the given base version.
	    if (!diff.isFile()) {
	        throw new IllegalArgumentException("File not found: "+diff);
	    }
	    
	    Map<String, Object> params = new HashMap<String, Object>();
		params.put("appId", applicationId);
	    params.put("from", fromVersion);
	    params.put("diff", diff);
	    
	    try {
	    String response = con.post("apps/upload-diff", params);
	    return new UploadInfoImpl(parser.parseJSONObject(response));
	    } catch(Conflict e) {
	        if(e.getMessage().contains("already uploaded"))
	            throw new DuplicationException(e.getMessage());
	        throw e;
	    }
	}

    @Override
    public ApplicationInfo enableNinjaMode(String serverId, String appId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appId", appId);
        params.put("serverId", serverId);

        // The reply has the same shape as an entry of the apps list, so it is parsed into an
        // ApplicationInfoImpl.
        String response = con.post("Applications/enableEditVersionMode", params);
        return new ApplicationInfoImpl(parser.parseJSONObject(response));
    }

    @Override
    public ApplicationInfo finishNinjaUpdate(String serverId, String appId, String verId) {
        Map<String, Object> params = new HashMap<String, Object>();

        params.put("appId", appId);
        params.put("serverId", serverId);
        params.put("verId", verId);

        String response = con.post("Applications/finishEditVersionUpdate", params);
        return new ApplicationInfoImpl(parser.parseJSONObject(response));
    }

    @Override
    public int countSeats() {
        Map<String, Object> params = new HashMap<String, Object>();

        try {
            // The reply must be a bare integer, e.g. "5" gives 5, while "5 seats" becomes a
            // Conflict carrying that text; Conflicts from the post itself reach the caller
            // unchanged.
            String response = con.post("Licensing/countSeats", params);
            try {
                return Integer.parseInt(response);
            } catch (NumberFormatException e) {
                throw new Conflict("Counting licenses, unexpected response = " + response);
            }
        } catch (Conflict e) {
            throw e;
        }
    }

    public boolean uploadLicense(File license) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("license", license);

        try {
            // Success is judged by the reply containing "true"; any other text returns false
            // rather than throwing.
            String response = con.post("Licensing/upload", params);
            // expect 'true' in response
            return response.contains("true");
        } catch (Conflict e) {
            throw e;
        }
    }

    @Override
    public int deleteAllLicenses() {
        Map<String, Object> params = new HashMap<String, Object>();

        try {
            // Returns the count parsed from the reply, under the same bare-integer rule as
            // countSeats.
            String response = con.post("Licensing/deleteAll", params);
            try {
                return Integer.parseInt(response);
            } catch (NumberFormatException e) {
                throw new Conflict("Deleting licenses, unexpected response = " + response);
            }
        } catch (Conflict e) {
            throw e;
        }
    }


}
