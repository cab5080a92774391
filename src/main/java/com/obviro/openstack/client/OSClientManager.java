package com.obviro.openstack.client;

import com.obviro.common.collections.ExpiringMap;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.job.Jobs;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.AuthenticationException;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.api.types.Facing;
import org.openstack4j.model.common.Identifier;
import org.openstack4j.model.identity.v2.Access;
import org.openstack4j.openstack.OSFactory;

/**
 * Utility class used to manage access to and authentication with the Openstack Controller.
 */
public class OSClientManager implements IOpenStackDefs {
    private static Logger log4j = Logger.getLogger(OSUtil.class);



    // Cache the access so that repeated requests to the same tenant can be made without
    // re-authenticating with the controller.
    private static Map<String, Access> accessCache = ExpiringMap.builder().expiration(20,
            TimeUnit.MINUTES).expirationPolicy(ExpiringMap.ExpirationPolicy.CREATED).build();

    // Map of authentication cacheId's to a object containing login info
    private static Map<String, OSLoginInfo> loginCache = ExpiringMap.builder().expiration(20,
            TimeUnit.MINUTES).expirationPolicy(ExpiringMap.ExpirationPolicy.CREATED).build();

    // Map of cacheId values to a target cache id value or OID.
    private static Map<String, String> targetCache = ExpiringMap.builder().expiration(60,
            TimeUnit.MINUTES).expirationPolicy(ExpiringMap.ExpirationPolicy.CREATED).build();

