/*
 * Creates and deletes OpenStack Heat stacks through an openstack4j client. Each createStack
 * variant builds a parameter map from the template's defaults, where description markers are
 * swapped for network or router ids looked up live. It then merges in the caller's values and
 * copies any defaults it used back to the caller. Next it calls execute, which submits the stack
 * and polls until it leaves an in-progress state, and writes the stack outputs plus the stack id
 * back to the caller. terminateStack finds a stack by id, deletes it and waits on its events.
 * Errors are reported to Jobs under the job id last set, which is null until setJobId runs.
 */
package com.obviro.openstack.heat.template;

import RedCell.RCJobUtil;

import com.obviro.common.binder.Inject;
import com.obviro.common.exception.OWUserException;
import com.obviro.core.job.Jobs;
import com.obviro.openstack.client.OSClientManager;
import com.obviro.openstack.client.OSLoginInfo;
import com.obviro.openstack.heat.interfaces.IHeatDefs;
import com.obviro.openstack.heat.interfaces.IHeatStackRunner;
import com.obviro.openstack.heat.template.domain.HeatOutputValue;
import com.obviro.openstack.heat.template.domain.HeatParameter;
import com.obviro.openstack.heat.template.domain.HeatTemplate;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.exceptions.AuthenticationException;
import org.openstack4j.api.exceptions.ClientResponseException;
import org.openstack4j.api.exceptions.ConnectionException;
import org.openstack4j.api.exceptions.ServerResponseException;
import org.openstack4j.model.common.ActionResponse;
import org.openstack4j.model.heat.Event;
import org.openstack4j.model.heat.Stack;
import org.openstack4j.model.heat.builder.StackCreateBuilder;
import org.openstack4j.model.network.ExternalGateway;
import org.openstack4j.model.network.NetFloatingIP;
import org.openstack4j.model.network.Network;
import org.openstack4j.model.network.Router;

public class HeatStackRunner implements IHeatStackRunner {
    private static Logger log4j = Logger.getLogger(HeatStackRunner.class);
    /**
     * Client used by every Heat and networking call. It is set by the constructor and replaced by
     * setClient.
     */
    private OSClient<?> os;
    /**
     * Job id passed to every Jobs.error and RCJobUtil report.
     */
    private String jobId = null;

    @Inject
    public HeatStackRunner(OSClient<?> os) {
        this.os = os;
    }

	@Override
	public void setClient(OSClient<?> os){
		this.os = os;
	}
	
	@Override
	public void setJobId(String jobId){
		this.jobId = jobId;
	}
	
