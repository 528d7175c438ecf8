package com.talnolio.liverebel.api;

import com.talnolio.liverebel.api.diff.DiffResult;
import com.talnolio.liverebel.api.update.ConfigurableUpdate;
import com.talnolio.liverebel.api.update.PausedUpdate;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * API for the LiveRebel Command Center.
 */
public interface CommandCenter {

    /**
     * Checks that LR is alive.
     * @return <code>true</code> if alive, otherwise <code>false</code>.
     */
    public boolean isAlive();
    
	/**
	 * @return a {@link Map} of {@link ServerInfo}s keyed by server id.
	 */
	public Map<String, ServerInfo> getServers();
	
	/**
	 * Removes the server (should only be used if it's offline and it's id
	 * is obsolete e.g. due to server port change).
	 * @param serverId
	 */
	public void removeServer(String serverId);
	
	/**
	 * @return a {@link Map} of {@link ApplicationInfo}s keyed by application id.
	 */
	public Map<String, ApplicationInfo> getApplications();
	
	/**
	 * Returns {@link ApplicationInfo} by the given id.
	 * If the application is not found returns <code>null</code>.
	 * @param applicationId
	 */
	public ApplicationInfo getApplication(String applicationId);
	
	/**
	 * Uploads specified version.
     * @param file WAR file to upload
	 * @return an {@link UploadInfo}
	 */
	public UploadInfo upload(File file)throws DuplicationException;

	/**
     * unpacks diff-archive to previous version and upload it 
     * @param applicationId - application id
     * @param diffFromVersionId - version to unpack diff-archive
     * @param diff diff-archive to upload 
     * @return an {@link UploadInfo}
	 * @throws DuplicationException if the version is already uploaded
     */
	public UploadInfo upload(String applicationId, String diffFromVersionId, File diff) throws DuplicationException;

    /**
     * Compares two versions.
     * @param applicationId Application id
     * @param fromVersionId Source version id
     * @param toVersionId Target version id
     * @param full true for full compare mode, otherwise false
     * @return an {@link DiffResult}
     */
	public DiffResult compare(String applicationId, String fromVersionId, String toVersionId, boolean full);
    
	
	/**
	 * Creates an {@link ConfigurableUpdate}.
	 * @param applicationId
	 * @param versionId
	 * @return an {@link ConfigurableUpdate}
	 */
    public ConfigurableUpdate update(String applicationId, String versionId);
    
    /**
     * Finds the {@link PausedUpdate} by the given id.
     * Returns <code>null</code> if the update was not found.
     * Throws a {@link Conflict} if the update is <b>not</b> paused.
     * @param id the id of the update to get.
     * @return the paused update matching the given id
     */
    public PausedUpdate getPausedUpdate(Long id);

    /**
     * Registers CC node as failover node for a given master CC node.
     *
     * @param primaryHost
     * @param primaryPort
     * @param token - authorization token to communicate with primary node
     * @return true if success
     */
    public boolean registerAsFailover(String primaryHost, int primaryPort, String token);

    /**
     * This method gets the latest app and version details from primary node
     * and inserts to itself
     */
    public void syncWithFailover();

    /**
     * Finds if a primary is reachable
     *
     * @return true if primary is alive, false if not
     */
    public boolean checkPrimaryAlive();
    
    
    /**
     * Gets verbosity of http client
     *
     * @return true if verbosity is enabled, false if disabled
     */
    public boolean getVerbose();
    
    
    /**
     * A high-level method to deploy an app.
     * <br>
     * Will deploy the version <b>versionId</b> of application
     * <b>applicationId</b> to each server in the set of servers provided.
     * The application will be deployed to the root context ('/')
     * if the contextPath is null, otherwise to the context indicated.
     * <b>versionId</b> can be the reserved word 'current' to indicate
     * the environment should deploy the currently active version of
     * the app.
     * <p>
     * If no servers are provided, <b>versionId</b> will be deployed
     * to the servers where it is currently active.
     * <br>
     * For example, if you want to deploy to application<br>
     *     'my-war.war'<br>
     * version<br>
     *     '86ded4be6bb5d929ea72ca4610d2becc'<br>
     * on servers<br>
     *     'company-server1.example'<br>
     *     'company-server2.example'<br>
     *     'company-server3.example:1234'<br>
     * to the context root / of the container, make the following call:
     * <pre>
     *     commandCenter.deploy(
     *         appId, // which app
     *         '86ded4be6bb5d929ea72ca4610d2becc', // which version
     *         null, // which context (null = contextless (ROOT))
     *         Arrays.asList(new String[]{
     *     		'company-server1.example',
     *     		'company-server2.example',
     *     		'company-server3.example:1234',
     *     	})
     *     );
     * </pre>
     *
     * @param applicationId The id of the application to deploy.
     * @param versionId the id of the version of <b>application</b> to deploy.
     * @param ctxPath the context path to which to attach the app, or null
     * to deploy the app in the app-server's root context.
     * @param serverIds deployment target list, or null to use
     * all servers where app's versions are currently active.
     */
    public void deploy(String applicationId, String versionId, String ctxPath, Collection<String> serverIds);
    
    
    