    /**
     * Method to authenticate with the OpenStack controller
     *
     * @param login
     * @param jobId
     * @return OSClient
     * @throws OWUserException
     */
    public static OSClient<?> getOSClient(OSLoginInfo login, String jobId) throws OWUserException {
        // Returns a client for the login, reusing a cached Access for the same key and facing.
        // Only a v2.0 login, which is also the fallback for other version strings, fills
        // accessCache and loginCache. Every failure ends as OWUserException with
        // MSG_NO_CLIENT_CONNECTED, plus a job error when jobId is non-null.
        String authUrl = null;

        try {

            // Get client from the cache, if cached
            String project = login.getProject();
            authUrl = login.getUrl();

            // ALWAYS public
            Facing perspective = Facing.PUBLIC;
            // toBuilder wraps the same instance, so this writes "admin" into the caller's login
            // and getKey below includes it.
            if (project == null) {
                project = OSClientManager.ADMIN_CONTEXT; // Always an "admin" project
                login.toBuilder().project(project);
            }
            // With controller "c1", user "u", no domain and project "admin", the key is
            // "c1|u|null|admin|" followed by the facing's text.
            String accessKey = String.format("%s|%s", login.getKey(), perspective.toString());

            try {
                // Use the token to get a client
                Access access = accessCache.get(accessKey);
                // A hit builds the client from the stored Access without contacting the
                // controller; the target entry is put again since targetCache expires on its own
                // schedule.
                if (access != null) {
                    OSClient<?> os = OSFactory.clientFromAccess(access, perspective);
                    targetCache.put(access.getCacheIdentifier(), login.getControllerId());
                    return os;
                }

                log4j.info("Attempting to login to os controller:");
                log4j.info("User    : " + login.getUser());
                log4j.info("Project : " + project);
                log4j.info("URL     : " + authUrl);

				OSClient<?> os = null;
                // A null version throws NullPointerException here, which the outer catch reports
                // as MSG_NO_CLIENT_CONNECTED.
                switch (login.getVersion()) {
                    case "v3":
                        os = OSFactory.builderV3()
                                .endpoint(authUrl)
                                .credentials(login.getUser(), login.getPassword(), Identifier.byId("default"))
                                .perspective(perspective)
                                .authenticate();
                        break;
                    case "v2.0":
                    default:
						OSClient.OSClientV2 os2 = OSFactory.builderV2()
                                .endpoint(authUrl)
                                .credentials(login.getUser(), login.getPassword())
                                .tenantName(project)
                                .perspective(perspective)
								.authenticate();
						os = os2;
						// The cache identifier of this Access keys both targetCache and loginCache
						// and is stored on the login, so later lookups by client can find it.
						access = os2.getAccess();
                        accessCache.put(accessKey, access);
						targetCache.put(access.getCacheIdentifier(), login.getControllerId());

						// Store the tenant id, needed for creating objects in the correct project/tenant
                        String tenantId = OSCache.resolveTenantName(os, project);
						// Written into the caller's own login instance; the object cached in
						// loginCache is that same instance.
						login.toBuilder().projectId(tenantId).cacheId(access.getCacheIdentifier());
						
						// Cache the login info
						loginCache.put(access.getCacheIdentifier(), login);    
                        break;
                }
                if (os == null) {
                    // *************************************
                    // LOG ERROR AND RAISE OWUSEREXCEPTION
                    // *************************************
                    if (jobId != null) {
                        Jobs.error(jobId, MSG_CATEGORY, MSG_NO_CLIENT_CONNECTED, new Object[]{authUrl});
                    }
                    // Send alarm - No Connections?
                    throw new OWUserException(MSG_NO_CLIENT_CONNECTED, MSG_CATEGORY, new String[]{authUrl});
                }
                return os;
            } catch (AuthenticationException ae) {
                // Return the exception message
                String errorMessage = ae.getMessage();
                // *************************************
                // LOG ERROR AND RAISE OWUSEREXCEPTION
				// *************************************
                if (jobId != null) {
					// project is the resolved value here, so "admin" when the login had none, e.g.
					// "u|admin".
					String params = login.getUser() + "|" + project;
                    Jobs.error(jobId, MSG_CATEGORY, MSG_NOT_AUTHORIZED, new Object[]{params, errorMessage});
                }
                // Send alarm here?
                throw new OWUserException(MSG_NO_CLIENT_CONNECTED, MSG_CATEGORY, new String[]{authUrl});
            } catch (ClientResponseException e) {
                 // Return the exception message
                 String errorMessage = e.getMessage();
                 if (!project.equals(OSClientManager.ADMIN_CONTEXT) && System.getProperty(PROPERTY_MISSING_PROJECT) != null &&
                         errorMessage.startsWith(System.getProperty(PROPERTY_MISSING_PROJECT))) {
                     // THROW EXCEPTION???
                 }
                 // *************************************
                 // LOG ERROR AND RAISE OWUSEREXCEPTION
                 // *************************************
                 if (jobId != null) {
                     String params = login.getUser() + "|" + project;
					Jobs.error(jobId, MSG_CATEGORY, MSG_NOT_AUTHORIZED, new Object[]{params, errorMessage});
                 }
                 log4j.warn("FAILED TO CONNECT: " + errorMessage);
                 throw new OWUserException(MSG_NO_CLIENT_CONNECTED, MSG_CATEGORY, new String[]{authUrl});
            }
        } catch (OWUserException owe) {
            // JUST THROW IT BACK OUT
            throw owe;
        } catch (Exception ex) {
            // *************************************
            // LOG ERROR AND RAISE OWUSEREXCEPTION
            // *************************************
            if (jobId != null) {
                // A failure before login.getUrl() is read leaves authUrl null in this report.
                // OWUserExceptions from the inner blocks are rethrown above without a second job
                // error.
                Jobs.error(jobId, MSG_CATEGORY, MSG_NO_CLIENT_CONNECTED, new Object[]{authUrl});
            }
            log4j.warn("Failed to instantiate OpenStack Client:", ex);
            throw new OWUserException(MSG_NO_CLIENT_CONNECTED, MSG_CATEGORY, new String[]{authUrl});
        }
    }

    /**
     * Generate a new client Object from an existing client
     *
     * @param os
     * @param project
     * @param jobID
     * @return
     * @throws OWUserException
     */
    public static OSClient<?> fromClient(OSClient<?> os, String project, String jobID) throws OWUserException {
        // Re-use the existing credentials for the requested project
        OSLoginInfo login = getLoginInfo(os);
        // Only V2 clients whose login is still cached can be re-targeted; unknown or expired
        // entries yield null here.
        if (login == null) {
            if (jobID != null) {
                Jobs.error(jobID, MSG_CATEGORY, MSG_NO_CLIENT_CONNECTED, new Object[]{os.getEndpoint()});
            }
            throw new OWUserException(MSG_NO_CLIENT_CONNECTED, MSG_CATEGORY, new String[]{os.getEndpoint()});
        }
        // A fresh login is built instead of reusing the cached one, because getOSClient writes
        // projectId and cacheId into the login it is given.
        OSLoginInfo projectLogin = OSLoginInfo.builder()
                .user(login.getUser())
                .password(login.getPassword())
                .keystoneVersion(login.getVersion())
                .url(login.getUrl())
                .controllerId(login.getControllerId())
                .project(project)
                .build();

        return getOSClient(projectLogin, jobID);
    }

