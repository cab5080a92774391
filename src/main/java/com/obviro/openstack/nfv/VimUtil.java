package com.obviro.openstack.nfv;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.nfv.record.interfaces.IVimInstanceManager;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.client.OSLoginInfo;
import com.obviro.rest.nfv.api.record.VIM;

import org.openstack4j.api.OSClient;

/**
 * Convenience methods for obtaining OpenStack clients for VIM instances.
 */
public class VimUtil
	{
	/** Returns the os client for this cloud instance assuming project 'admin'
	 * @param vim the virtual infrastructure manager
	 * @return the os-client of null if failed to create the client
	 */
	public static OSClient<?> getOsClient( VIM vim )
		{
		// Same as getOsClient(vim, "admin", null).
		return getOsClient( vim, "admin" );
		}

    /**
     * Returns the os client of the given cloud instance.
     * The tenant name is required to create the OS client. In some cases and having
     * a valid tenant name may not be possible, the default tenant 'admin' may still
     * be used to access the cloud. The tenant name can later be overridden
     * with a more appropriate tenant name
     * @param vim -VIM instance
     * @param project project
     * @return the OSClient for this cloud
     */
	public static OSClient<?> getOsClient( VIM vim, String project )
		{
		// No job id is passed to the client manager.
		return getOsClient( vim, project, null );
		}
	
	/**
     * Returns the os client of the given cloud instance.
     * The tenant name is required to create the OS client. In some cases and having
     * a valid tenant name may not be possible, the default tenant 'admin' may still
     * be used to access the cloud. The tenant name can later be overridden
     * with a more appropriate tenant name
     * @param vim -VIM instance
     * @param project project
     * @param jobId the workflow job id (can be null )
     * @return the OSClient for this cloud
     */
	public static OSClient<?> getOsClient( VIM vim, String project, String jobId )
		{ 
		// A null VIM yields null rather than an exception.
		if( vim != null )
			{
			try
				{
				OSLoginInfo login = OSLoginInfo.builder()
					.url( vim.getUrl() )
					.user( vim.getUser() )
					.password( vim.getPassword() )
					.project( project )
					.controllerId( vim.getOid() )
					.build();
				// An OWUserException from login becomes null, so callers must check for null;
				// other exceptions still propagate.
				return OSClientManager.getOSClient( login, jobId );
				}
			catch( OWUserException owue )
				{
				return null;
				}
			}
		return null;
		}
	
	/**
	 * Returns the OSClient for the given cloud controller instance assuming project 'admin'
	 * @param vimOID The UUID of the VIM database instance
	 *	@return The created os-client or null if failed ro create
	 */
	public static OSClient<?> getOsClient( String vimOID )
		{
		return getOsClient( vimOID, "admin" );
		}

	/**
	 * Returns the OSClient for the given cloud controller instance assuming and a given project
	 * @param vimOID The UUID of the VIM database instance
	 * @param project The project name e.g., admin, SP-Management
	 * @return the created os-client or null if failed to create
	 */
	public static OSClient<?> getOsClient( String vimOID, String project )
		{
		try
			{
			IVimInstanceManager vimMgr = Factory.getInstance(IVimInstanceManager.class);
	        // A failed lookup, or any other exception here, returns null; a null VIM also ends as
	        // null through the overload.
	        VIM vim = vimMgr.get( vimOID );

	        return getOsClient( vim, project );
			}
		catch( Exception ex )
			{
			return null;
			}
		}	
	}