	/**
	 * Map variant. Only dataMap keys that are declared template parameters feed the stack. The
	 * outputs are then written into dataMap whatever their keys. Example: parameter vm_name has
	 * default "owt_test_vm". If dataMap holds vm_name="web1", the stack gets "web1". If dataMap
	 * holds vm_name="", the stack gets the default and dataMap.vm_name becomes "owt_test_vm".
	 */
	@Override
	public boolean createStack(String name, HeatTemplate heatTemplate, Map<String,Object> dataMap ){
		try {
			log4j.info(String.format("Create stack %s: %s", name, heatTemplate.getDescription()));

			Map<String, String> parameterMap = getParameterMap(heatTemplate); 
        	Set<String> params = dataMap.keySet();
        	for(String key : params){
        		if (parameterMap.containsKey(key)) {
        			Object value = dataMap.get(key);
        			// A value counts as supplied only when it is non-null and its string form is
        			// non-empty. Otherwise the template default, or the looked-up id, is copied
        			// back so the caller sees what was used.
        			if (value != null && StringUtils.isNotEmpty(String.valueOf(value))){
        				parameterMap.put(key, String.valueOf(value));
        				log4j.info("Updated: "+key+"= " + parameterMap.get(key));
        			} else{
        				// It is an auto-generated value
        				Object gval= parameterMap.get(key);
        				if (gval !=null){
            				dataMap.put(key, gval);
        					log4j.info("Updated generated value: "+key+"= " + parameterMap.get(key));
        				}
        			}
        		}
        	}

            // execute blocks until Heat reports a final status and throws if that status contains
            // "failed", so the code below only sees a finished stack.
            Stack stack = execute(name, heatTemplate, parameterMap);

			String stackId = stack.getId();
			// The stack id is added as one more output under STACK_ID_ATTRIBUTE, so callers
			// receive it the same way as the template outputs. Output keys overwrite any dataMap
			// entries with the same name.
			List<HeatOutputValue> outputList = HeatTemplateParser.getOutputValues(stack.getOutputs());
			HeatOutputValue stackOutput = new HeatOutputValue();
			stackOutput.setKey(IHeatDefs.STACK_ID_ATTRIBUTE);
			stackOutput.setValue(stackId);
			outputList.add(stackOutput);

			for(HeatOutputValue hov : outputList){
				String key = hov.getKey();
				log4j.info(String.format("--> Adding heat output value: %s:%s",hov.getKey(), hov.getValue()) );
				String value=hov.getValue();
    			dataMap.put(key, value);
			}
			return true;
		}
		catch(ClientResponseException clientException){
			String message=clientException.getMessage();
			Jobs.error(jobId,IHeatDefs.MSG_CATEGORY,   IHeatDefs.REQUEST_FAILED,  new Object[]{message});
		}
        catch (AuthenticationException ae) {
            String projectName = OSClientManager.getProject(os);
            Jobs.error(jobId,IHeatDefs.MSG_CATEGORY,   IHeatDefs.INVALID_CREDENTIALS,  new Object[]{projectName});
			return false;
        }
		catch(Exception e){
			String message=e.getMessage();
			Jobs.error(jobId, IHeatDefs.MSG_CATEGORY,  IHeatDefs.GENERAL_HEAT_ERROR,  new Object[]{message});
			e.printStackTrace();
		}
		return false;
	}


	/**
	 * Inventory variant. Each attribute name has everything up to and including its first
	 * underscore stripped. Example: "srv_vm-name" has indexOf("_")=3, so paramName is "vm-name".
	 * If that is not a parameter, hyphens become underscores, giving "vm_name". A name with no
	 * underscore gives indexOf -1, start 0, so the whole name is used.
	 */
	@Override
	public boolean createStack(String name, HeatTemplate heatTemplate, IInvObject70 userData) throws Exception{
		try {
			log4j.info(String.format("Create stack %s: %s", name, heatTemplate.getDescription()));

			Map<String, String> parameterMap = getParameterMap(heatTemplate); 
		// Either assign user defined value, or generated value
        	List<String> attrList = userData.getAttributeNames();
        	for (String attr : attrList){
        		int startIndex = attr.indexOf("_")+1;
        		String paramName = attr.substring(startIndex);
        		if (!parameterMap.containsKey(paramName) ){
        			paramName = paramName.replace('-', '_');
        		}
        		if (parameterMap.containsKey(paramName) ){
        			Object value = userData.readProperty(attr);
        			if (value != null && StringUtils.isNotEmpty(String.valueOf(value))){
        				parameterMap.put(paramName, String.valueOf(value));
        				log4j.info("Updated: "+paramName+"= " + parameterMap.get(paramName));
        			}
        			else{
        				// It is an auto-generated value
        				Object gval= parameterMap.get(paramName);
        				if (gval !=null){
        					userData.storeProperty(attr, gval);
        					log4j.info("Updated generated value: "+paramName+"= " + parameterMap.get(paramName));
        				}
        			}
        		}
        	}

            Stack stack = execute(name, heatTemplate, parameterMap);

			String stackId = stack.getId();
			List<HeatOutputValue> outputList = HeatTemplateParser.getOutputValues(stack.getOutputs());

			HeatOutputValue stackOutput = new HeatOutputValue();
			stackOutput.setKey(IHeatDefs.STACK_ID_ATTRIBUTE);
			stackOutput.setValue(stackId);
			outputList.add(stackOutput);

			// Outputs are matched to attributes by name suffix, not by exact key.
			populateEventData(userData, outputList);
			return true;
		}
		catch(ClientResponseException clientException){
			String message=clientException.getMessage();
			Jobs.error(jobId, IHeatDefs.MSG_CATEGORY,   IHeatDefs.REQUEST_FAILED, new Object[]{message});
		} catch (ConnectionException ce){
			throw new Exception(ce.getMessage());
		}
		catch(Exception e){
			throw e;
		}
		return false;
	}

