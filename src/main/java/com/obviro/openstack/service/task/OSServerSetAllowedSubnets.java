/*
 * Adds allowed address pairs to every network port attached to one server on an OpenStack
 * controller. execute reads the controller service OID, server id and address set from the task's
 * user data, and rejects a missing id or an empty set. It then obtains a client into the os field
 * and calls updatePortAllowedAddress, which must run after os is set. The ids of ports whose
 * update succeeded are collected into a set and stored back into the user data under the port
 * attribute. Every failure path returns 6 and success returns 0.
 */
package com.obviro.openstack.service.task;

import RedCell.RCJobUtil;

import com.obviro.core.bom.IOWBOMClient;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.util.OSUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.runtime.OWSet;

import java.util.List;
import java.util.Set;

import jersey.repackaged.com.google.common.collect.Lists;

import org.apache.log4j.Logger;
import org.openstack4j.api.Builders;
import org.openstack4j.api.OSClient;
import org.openstack4j.api.networking.PortService;
import org.openstack4j.model.network.Port;
import org.openstack4j.model.network.builder.PortBuilder;
import org.openstack4j.openstack.networking.domain.NeutronAllowedAddressPair;

/**
 * Class: OSServerSetAllowedSubnets
 * Description: Task runner class to set allowed cidr addresses for specified server.
 */
public class OSServerSetAllowedSubnets extends RunnableTaskAdapter implements IOpenStackDefs {

	private static Logger log4j = Logger.getLogger(OSServerSetAllowedSubnets.class);
	/**
	 * Shared between the two methods through the instance rather than passed as an argument, so
	 * execute must assign it before calling updatePortAllowedAddress.
	 */
	private OSClient os;
	/**
	 * All user data keys share this prefix, so each key below is the prefix followed by a fixed
	 * suffix.
	 */
	private static final String TASK_DEF_ID_PREFIX = "TASKDEF-1420929902398_";
	private static final String UD_ATTR_CTRLR_SVC_OID = TASK_DEF_ID_PREFIX + "OS-Controller-Service-OID";
	private static final String UD_ATTR_SERVER_ID = TASK_DEF_ID_PREFIX + "OS-Server-Id";
	/**
	 * Output attribute: execute writes the set of updated port ids here, and this class never
	 * reads it.
	 */
	private static final String UD_ATTR_PORTS = TASK_DEF_ID_PREFIX + "OS-Port-UUID";
	private static final String UD_ATTR_ALLOWED_ADDRESSES = TASK_DEF_ID_PREFIX + "Allowed-Addresses";

	@Override
	public int execute(ITask57 task, String jobID, IOWBOMClient busEnv) throws Exception {

		IInvObject70 userData = (IInvObject70) task.getUserData();
		String osCtrlrSvcOID = (String) userData.readProperty(UD_ATTR_CTRLR_SVC_OID);
		String serverId = (String) userData.readProperty(UD_ATTR_SERVER_ID);
		OWSet<String> addresses = (OWSet<String>) userData.readProperty(UD_ATTR_ALLOWED_ADDRESSES);

		log4j.debug("Controller Service OID provided is: " + osCtrlrSvcOID);
		if (serverId == null) {
			log4j.warn("Missing server id for address application " + "Ctrler=" + osCtrlrSvcOID);
			return 6;
		}
		if (addresses == null || addresses.size() == 0) {
			log4j.warn("No addresses supplied for application " + "Ctrler=" + osCtrlrSvcOID);
			return 6;
		}
		try {
			// getOSClient can fail by throwing, which is handled here, or by returning null, which
			// is checked in the next block; both log the same job status and return 6.
			os = OSUtil.getOSClient(osCtrlrSvcOID);
		} catch (Throwable e) {
			log4j.warn("Failed to instantiate openstack client...", e);
			RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, "");
			return 6;
		}

		try {
			if (os == null) {
				log4j.warn("Failed to establish os client connection");
				RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, "");
				return 6;
			}

			// Filled in place by updatePortAllowedAddress, which catches its own exceptions, so an
			// empty set is the only sign that no port was changed.
			OWSet<String> updates = new OWSet<String>(String.class);
			updatePortAllowedAddress(serverId, addresses, updates);
			if (updates == null || updates.size() == 0) {
				log4j.warn("No Port objects were updated on specified Open Stack Controller/Tenant.");
				return 6;
			}
			for (String uuid : updates) {
				if (uuid != null) {
					log4j.warn("Updated Port object with Allowed addresses. Port=" + uuid);
				}
			}
			userData.storeProperty(UD_ATTR_PORTS, updates);
		} catch (Exception e) {
			log4j.warn("Execute method - unexpected exceptoin occurred...", e);
			RCJobUtil.LogJobStatus(jobID, MSG_CATEGORY, 4, MSG_NO_CLIENT_CONNECTED, "");
			return 6;
		}
		return 0;
	}

	/**
	 * Lists all ports visible to the client and modifies only those whose device id equals
	 * serverId. Each port is handled in its own try block, so a failing port is logged and skipped
	 * while the rest are still processed. A port id is added to updates only after its update call
	 * returns without an exception.
	 */
	private void updatePortAllowedAddress(String serverId, OWSet<String> addresses, OWSet<String> updates) {
		try {
			PortService ps = os.networking().port();
			for (Port port : ps.list()) {
				try {
					if (serverId.equals(port.getDeviceId())) {
						PortBuilder builder = Builders.port().from(port);
						String mac = port.getMacAddress();
						// Seeded from the port so the cap below also counts pairs already present;
						// null pairs count as zero.
						int addrLength = (port.getAllowedAddressPairs() != null ? port.getAllowedAddressPairs().size()
								: 0);

						List<String> currentAddresses = Lists.newArrayList();
						Set<? extends NeutronAllowedAddressPair> addrPairs = (Set<? extends NeutronAllowedAddressPair>) port.getAllowedAddressPairs();
						if (addrPairs != null) {
							for (NeutronAllowedAddressPair addr : addrPairs) {
								currentAddresses.add(addr.getIpAddress());
							}
						}

						// at most 10 allowed address pairs per port
						for (String addr : addresses) {
							// Example: a port with 8 pairs and 4 new addresses not yet present
							// gets only the first two in set iteration order, which brings
							// addrLength to 10. An address whose IP already appears in
							// currentAddresses is skipped and not counted. Each new pair uses the
							// port's own MAC.
							if ((addrLength < 10) && (!currentAddresses.contains(addr))) {
								builder.allowedAddressPair(addr, mac);
								addrLength++;
							}
						}
						// clear network, state, tenant and mac before the update
						builder.networkId(null).state(null).tenantId(null).macAddress(null);
						Port portUpdate = builder.build();
						String portId = port.getId();
						log4j.warn("updatePortAllowedAddress preparing to update port..." + portId);
						try {
							// The update is sent even when the loop above added no pair.
							ps.update(portUpdate);
							if (portId != null) {
								updates.add(portId);
							}
						} catch (Exception e) {
							log4j.warn("updatePortAllowedAddress update method: "
									+ "Error querying Openstack for Network List...", e);
							e.printStackTrace();
						}
					}
				} catch (Exception e) {
					log4j.warn("updatePortAllowedAddress method: " + "Error querying Openstack for Network List...",
							e);
				}
			}
		} catch (Exception e) {
			log4j.warn("updatePortAllowedAddress method: " + "Error updating ports with allowable addresses List...",
					e);
		}
	}
}
