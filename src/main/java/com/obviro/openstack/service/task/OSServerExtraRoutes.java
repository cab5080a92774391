/*
 * Merges extra static routes, given as text in the task's user data, into every Neutron router the
 * controller client can list, then stores the ID of the last router touched back into user data.
 * execute first builds the client into the os field. getExtraRoutes then parses the text into a
 * destination-to-nexthop map, and getOSRouter reads each router's current routes, adds only the
 * missing ones and pushes an update. Failures return 6 and success returns 0.
 */
package com.obviro.openstack.service.task;

import RedCell.RCJobUtil;

import com.obviro.core.bom.IOWBOMClient;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import jersey.repackaged.com.google.common.collect.Lists;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.networking.RouterService;
import org.openstack4j.model.network.Router;
import org.openstack4j.model.network.builder.RouterBuilder;
import org.openstack4j.openstack.networking.domain.NeutronHostRoute;

/**
 * 
 * Task implementation to add extra route entries to the routers in the network.
 * 
 */
public class OSServerExtraRoutes extends RunnableTaskAdapter implements IOpenStackDefs{

	private static Logger log4j = Logger.getLogger(OSServerExtraRoutes.class);
	
	//OpenStack client reference
	private OSClient os;
	
	//IOWBOM Task Attribute Tags
	private static final String TASK_DEF_ID_PREFIX ="TASKDEF-1420935382302_";
	
	private static final String UD_ATTR_CTRLR_SVC_OID = TASK_DEF_ID_PREFIX + "OS-Controller-Service-OID";	
	private static final String UD_ATTR_ROUTES = TASK_DEF_ID_PREFIX + "OS-Extra-Routes";
	
	private static final String UD_ATTR_ROUTER_UUID = TASK_DEF_ID_PREFIX + "OS-Router-id";

	public int execute(ITask57 task, String jobID, IOWBOMClient bom) throws Exception {
		IInvObject70 userData = (IInvObject70)task.getUserData();
		String osCtrlrSvcOID = (String) userData.readProperty(UD_ATTR_CTRLR_SVC_OID);
		String routes = (String) userData.readProperty(UD_ATTR_ROUTES);
		
		log4j.debug("Controller Service OID provided is: " + osCtrlrSvcOID);
		try{
			//get an os client instance based on the service OID of it's	
			os = OSUtil.getOSClient(osCtrlrSvcOID);
		}catch(Throwable t){
			log4j.warn("Failed to instantiate openstack client...", t);
			RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, "");
			return 6;
		}
		
		try{
			if (os == null){
				log4j.warn("Failed to establish os client connection");
				RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, "");
				return 6;
			}
			
			Map<String, String> routesMap = getExtraRoutes(routes);
			
			if (routesMap == null || routesMap.size() == 0){
				log4j.warn("No network extra routes supplied to apply to router.");
				RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, "");
				return 6;
			}			
						
			//pull the Router off of the openstack server
			Router osRouter = getOSRouter(routesMap);
			if (osRouter == null){
				log4j.warn("No matching Network object was found on specified Open Stack Controller/Tenant.");
				return 6;
			}
			

			//retrieve the info and store in the user data of the node
			userData.storeProperty(UD_ATTR_ROUTER_UUID, osRouter.getId());
			
			return 0;
		}catch(Exception e){
			log4j.warn("Execute method - unexpected exceptoin occurred...", e);
			RCJobUtil.LogJobStatus(jobID , MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, "");
			return 6;
		}
	}
	
	
	private Map<String, String> getExtraRoutes(String routes){
		//format: destination=nexthop,destination2=nexthop2
		Map<String, String> routesMap = Maps.newHashMap();
		
		// Only text with an '=' after its first character is parsed. Null, empty or other text
		// yields an empty map, which execute rejects.
		if ((routes != null) && (routes.length() > 0) && (routes.indexOf('=') > 0) ){
			try{
				StringTokenizer st = new StringTokenizer(routes, "=,");
				while (st.hasMoreTokens()){
						String key = st.nextToken();
						String val = st.nextToken();
						routesMap.put(key, val);
				}
			}catch (Exception e){
				log4j.warn("Unable to parse routes..." + routes, e);
				return null;
			}
		}
		
		return routesMap;
	}
	
	
	/**
	 * appends the given extra routes to each router on the Openstack server.
	 * @param routes
	 * @return the last router updated, or null if there is none
	 */
	private Router getOSRouter(Map<String, String> routes){
		// Ends up holding the last router in the listed order, or null when the list is empty;
		// every listed router gets updated, not just this one.
		Router foundRouter = null;
		
		try{
			RouterService rs = os.networking().router();
			List<? extends  Router> routers = rs.list();
			
			for (Router router : routers){
				foundRouter = router;
				 //now append the new routes to the router
				 
				List<? extends NeutronHostRoute> nuetronRoutes = (List<? extends NeutronHostRoute>) router.getRoutes();
				if (nuetronRoutes == null){
					nuetronRoutes = new ArrayList<NeutronHostRoute>();
				}
				
				List<String> currentRoutes =  Lists.newArrayList();
				for (NeutronHostRoute nr : nuetronRoutes){
					currentRoutes.add(nr.getDestination() + nr.getNexthop());
				}
				
				// Seeds the builder from the listed router, then adds only the missing routes to
				// it.
				RouterBuilder builder = Builders.router().from(router);
				
				for (Map.Entry<String, String> route : routes.entrySet()){
					String newRoute = route.getKey() + route.getValue();	
					if (!currentRoutes.contains(newRoute)){
						builder.route(route.getKey(), route.getValue());
						currentRoutes.add(newRoute);
					}
				}
				
				Router r = builder.build();
				
				// The built router is serialized to JSON with Gson and printed to standard output
				// only when debug logging is on.
				if (log4j.isDebugEnabled()){
					Gson gson = new Gson();
					String json = gson.toJson(r);
					System.out.println("JSON: " + json);
				}
				
				//update the router
				rs.update(r);
				
			} // for loop
		}catch (Exception e){
			log4j.warn("getOSNetwork method: Error querying Openstack for Network List...", e);
			// Rethrown after logging, so execute's catch turns it into a status entry and a return
			// of 6. Routers updated before the failure keep their new routes.
			throw e;
		}
		
		return foundRouter;
	}
	
	/**
	 * Parses a fixed three-entry sample string; the resulting map is discarded.
	 */
	public static void main(String args[]){
		OSServerExtraRoutes rs = new OSServerExtraRoutes();
		rs.getExtraRoutes("destip=nexthop,destip2=nexthop2,destip3=nexthop3");
	}

}