    /**
     * A high level method to undeploy an app.
     * <br>
     * Will undeploy the current active version of application
     * <b>applicationId</b> from the servers provided.
     * If no servers are provided, the active version
     * will be undeployed from all the servers where it is deployed.
     * <p>
     * For example: To undeploy 86ded4be6bb5d929ea72ca4610d2becc | my-app
     * from both servers,
     *     'company-server1.example'<br>
     *     'company-server2.example'<br>
     * use:<br>
     * <pre>
     *     commandCenter.undeploy(
     *         appId, // which app
     *         Arrays.asList(new String[]{
     *     		'company-server1.example',
     *     		'company-server2.example',
     *     	})
     *     );
     * </pre>
     * <p>
     * Otherwise, the app is
     * undeployed from all servers where it's currently active.
     *
     * @param applicationId Application id.
     * @param serverIds If provided, undeploy from these servers, otherwise
     * undeploy from all servers.
     */
    public void undeploy(String applicationId, Collection<String> serverIds);

    
    /**
     * Removes the application, and all its versions' files (from the
     * Command Center's app store) identified by <b>appId</b>.
     * <p>
     * @param appId the id of the application to remove.
     */
    public void remove(String appId);
    
    /**
     * Removes the application version files (from the Command
     * Center's app store) identified by <b>appId</b> and <b>versionId</b>.
     * <p>
     * @param appId the id of the application to remove.
     * @param versionId The id of the version to remove.
     */
    public void removeVersion(String appId, String versionId);
    

    /**
     * Finds out the last date/time that failover synchronized with its primary.
     * @return {@link java.util.Date}
     */
    public Date getLastFailoverSyncTime();



    /**
     * Resumes a paused update with the given id.
     * @param updateId the update id
     * @return true if succeeded otherwise false
     */
    public boolean resumeUpdate(Long updateId);



    /**
     * Cancels a paused update with the given id.
     * @param updateId the update id
     * @return true if succeeded otherwise false
     */
    public boolean cancelUpdate(Long updateId);

    /**
     * Retrieves a list of current update that are paused.
     * @return List of Id-s
     */
    public List<Long> getRunningPausedUpdateIds();


    // --- Ninja methods

    /**
     * Enables manual update mode for a application version
     * Puts the versions in edit mode and returns a reference to it
     *
     * @param serverId to enable edit mode for
     * @param appId to enable edit mode for
     */
    public ApplicationInfo enableNinjaMode(String serverId, String appId);

    /**
     * Saves and activates the new version of app, leaves edit mode
     *
     * @param serverId
     * @param appId
     * @param verId
     */
    public ApplicationInfo finishNinjaUpdate(String serverId, String appId, String verId);


    /**
     * Licensing methods
     */

    public int countSeats();

    /**
     * Sends the license file to the Command Center. The implementation returns true only when the
     * server's reply text contains "true", so any other reply gives false. A Conflict from the
     * server is passed to the caller rather than turned into false.
     */
    public boolean uploadLicense(File license);
    
    
    /**
     * Asks the Command Center to delete every license and returns the integer the server sends
     * back. The reply must be a plain integer; anything else is raised as a Conflict quoting the
     * reply.
     */
    public int deleteAllLicenses();

    
}
