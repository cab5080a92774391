/*
 * Runs a service discovery pass against the task's target OID. The shared OSCache is emptied
 * first, then OSUtil.discoverServices does the work under the job ID, and any exception is logged
 * and turned into a return of 6 instead of 0.
 */
package com.obviro.openstack.service.task;

import com.obviro.core.bom.IOWBOMClient;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSCache;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;

import org.apache.log4j.Logger;

public class DiscoveryTaskRunner extends RunnableTaskAdapter implements IOpenStackDefs{
	private static Logger log4j = Logger.getLogger(DiscoveryTaskRunner.class);

	@Override
	public int execute(ITask57 task, String jobID, IOWBOMClient bom) throws Exception {
		try{

			//open stack controller/hypervisor target
			String osTarget = task.getTargetOID();
				
			//clear out service list om the cache
			OSCache.releaseAll();
						
			log4j.info("Processing controller oid: " + osTarget);	
			
			// Runs only after releaseAll, so discovery starts from an empty cache.
			OSUtil.discoverServices(osTarget, jobID);
			
			} catch(Exception e){
			log4j.error("Failed to run task operation for service:", e);
			return 6;
		}
		return 0;
	}
}