    /**
     * Remove client from the client cache
     *
     * @param os
     */
    public static void destroyClient(OSClient<?> os) {
        String cacheId = null;
        if (os instanceof OSClient.OSClientV2) {
            OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
            cacheId = os2.getAccess().getCacheIdentifier();
        } else if (os instanceof OSClient.OSClientV3) {
            OSClient.OSClientV3 os3 = (OSClient.OSClientV3) os;
            cacheId = os3.getToken().getCacheIdentifier();
        }
        // Both facings are removed because the login key does not record which facing the Access
        // was cached under.
        OSLoginInfo login = loginCache.get(cacheId);
        if (login != null) {
            String key = login.getKey();
            // Same key layout as used when the access was cached
            accessCache.remove(key + "|" + Facing.ADMIN);
            accessCache.remove(key + "|" + Facing.PUBLIC);
        }
        targetCache.remove(cacheId);
    }

    /**
     * Update the controller object id for the target cache
     *
     * @param os
     * @param oid
     */
    public static void updateTargetCache(OSClient<?> os, String oid) {
        // Only V2 clients get a target entry here; for others getControllerTarget returns null
        // anyway.
        if (os instanceof OSClient.OSClientV2) {
            OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
            targetCache.put(os2.getAccess().getCacheIdentifier(), oid);
        }
    }

    /**
     * Get the controller object id for the target cache
     *
     * @param os
     * @return
     */
    public static String getControllerTarget(OSClient<?> os) {
        if (os instanceof OSClient.OSClientV2) {
            OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
            String targetOid = targetCache.get(os2.getAccess().getCacheIdentifier());
            return targetOid;
        } else {
            return null;
        }
    }

    /**
     * Return the controller login information for the supplied client
     *
     * @param os
     * @return
     */
    public static OSLoginInfo getLoginInfo(OSClient<?> os) {
		// Any exception, such as a client without an Access, yields null rather than propagating.
		try {
			if (!(os instanceof OSClient.OSClientV2)) { return null; }  // TODO: V3 *****
			OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
			OSLoginInfo loginInfo = loginCache.get(os2.getAccess().getCacheIdentifier());
			return loginInfo;
		} catch (Exception ex) {
			return null;
		}
    }

    /**
     * Return the project to which the controller login is associated.
     *
     * @param os
     * @return
     */
    public static String getProject(OSClient<?> os) {
        // Null when the client is not V2, its login has expired from loginCache, or the lookup
        // fails.
        try {
			if (!(os instanceof OSClient.OSClientV2)) { return null; }  // TODO: V3 *****
			OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
			OSLoginInfo loginInfo = loginCache.get(os2.getAccess().getCacheIdentifier());
			if (loginInfo == null) { return null; }
			return loginInfo.getProject();
        } catch (Exception ex) {
            log4j.error("Need a different way of obtaining tenant...", ex);
        }
        return null;
    }

    /**
     * Return the project id to which the controller login is associated.
     *
     * @param os
     * @return
     */
    public static String getProjectId(OSClient<?> os) {
        // projectId is filled in only by the v2.0 login path of getOSClient.
        try {
			if (!(os instanceof OSClient.OSClientV2)) { return null; }  // TODO: V3 *****
			OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;
			OSLoginInfo loginInfo = loginCache.get(os2.getAccess().getCacheIdentifier());
			if (loginInfo == null) { return null; }
			return loginInfo.getProjectId();
        } catch (Exception ex) {
            log4j.error("Need a different way of obtaining tenant...", ex);
        }
        return null;
    }

    /**
     * Method to clear the client cache
     */
    public static void clearCache() {
        // Clients already handed out keep their own state, but login, project and target lookups
        // return null for them afterward.
        accessCache.clear();
        targetCache.clear();
        loginCache.clear();
    }
}
