package com.obviro.openstack.nfv.lifecycle.monitor;

import com.obviro.core.message.OWMSGQuery;
import com.obviro.nfv.lifecycle.interfaces.IJobStateMonitor;
import com.obviro.openstack.nfv.INfvMessageDefs;
import com.obviro.openstack.nfv.VimUtil;
import com.obviro.rest.nfv.api.job.JobState;
import com.obviro.rest.nfv.api.record.VIM;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;

/**
 * Provides the implementation for server console boot monitor
 */
public class ServerBootMonitor implements IJobStateMonitor
	{
	/**
	 * getState() is polled repeatedly; once jobState leaves RUNNING it never changes again.
	 */
	private static Logger log4j = Logger.getLogger( ServerBootMonitor.class );
	/*-----------------------------------------------------------------------------------*/
	private VIM vim;
	private String name;			//<vnf-name>/<vdu-name>
	private String namespace;       //the tenant-name		
	private String serverId;
	private String vduId;
	private String vnfId;
	/**
	 * Used as a regex searched anywhere in the console output, not matched against the whole text.
	 */
	private String matchPattern; 	//the console output pattern that specifies a successful boot up.
	                                //e.g., '.*(created successfully) .*'
	private List<String> errorPatterns; //used to capture any error messages and fail the job
	/*===================================================================================*/
	private String previous;
	private String message;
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
	 * Gets the state of the current boot job by checking the console log
	 * @return The job state, or ERROR if the console output is unavailable or an error pattern matches
	 */
	public JobState getState()
		{
		/*
		 * If job has been in a final state, then return it's state
		 */
		if( !jobState.equals(JobState.RUNNING))
			{
			// A final state is sticky, so later polls do not contact the cloud.
			return jobState;
			}

		if( serverId == null )
			{
			// CANCELED is returned but not stored, so jobState stays RUNNING.
			return JobState.CANCELED;
			}

		OSClient osClient = VimUtil.getOsClient( vim, namespace );
		if( osClient != null )
			{
			// Only the last 10 console lines are fetched, so a pattern must appear within them.
			String output = osClient.compute().servers().getConsoleOutput( serverId, 10 );
			log4j.info( "Server-Id     : " + serverId );
			log4j.info( "Job State     : " + JobState.RUNNING );
			/*
			 * Since we use the job-state machine to 
			 * determine when this job is completed, 
			 * if this condition occurs then it 
			 * means that the Nova console driver
			 * is not properly configured or simply
			 * not supported e.g., VMWare
			 */
			if( output == null )
				{
				// A null console output is a final ERROR with no message set.
				jobState = JobState.ERROR;
				return jobState;	
				}
			//Don't print output if the same output has been printed in the previous iteration
			if( !output.equals(previous))
				{
				// Reached only when the output differs from the previous poll; previous starts
				// null, so the first output is always checked.
				log4j.info( "Match-Pattern : " + matchPattern );
				log4j.info( "------------------------------------------" );
				log4j.info( "CONSOLE OUTPUT: " + output );
				// Wrapped in a group and searched with find(); a null matchPattern formats to the
				// literal pattern "(null)".
				String regEx = String.format("(%s)", matchPattern );
		        Pattern re = Pattern.compile( regEx );
		        Matcher m = re.matcher( output );
		        if( m.find() )
		        	{
		        	log4j.info( "Found 'job complete' pattern: " + matchPattern );
		        	/**
		        	 * Job completed at this point
		        	 */
		        	message = OWMSGQuery.fetchMessageWithSubstitution( INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.SERVER_BOOT_COMPLETED , new String[]{name, serverId} );
		        	jobState = JobState.COMPLETED;
		        	}

		        // Error patterns are checked after the completion pattern, so if both match the
		        // same output, ERROR wins and the failure message replaces the completion one.
		        // Every pattern is tried, and the last match sets the message.
		        if( !CollectionUtils.isEmpty(errorPatterns))
		        	{
		        	for( String err : errorPatterns )
		        		{
		        		regEx = String.format("(%s)", err );
				        re = Pattern.compile( regEx );
				        m = re.matcher( output );
				        if( m.find() )
				        	{
				        	log4j.info( "Found 'job error' pattern: " + err );
				        	log4j.info( "Console output:\n" + output );
				        	jobState = JobState.ERROR;
				        	message = OWMSGQuery.fetchMessageWithSubstitution( INfvMessageDefs.MSG_CATEGORY, INfvMessageDefs.SERVER_BOOT_FAILED , new String[]{name, serverId, err} );
				        	}
		        		}
		        	}
		        // Only changed output is remembered, so identical output on the next poll skips
		        // all matching.
		        previous = output;
				}
			}
		else	{
			// No client is a final ERROR.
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
	public ServerBootMonitorBuilder toBuilder()
		{
		return new ServerBootMonitorBuilder(this);
		}
	/*===================================================================================*/
	public static ServerBootMonitorBuilder builder()
		{
		return new ServerBootMonitorBuilder();
		}
	/*===================================================================================*/
	public static class ServerBootMonitorBuilder
		{
		ServerBootMonitor m;
		public ServerBootMonitorBuilder()
			{
			m = new ServerBootMonitor();
			}
		public ServerBootMonitorBuilder( IJobStateMonitor in )
			{
			// No copy is made: the builder modifies this same monitor. Any other IJobStateMonitor
			// type throws ClassCastException.
			m = (ServerBootMonitor) in;
			}
		public ServerBootMonitorBuilder vim( VIM vim )
			{
			m.vim = vim;
			return this;
			}
		public ServerBootMonitorBuilder name( String name )
			{
			m.name = name;
			return this;
			}
		public ServerBootMonitorBuilder namespace( String namespace )
			{
			m.namespace = namespace;
			return this;
			}
		public ServerBootMonitorBuilder serverId( String serverId )
			{
			m.serverId = serverId;
			return this;
			}
		public ServerBootMonitorBuilder vduId( String vduId )
			{
			m.vduId = vduId;
			return this;
			}
		public ServerBootMonitorBuilder vnfId( String vnfId )
			{
			m.vnfId = vnfId;
			return this;
			}
		public ServerBootMonitorBuilder matchPattern( String pattern )
			{
			m.matchPattern = pattern;
			return this;
			}
		public ServerBootMonitorBuilder errorPatterns( List<String> errorPatterns )
			{
			m.errorPatterns = errorPatterns;
			return this;
			}
		public IJobStateMonitor build()
			{
			// Returns the instance being built, so further builder calls still change it.
			return m;
			}
		}
	}
