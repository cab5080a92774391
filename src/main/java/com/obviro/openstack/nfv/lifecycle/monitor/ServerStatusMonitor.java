/*
 * Polls one OpenStack server and turns its status into a job state for the lifecycle job
 * machinery. The builder fills in the cloud, tenant, server and desired status, and the caller
 * then polls getState repeatedly. Each poll builds a client through VimUtil and reads the server's
 * current status. The state stays RUNNING until the status matches the desired one, the status is
 * ERROR, the server is missing or no client can be built. After that the final state is cached and
 * returned without contacting OpenStack again.
 */
package com.obviro.openstack.nfv.lifecycle.monitor;

import com.obviro.nfv.lifecycle.interfaces.IJobStateMonitor;
import com.obviro.openstack.nfv.VimUtil;
import com.obviro.rest.nfv.api.job.JobState;
import com.obviro.rest.nfv.api.record.VIM;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Server;

/**
 * Provides the implementation for server status monitor 
 */
public class ServerStatusMonitor implements IJobStateMonitor
	{
	private static Logger log4j = Logger.getLogger( ServerStatusMonitor.class );
	/*-----------------------------------------------------------------------------------*/
	private VIM vim;
	private String name;		//<vnf-name>/<vdu-name>
	private String namespace;	//the tenant-name		
	private String serverId;
	private String vduId;
	private String vnfId;
	/**
	 * Compared with equals against the live status; if it is never set, no status can match, so
	 * only the error paths can end the job.
	 */
	Server.Status desiredStatus;
	/*===================================================================================*/
	private String message;
	/**
	 * Any value other than RUNNING is final: getState returns it at once on every later call.
	 */
	private JobState jobState = JobState.RUNNING;
	/*===================================================================================*/
	/**{@inheritDoc} */
	public String getName()
		{
		return name;
		}
	/**{@inheritDoc} */
	public String getServerId()
		{
		return serverId;
		}
	/**{@inheritDoc} */
	public String getVduId()
		{
		return vduId;
		}
	/**{@inheritDoc} */
	public String getVnfId()
		{
		return vnfId;
		}

	/**
	 * Gets the state of the current job by checking 
	 * the desired server status and contrasting it with
	 * the actual server status
	 * @return The job state
	 */
	public JobState getState()
		{
		/*
		 * If job has been in a final state, then return it's state
		 */
		if( !jobState.equals(JobState.RUNNING))
			{
			return jobState;
			}

		// CANCELED is returned but not stored, so a serverId supplied later can still start real
		// polling.
		if( serverId == null )
			{
			return JobState.CANCELED;
			}

		// VimUtil returns null when the VIM is null or client creation fails, and that case ends
		// the job as ERROR below.
		OSClient osClient = VimUtil.getOsClient( vim, namespace );
		if( osClient != null )
			{
        	Server server = osClient.compute().servers().get( serverId );   
        	if( server != null )
            	{
            	Server.Status current = server.getStatus();
            	// The desired-status test runs before the ERROR test, so a desired status of ERROR
            	// yields COMPLETED; for example, desired ACTIVE with current BUILD matches neither
            	// and keeps RUNNING.
            	if( current != null && current.equals(desiredStatus))
            		{
            		jobState = JobState.COMPLETED;
            		}
            	else if( Server.Status.ERROR.equals(current) )
            		{
            		jobState = JobState.ERROR;
            		}
        		log4j.info( "Server-Id     : " + serverId );
        		log4j.info( "Server Status : " + current );
        		log4j.info( "Desired Status: " + desiredStatus );
        		log4j.info( "Job State     : " + jobState );
            	}
        	else	{
        		jobState = JobState.ERROR;		// the server is gone
        		}
			}
		else	{
			jobState = JobState.ERROR;
			}
		return jobState;
		}
	/**{@inheritDoc} */
	public String getMessage()
		{
		return message;
		}
	/**{@inheritDoc} */
	public ServerStatusMonitorBuilder toBuilder()
		{
		return new ServerStatusMonitorBuilder(this);
		}
	/*===================================================================================*/
	public static ServerStatusMonitorBuilder builder()
		{
		return new ServerStatusMonitorBuilder();
		}
	/*===================================================================================*/
	public static class ServerStatusMonitorBuilder
		{
		ServerStatusMonitor m;
		public ServerStatusMonitorBuilder()
			{
			m = new ServerStatusMonitor();
			}
		/**
		 * Casts the given monitor, so any other IJobStateMonitor type throws ClassCastException;
		 * the setters then change that same instance.
		 */
		public ServerStatusMonitorBuilder( IJobStateMonitor in )
			{
			m = (ServerStatusMonitor) in;
			}
		public ServerStatusMonitorBuilder vim( VIM vim )
			{
			m.vim = vim;
			return this;
			}
		public ServerStatusMonitorBuilder name( String name )
			{
			m.name = name;
			return this;
			}
		public ServerStatusMonitorBuilder namespace( String namespace )
			{
			m.namespace = namespace;
			return this;
			}
		public ServerStatusMonitorBuilder serverId( String serverId )
			{
			m.serverId = serverId;
			return this;
			}
		public ServerStatusMonitorBuilder vduId( String vduId )
			{
			m.vduId = vduId;
			return this;
			}
		public ServerStatusMonitorBuilder vnfId( String vnfId )
			{
			m.vnfId = vnfId;
			return this;
			}
		
		public ServerStatusMonitorBuilder status( Server.Status desiredStatus )
			{
			m.desiredStatus = desiredStatus;	
			return this;
			}
		
		public IJobStateMonitor build()
			{
			return m;
			}
		}
	}
