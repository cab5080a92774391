package com.obviro.openstack.nfv;

import com.obviro.common.binder.Factory;
import com.obviro.common.exception.OWUserException;
import com.obviro.nfv.vim.interfaces.IVimResourceManager;
import com.obviro.openstack.api.OSObjectType;
import com.obviro.openstack.service.interfaces.IOSEntityProvider;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.service.adaptive.api.IServiceTargetDeleteHandler;
import com.obviro.rest.nfv.api.record.VIM;

import java.util.EnumSet;
import java.util.List;

import javax.ws.rs.ProcessingException;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.client.IOSClientBuilder;
import org.openstack4j.api.exceptions.AuthenticationException;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.api.exceptions.ConnectionException;
import org.openstack4j.api.types.Facing;
import org.openstack4j.openstack.OSFactory;

/**
 * Implements the {@link IVimResourceManager} interface
 */
public class VimResourceManager implements IVimResourceManager 
	{
	/**
	 * validate() takes the project and endpoint from fixed values, not from the VIM, while jobId
	 * is per instance and only set through setJobId.
	 */
	private static Logger log4j = Logger.getLogger(VimResourceManager.class);			     
	private String jobId = null;

    /**
     * Sets the job identifier
     * @param jobId the unique workflow job identifier
     */
	public void setJobId( String jobId )
		{
		this.jobId = jobId;
		}	

	/**
	 * Validates the VIM credentials
	 * @param vim The virtual infrastructure manager (cloud controller)
	 * @return true if credentials are valid
	 * @throws OWUserException if credentials are invalid
	 */
	public boolean validate( VIM vim ) throws OWUserException
    	{
    	// A null VIM skips the check entirely and validate() returns true.
    	if( vim != null )	
    		{
    		String url = vim.getUrl();
    	    String user = vim.getUser();
    	    String password = vim.getPassword();

        // Credentials are always checked against project 'admin' through the public endpoint,
        // whatever the VIM record holds.
        String project = "admin";
        Facing perspective = Facing.PUBLIC;

        try	
        	{
        	// The client is discarded; success means only that authenticate() threw none of the
        	// exceptions below.
        	OSClient client = OSFactory.builderV2()
         		.endpoint( url )
         		.credentials( user, password )
         		.tenantName( project )
         		.perspective( perspective )
         		.authenticate(); 
         	
	         	/*
	         	 * If we reach here then the user credentials are valid
	         	 */
        	}
        catch( ClientResponseException cre )
        	{
        	// Response and processing errors both report a connection failure; only
        	// AuthenticationException yields the authentication message. Any other runtime
        	// exception propagates unwrapped.
        	throw new OWUserException( INfvMessageDefs.EXCEPTION_CONNECTION, INfvMessageDefs.MSG_CATEGORY, new String[]{vim.getName(), vim.getUrl()} );	
        	}
        catch( AuthenticationException ae )
			{
			throw new OWUserException( INfvMessageDefs.EXCEPTION_AUTHENTICATION, INfvMessageDefs.MSG_CATEGORY, new String[]{vim.getName(), vim.getUrl()} );
			}
        catch( ConnectionException ce )
    		{
    		throw new OWUserException( INfvMessageDefs.EXCEPTION_CONNECTION, INfvMessageDefs.MSG_CATEGORY, new String[]{vim.getName(), vim.getUrl()} );
    		}
        catch( ProcessingException pe )
			{
			throw new OWUserException( INfvMessageDefs.EXCEPTION_CONNECTION, INfvMessageDefs.MSG_CATEGORY, new String[]{vim.getName(), vim.getUrl()} );
			}
    		}
    	return true; 	
    	}

	/**
     * Creates the virtual infrastructure manager
     * @param vim Virtual infrastructure manager instance (Openstack cloud controller)
     * @throws Exception if failed to create the virtual infrastructure manager
     */
	public void createVimResources( VIM vim ) throws Exception
		{
		// Create and update do the same thing: a full resync of the cloud.
		resync( vim );    	
		}
	
	/**
     * Updates the virtual infrastructure manager
     * @param vim Virtual infrastructure manager instance (Openstack cloud controller)
     * @throws Exception if failed to update the virtual infrastructure manager
     */
	public void updateVimResources( VIM vim ) throws Exception
		{
		resync( vim );    	
		}

	/**
     * Removes the virtual infrastructure manager
     * @param vim Virtual infrastructure manager instance (Openstack cloud controller)
     * @throws Exception if failed to remove the virtual infrastructure manager
	 */
	public void deleteVimResources( VIM vim ) throws Exception
		{
		String oid = vim.getOid();
		
		//remove node-services
		IServiceTargetDeleteHandler targetCleaner = Factory.getInstance(IServiceTargetDeleteHandler.class);
		// Deletion only cleans services registered against the VIM oid; nothing on the cloud
		// itself is removed.
		targetCleaner.cleanServices(oid);
		}

    /**
     * Calls internal method to discover the os types
     * @param vim A valid Vim object
     * @throws Exception in case of error
     */
	public void resync( VIM vim ) throws Exception
		{
		try	
			{
			OSClient os = VimUtil.getOsClient( vim );
			
			OSCache.releaseAll();
			
			// EnumSet iterates in the declaration order of OSObjectType, not in the order listed
			// here.
			EnumSet<OSObjectType> typeList 
				= EnumSet.of( 
				         OSObjectType.TENANT, 
				         OSObjectType.NETWORK,
				         OSObjectType.ROUTER,  
				         OSObjectType.SUBNET, 
				         OSObjectType.SERVER,
				         OSObjectType.PORT,
				         OSObjectType.FLOATING_IP, 
				         OSObjectType.SECURITY_GROUP, 
				         OSObjectType.SECURITY_RULE,
				         OSObjectType.HYPERVISOR );	
			// jobId is null unless setJobId was called first.
			OSUtil.discover( os, typeList, jobId );
			}
		catch( Exception ex )
			{
			// The failure is logged with the VIM name and the same exception is rethrown.
			log4j.warn( "Failed to resync cloud " + vim.getName(), ex );	
			throw ex;
			}
		}
    
    /** {@inheritDoc} */
    @Override
    public List<String> getNamespaces(VIM vim) throws Exception
    	{
    	OSClient os = VimUtil.getOsClient( vim );
    	IOSEntityProvider provider = Factory.getInstance( IOSEntityProvider.class, new Object[]{OSObjectType.TENANT, os} );
    	// The provider's list is modified in place by removeAll below.
    	List<String> list = provider.getNameList();    	
    	// removeAll drops every occurrence of each unmanaged tenant name, duplicates included.
    	List<String> unmanagedList = OSUtil.getUnmanagedTenantList();
    	list.removeAll( unmanagedList );    	
    	return list;
    	}
    
    /** {@inheritDoc} */
    @Override
    public List<String> getHosts(VIM vim) throws Exception
    	{
    	OSClient os = VimUtil.getOsClient( vim );
    	IOSEntityProvider provider = Factory.getInstance( IOSEntityProvider.class, new Object[]{OSObjectType.HYPERVISOR, os} );
    	List<String> list = provider.getNameList();    	
    	return list;
    	}
	}