	/**
	 * Deletes the stack whose id matches and returns the delete response's success. It returns
	 * false when listing fails, the id is not found, the response is null, or any error occurs.
	 */
	@Override
	public boolean terminateStack(String stackId){
		try{
			String project = OSClientManager.getProject(os);
			log4j.info(String.format("Terminating stack %s in %s", stackId, project));

			List<? extends Stack> stacks = null;

			int retryCount = 0;
			// Up to five attempts are made, and only on ConnectionException. The 2 second pause
			// applies only when the message contains "timed out". Any other exception ends the
			// loop with stacks still null.
			while ((stacks ==null) && (retryCount<5)) {
				try {
					stacks = os.heat().stacks().list();
					break;
				}
				catch (ConnectionException connectionException){
		        	OSLoginInfo info = OSClientManager.getLoginInfo(os);
		        	if (info != null){
			        	log4j.warn(String.format("Failed to connect to openstack %s, retrying in 2 seconds...", info.getUrl()));
		        	}
		            if (connectionException.getMessage().indexOf("timed out")!=-1){
		            	Thread.sleep(2000); // takes a short time break
		            }
		            retryCount++;
				} catch (Exception ex) {
					break;
				}
			}
			if(stacks != null){
				for(Stack stack : stacks){
					if (stack.getId().equals(stackId)){
						String name=stack.getName();
						log4j.info(" ---> stack name "+name);
						List<? extends Event> stackEvents = os.heat().events().list(name, stackId);
						// Collects the local ids of resources whose events reached
						// CREATE_COMPLETE. These are the resources the deletion wait below tracks.
						Set<String> resourceList = Sets.newHashSet();
						if (stackEvents != null) {
							for (Event event : stackEvents) {
								String resourceId = event.getLocalReourceId();
								String status = event.getResourceStatus();
								if (status.equals("CREATE_COMPLETE")) {
									resourceList.add(resourceId);
								}
							}
						}
						
						// The message parameters are "name|stackId", joined with a pipe.
						String msgParams = String.format("%s|%s", name, stackId);
						RCJobUtil.LogJobStatus(jobId, IHeatDefs.MSG_CATEGORY, 2, IHeatDefs.STACK_DELETE, msgParams);

						// Heat's delete call needs both the stack name and its id.
						ActionResponse response = os.heat().stacks().delete(name, stackId);
						if (response != null){
							stackEvents = os.heat().events().list(name, stackId);
							int count = 0;
							// Re-reads events every 2 seconds until every tracked resource has a
							// DELETE_COMPLETE event, or after 10 rounds (about 20 seconds).
							// Example: three tracked resources all deleted by the second poll ends
							// the loop with count=2. The result does not depend on whether all of
							// them were seen.
							while(!resourceList.isEmpty() && count<10){
								for(Event event : stackEvents){
									if (event.getResourceStatus().equals("DELETE_COMPLETE")){
										log4j.info("REMOVING... " + event.getLocalReourceId());
										resourceList.remove(event.getLocalReourceId());
									}
								}
								try{
									Thread.sleep(2000);
									stackEvents = os.heat().events().list(name, stackId);
									count++;
								}
								catch(Exception e){
									e.printStackTrace();
									break;
								}
							}
							return response.isSuccess();
						}
						// A null delete response stops the search, and the method returns false.
						break;
					}
				}
			}
		}
		catch(ClientResponseException clientException){
			String message=clientException.getMessage();
			Jobs.error(jobId, IHeatDefs.MSG_CATEGORY,   IHeatDefs.REQUEST_FAILED,  new Object[]{message});
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Each parameter starts at its template default, which may be null. It is replaced when its
	 * description exactly equals one of five markers. Example: a parameter described
	 * "$default-private-network" gets the id of the project's first non-external network, whatever
	 * its default. Every marker triggers fresh networking API calls.
	 */
	private Map<String, String> getParameterMap(HeatTemplate heatTemplate){
		Map<String,String> parameterMap = Maps.newHashMap();
		
		List<HeatParameter> inputParams = heatTemplate.getParameters();
		String defaultNetwork = null;
		
		for(HeatParameter parameter : inputParams){
			parameterMap.put(parameter.getName(), parameter.getDefaultValue());
			String description = parameter.getDescription();
			// TODO: refactor this string to a variable?
			if (description !=null){
				switch (description){
				case "$default-private-network":
					defaultNetwork = getPrivateNetworkId();
					parameterMap.put(parameter.getName(), defaultNetwork);
					break;
				case "$default-private-subnet":
					// The subnet is taken from the network just found. If no private network
					// exists, networkId is null and getPrivateSubnetId falls back to any
					// non-external project network.
					defaultNetwork = getPrivateNetworkId();
					String subnetId = getPrivateSubnetId(defaultNetwork);
					parameterMap.put(parameter.getName(), subnetId);
					break;
				case "$default-public-network-id":
					String publicNetworkId = getPublicNetworkId();
					parameterMap.put(parameter.getName(), publicNetworkId);
					break;
				case "$assign-floating-ip":
					String value=getFloatingIpNetwork();
					parameterMap.put(parameter.getName(), value);
					break;
				case "$default-router-id":
					String defaultRouterId = getDefaultRouterId();
					parameterMap.put(parameter.getName(), defaultRouterId);
					break;
					
				}
			}
			log4j.info("Parameter: " + parameter.getName()+"= "+parameterMap.get(parameter.getName()));
		}
		return parameterMap;
	}

	/**
	 * Submits the template text with rollback left enabled and a 10 minute Heat timeout. It then
	 * re-reads the stack by name every 2 seconds while the status is null. A status ending in
	 * "in_progress", in any case, is reset to null to keep polling. The loop has no count limit
	 * and runs only when the create response carries no status.
	 */
	private Stack execute(String name, HeatTemplate heatTemplate, Map<String, String> parameterMap) throws Exception{
		StackCreateBuilder stackBuilder = Builders.stack().
				name(name).
				template(heatTemplate.getContents()).
				parameters(parameterMap).
				disableRollback(false).
				timeoutMins(10L);
		Stack stack = os.heat().stacks().create(stackBuilder.build());

		String stackId = stack.getId();
		String status = stack.getStatus();

		// Poll until the stack leaves the in-progress state
		while (status == null) {
			try {
				Thread.sleep(2000);
				stack = os.heat().stacks().getStackByName(name);
				status = stack.getStatus();
				log4j.info("STACK STATUS: " + status);
				if (status != null && status.toLowerCase().endsWith("in_progress")) {
					status = null;
				}
			} catch (ServerResponseException serverException) {
				// Server and connection errors are rethrown with a message naming the endpoint or
				// the timeout, keeping the original as the cause.
				throw new ServerResponseException("Lost connection to openstack server: " + os.getEndpoint(),
						serverException.getStatus(), serverException);
			} catch (ConnectionException ce) {
				throw new ConnectionException("The connection timed out during retrieval of a stack.", ce.getStatus(),
						ce);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}
		// A final status containing "failed" (for example CREATE_FAILED) reports the reason and
		// deletes the stack. A rollback message is added only if the delete succeeded.
		// OWUserException is then thrown, so callers never receive a failed stack.
		if (status != null && status.toLowerCase().indexOf("failed")!=-1){
			String reason = stack.getStackStatusReason();
			log4j.info("Heat stack create STATUS: " + status);
			log4j.info("                  REASON: " + reason);
			String params = String.format("%s|%s", name, reason);
			Jobs.error(jobId, IHeatDefs.MSG_CATEGORY, IHeatDefs.CREATE_FAILED, new Object[]{params});
			ActionResponse response = os.heat().stacks().delete(name, stackId);
			if (response.isSuccess()){
				Jobs.error(jobId, IHeatDefs.MSG_CATEGORY,  IHeatDefs.STACK_ROLLBACK,  new Object[]{params});
			}
			throw new OWUserException (IHeatDefs.CREATE_FAILED, IHeatDefs.MSG_CATEGORY, new String []{name, reason});
		}
		return stack;
	}


	/**
	 * For each output, the first attribute whose name ends with "_"+key, or with "_"+key after
	 * underscores become hyphens, receives the value. Only one attribute is filled per output.
	 * Example: key "server_ip" matches "vm_server_ip" or "vm_server-ip". A null attribute list
	 * stores nothing.
	 */
	private void populateEventData(IInvObject70 userData, List<HeatOutputValue> outputList){
        List<String> attrNames = userData.getAttributeNames();
        if (attrNames != null){
        	for(HeatOutputValue hov : outputList){
        		String key=hov.getKey();
        		log4j.info("--> Processing heat output: " + hov.getKey()+":"+hov.getValue());
        		for(String attr : attrNames){
        			if (attr.endsWith("_"+key)||attr.endsWith("_"+key.replace('_', '-'))){
        				String value=hov.getValue();
        				log4j.info("\t\tFOUND MAPPING: "+key+"--> "+attr+"="+value);
        				userData.storeProperty(attr, value);
        				break;
        			}
        		}
        	}
        }
	}

	/**
	 * Prefers the external network of a floating IP owned by the project that has no port and no
	 * fixed address. Failing that, it takes the first router-external network in list order, or
	 * returns null.
	 */
	private String getPublicNetworkId(){
		String projectId = OSClientManager.getProjectId(os);
		// Does project have a free floating ip?
		// An assigned floating ip has a port and a fixed IP address
		List<? extends NetFloatingIP> floatingIpList = os.networking().floatingip().list();
		for(NetFloatingIP floatingIp : floatingIpList){
			if (floatingIp.getTenantId().equals(projectId)){
				boolean isFree = (floatingIp.getPortId()==null && floatingIp.getFixedIpAddress()==null);
				if (isFree){
					return floatingIp.getFloatingNetworkId();
				}
			}
		}
		// all free floating IP have been taken.  We need the network ID
		List<? extends Network> networks = os.networking().network().list();
		for(Network network : networks){
			if(network.isRouterExternal()){
				return network.getId();
			}
		}
		return null;
	}

	/**
	 * Resolves the network for "$assign-floating-ip". It uses getPublicNetworkId, then a scan for
	 * any router-external network, and returns null if neither finds one.
	 */
	private String getFloatingIpNetwork(){
		String networkId = getPublicNetworkId();
		if (networkId != null)
			return networkId;
		
		List<? extends Network> networks = os.networking().network().list();
		for(Network network : networks){
			if(network.isRouterExternal()){
				return network.getId();
			}
		}
		return null;
	}

	/**
	 * Returns the first network owned by the project that is not router-external, in list order,
	 * or null.
	 */
	private String getPrivateNetworkId(){
		String projectId = OSClientManager.getProjectId(os);
		List<? extends Network> networks = os.networking().network().list();
		for(Network network : networks){
			if (projectId.equals(network.getTenantId())){
				if (!network.isRouterExternal()){
					return network.getId();
				}
			}
		}
		return null;
	}
	
	/**
	 * With a network id, matches that network among the project's networks. With null, matches any
	 * non-external project network. It returns the first subnet of the first match that has
	 * subnets, skipping empty ones, or null.
	 */
	private String getPrivateSubnetId(String networkId){
		String tenantId = OSClientManager.getProjectId(os);
		List<? extends Network> networks = os.networking().network().list();
		for(Network network : networks){
			if (tenantId.equals(network.getTenantId())){
				if (networkId != null ? networkId.equals(network.getId()) : !network.isRouterExternal()){
					List<String> subnets = network.getSubnets();
					if (CollectionUtils.isNotEmpty(subnets)){
						return subnets.get(0);
					}
				}
			}
		}
		return null;
	}

	/**
	 * Prefers the first project router with an external gateway. Otherwise it returns the last
	 * gateway-less project router seen, or null when the project has none.
	 */
	private String getDefaultRouterId(){
		String tenantId = OSClientManager.getProjectId(os);
		List<? extends Router> routers = os.networking().router().list();
		String routerId = null;
		for(Router r :routers){
			if(tenantId.equals(r.getTenantId())){
				ExternalGateway gateway = r.getExternalGatewayInfo();
				if(gateway != null){
					return r.getId();
				} else{
					routerId = r.getId();
				}
			}
		}
        return routerId;
	}
	
}
