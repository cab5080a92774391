/*
 * Builds a VNF descriptor from servers or Heat stacks already running in an OpenStack VIM and
 * imports it as a job task. initialize and the two runThroughEdits overloads prepare the task
 * form: they resolve the target VIM, load its tenant names, list servers and stacks for the chosen
 * tenant, and switch which attributes are hidden or mandatory from the discovery method and
 * grouping choices. execute reads the form, maps the selected names to the objects cached in
 * stackMap and serverMap during edits, has VnfdUtil add VDUs and a flavor, optionally adds
 * connection points, and imports the result through VnfdManager. execute therefore relies on the
 * same instance having run the edits first.
 */
package com.obviro.openstack.nfv.task;

import com.obviro.common.binder.Factory;
import com.obviro.core.bom.IOWBOMClient;
import com.obviro.core.buscomp.datatransport.OWBCDTObjectValidationError;
import com.obviro.core.buscomp.interfaces.IOWBCDTValidationError;
import com.obviro.core.buscomp.properties.OWBCDTAttrProp;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.descriptor.manager.VnfdManager;
import com.obviro.nfv.record.interfaces.IVimInstanceManager;
import com.obviro.nfv.vim.interfaces.IVimResourceManager;
import com.obviro.openstack.api.IOpenStackDefs;
import com.obviro.openstack.nfv.VimUtil;
import com.obviro.redcell.rci.inventory.base.IInvObject54;
import com.obviro.redcell.rci.inventory.base.IInvObject70;
import com.obviro.redcell.rci.inventory.base.IInvObjectMutator57;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.RunnableTaskAdapter;
import com.obviro.rest.nfv.api.descriptor.Builders;
import com.obviro.rest.nfv.api.descriptor.ConnectionPoint;
import com.obviro.rest.nfv.api.descriptor.VnfDescriptor;
import com.obviro.rest.nfv.api.descriptor.VnfLinkDescriptor;
import com.obviro.rest.nfv.api.descriptor.builders.ConnectionPointBuilder;
import com.obviro.rest.nfv.api.descriptor.builders.VnfDescriptorBuilder;
import com.obviro.rest.nfv.api.record.VIM;
import com.obviro.runtime.OWSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.Server;
import org.openstack4j.model.heat.Resource;
import org.openstack4j.model.heat.Stack;

/**
 * Holds per-task state between edit passes and execution, so one instance must serve both for the
 * cached maps and VIM to be present.
 */
public class VnfdFromHeatTemplateRunner extends RunnableTaskAdapter implements IOpenStackDefs {

    private static final long serialVersionUID = 3810976069570461756L;

    private static Logger log4j = Logger.getLogger(VnfdFromHeatTemplateRunner.class);

    /**
     * Every task attribute key below is this prefix plus a label, so each key must match an
     * attribute defined on the task's user data.
     */
    private static final String PREFIX = "TASKDEF-1436893276065_";
    private static final String TASK_ATTR_VNFD_NAME = PREFIX + "Vnf-Descriptor-Name";
    private static final String TASK_ATTR_VNFD_VERSION = PREFIX + "Vnf-Descriptor-Version";
    private static final String TASK_ATTR_VNFD_VENDOR = PREFIX + "Vnf-Descriptor-Vendor";
    private static final String TASK_ATTR_VNFD_DESCRIPTION = PREFIX + "Vnf-Descriptor-Description";
    private static final String TASK_ATTR_TENANT = PREFIX + "Tenant-Name";
    private static final String TASK_ATTR_STACKS = PREFIX + "Stacks";
    private static final String TASK_ATTR_SERVERS = PREFIX + "Servers";
    private static final String TASK_ATTR_DEPLOYMENT_FLAVOR = PREFIX + "Vnf-Flavor-Name";
    private static final String TASK_ATTR_GROUPING = PREFIX + "Group-VDUs-By";
    private static final String TASK_ATTR_NAME_PATTERN = PREFIX + "Reg-Ex-Name-Pattern";
    private static final String TASK_ATTR_MI_NAME = PREFIX + "Management-Interface-Name";
    private static final String TASK_ATTR_VNF_EXTERNAL = PREFIX + "Create-External-Connection-Points";
    private static final String TASK_ATTR_DISCOVERY_METHOD = PREFIX + "Discovery-Method";
    private static final String TASK_ATTR_HEAT_TEMPLATES = PREFIX + "Heat-Template-Files";

    /**
     * Set by the ITask57 overload of runThroughEdits; the IInvObject54 overload reads it, so the
     * target must be resolved before the listing runs.
     */
    private VIM vim;
    /**
     * OID of the VIM currently held in vim; it is assigned only after resolution succeeds, so a
     * failed lookup is retried on the next edit pass.
     */
    private String vimId = null;
    private String tenant = null;
    /**
     * Maps each stack name to its Stack and each server display name to its id; refreshes add or
     * overwrite entries but never remove any, and execute reads both.
     */
    private Map<String, Stack> stackMap = Maps.newHashMap();
    private Map<String, String> serverMap = Maps.newHashMap();
    /**
     * Key of the last refresh in the form "vimOid::tenant"; a matching key skips re-listing
     * servers and stacks.
     */
    private String sessionId = null;

    /**
     * Marks tenant, discovery method and grouping as affecting edits, makes stacks mandatory,
     * hides the name pattern and template files, and defaults the tenant to "admin" when it is
     * unset.
     */
    public void initialize(ITask57 task) throws Exception {
    	IInvObjectMutator57 userData = (IInvObjectMutator57) task.getUserData();

    	userData.getAttribute(TASK_ATTR_TENANT).setAttributeProperty(OWBCDTAttrProp.AFFECTS_EDITS, true);
    	userData.getAttribute(TASK_ATTR_DISCOVERY_METHOD).setAttributeProperty(OWBCDTAttrProp.AFFECTS_EDITS, true);
    	userData.getAttribute(TASK_ATTR_GROUPING).setAttributeProperty(OWBCDTAttrProp.AFFECTS_EDITS, true);
    	userData.getAttribute(TASK_ATTR_STACKS).setAttributeProperty(OWBCDTAttrProp.MANDATORY, true);
    	userData.getAttribute(TASK_ATTR_NAME_PATTERN).setAttributeProperty(OWBCDTAttrProp.HIDDEN, true);
    	userData.getAttribute(TASK_ATTR_HEAT_TEMPLATES).setAttributeProperty(OWBCDTAttrProp.HIDDEN, true);

    	// This local shadows the tenant field, which is only assigned in runThroughEdits.
    	String tenant = (String) userData.getAttribute(TASK_ATTR_TENANT).getValue();

    	if (tenant == null) {
    		userData.getAttribute(TASK_ATTR_TENANT).setValue("admin");
    	}

        // Order matters: the task overload resolves vim and the tenant list before the user-data
        // overload uses vim to list servers and stacks.
        runThroughEdits(task);
        runThroughEdits(task.getUserData());
    }

    public void runThroughEdits(IInvObject54 userData) {
    	IInvObjectMutator57 invObject = (IInvObjectMutator57) userData;
    	String method = (String) userData.readProperty(TASK_ATTR_DISCOVERY_METHOD);
    	// Only the exact string "Servers" selects server discovery; null or any other value means
    	// stack discovery.
    	boolean serverDiscoveryMethod = method != null && method.equals("Servers");
    	// Stacks and servers are toggled in opposite directions, so exactly one of them is visible
    	// and mandatory at a time.
    	invObject.getAttribute(TASK_ATTR_STACKS).setAttributeProperty(OWBCDTAttrProp.HIDDEN, serverDiscoveryMethod);
    	invObject.getAttribute(TASK_ATTR_SERVERS).setAttributeProperty(OWBCDTAttrProp.HIDDEN, !serverDiscoveryMethod);

    	invObject.getAttribute(TASK_ATTR_STACKS).setAttributeProperty(OWBCDTAttrProp.MANDATORY, !serverDiscoveryMethod);
    	invObject.getAttribute(TASK_ATTR_SERVERS).setAttributeProperty(OWBCDTAttrProp.MANDATORY, serverDiscoveryMethod);
    	invObject.getAttribute(TASK_ATTR_DEPLOYMENT_FLAVOR).setAttributeProperty(OWBCDTAttrProp.MANDATORY, true);

    	String grouping = (String) userData.readProperty(TASK_ATTR_GROUPING);
    	// Compared case-insensitively; the regex pattern is shown and required only for "Name
    	// Pattern" grouping.
    	boolean groupByName = grouping != null && grouping.equalsIgnoreCase("Name Pattern");

    	invObject.getAttribute(TASK_ATTR_NAME_PATTERN).setAttributeProperty(OWBCDTAttrProp.HIDDEN, !groupByName);
    	invObject.getAttribute(TASK_ATTR_NAME_PATTERN).setAttributeProperty(OWBCDTAttrProp.MANDATORY, groupByName);

    	Set<String> serverNames = Sets.newHashSet();
    	Set<String> stackNames = Sets.newHashSet();

    	tenant = (String) userData.readProperty(TASK_ATTR_TENANT);

        // The client is obtained before the session check, so it is created even when the refresh
        // below is skipped.
        OSClient<?> os = VimUtil.getOsClient(vim, tenant);
    	String localSessionId = String.format("%s::%s", vim.getOid(), tenant);
    	// With VIM OID "v1" and tenant "admin" the key is "v1::admin"; a repeat call with the same
    	// pair returns here, leaving valid and selected values as they were, while changing the
    	// tenant changes the key and forces a refresh. The visibility toggles above still run on
    	// every call.
    	if (localSessionId.equals(sessionId)) {
    		// No need to refresh
    		return;
    	}
    	sessionId = localSessionId;

    	// Refresh the list of servers
    	List<? extends Server> servers = os.compute().servers().list();

    	// Duplicate server names are made unique: three servers named "web" become "web", "web-2"
    	// and "web-3", since the counter restarts at 2 for each server and climbs until a free
    	// name is found, and each unique name maps to that server's id.
    	for (Server server : servers) {
    		String name = server.getName();
    		int count = 2;
    		while(serverNames.contains(name)) {
    			name = String.format("%s-%d", server.getName(), count++);
    		}
    		serverNames.add(name);
    		serverMap.put(name, server.getId());
    	}

    	// Refresh the list of stacks
    	List<? extends Stack> stacks = os.heat().stacks().list();

    	// Stack names are not made unique; a later stack with the same name replaces the earlier
    	// entry in stackMap.
    	for (Stack stack : stacks) {
    		String name = stack.getName();
    		stackNames.add(name);
    		stackMap.put(name, stack);
    	}

    	// Valid values come only from this refresh, so they match what the chosen tenant currently
    	// holds.
    	invObject.getAttribute(TASK_ATTR_STACKS).setValidValues(stackNames);
    	invObject.getAttribute(TASK_ATTR_SERVERS).setValidValues(serverNames);


    	// Drops any previously selected stack or server that no longer exists; a null selection is
    	// left as it is.
    	List<String> selectedStacks = (List<String>) invObject.getAttribute(TASK_ATTR_STACKS).getValue();
    	if (selectedStacks != null) {
    		OWSet<String> list = new OWSet<String>(String.class);
    		for (String stack : selectedStacks) {
    			if (stackNames.contains(stack)) {
    				list.add(stack);
    			}
    		}
    		invObject.getAttribute(TASK_ATTR_STACKS).setValue(list);
    	}

    	List<String> selectedServers = (List<String>) invObject.getAttribute(TASK_ATTR_SERVERS).getValue();
    	if (selectedServers != null) {
    		OWSet<String> list = new OWSet<String>(String.class);
    		for (String server : selectedServers) {
    			if (serverNames.contains(server)) {
    				list.add(server);
    			}
    		}
    		invObject.getAttribute(TASK_ATTR_SERVERS).setValue(list);
    	}

    }

    /**
     * Resolves the VIM only when the target OID differs from the cached vimId, then offers its
     * namespaces as the valid tenant values.
     */
    public void runThroughEdits(ITask57 task) throws Exception {
        IInvObjectMutator57 invObject = (IInvObjectMutator57) task.getUserData();
        String oid = task.getTargetOID();

        // Determine the target
        if (!oid.equals(vimId)) {
            try {

                IVimInstanceManager broker = Factory.getInstance(IVimInstanceManager.class);
                vim = broker.get(oid);

                IVimResourceManager vimResourceMgr = Factory.getInstance(IVimResourceManager.class, vim);

                Set<String> tenantNames = Sets.newHashSet(vimResourceMgr.getNamespaces(vim));
                invObject.getAttribute(TASK_ATTR_TENANT).setValidValues(tenantNames);

                vimId = oid;

            } catch (Exception e) {
                // Logs the unresolved OID and rethrows, so vimId keeps its old value.
                log4j.warn("Could not resolve VIM artifact: " + oid);
                throw e;
            }
        }
    }

    /**
     * Returns 0 when the import yields a stored descriptor and 6 otherwise; the job is closed on
     * every path, including exceptions.
     */
    public int execute(ITask57 task, String jobId, IOWBOMClient owbBom) throws Exception {

        try {
            IInvObject70 userData = (IInvObject70) task.getUserData();

            String tenantName = (String) userData.readProperty(TASK_ATTR_TENANT);
            String vnfdName = (String) userData.readProperty(TASK_ATTR_VNFD_NAME);
            String description = (String) userData.readProperty(TASK_ATTR_VNFD_DESCRIPTION);
            String vendor = (String) userData.readProperty(TASK_ATTR_VNFD_VENDOR);
            String version = (String) userData.readProperty(TASK_ATTR_VNFD_VERSION);
            String deploymentFlavor = (String) userData.readProperty(TASK_ATTR_DEPLOYMENT_FLAVOR);
            String regexPattern = (String) userData.readProperty(TASK_ATTR_NAME_PATTERN);
            String grouping = (String) userData.readProperty(TASK_ATTR_GROUPING);
            String managementIfName = (String) userData.readProperty(TASK_ATTR_MI_NAME);
            // Unboxing requires this attribute to hold a value; a null throws, and the catch below
            // turns that into a failed job.
            boolean createExtConnections = (boolean) userData.readProperty(TASK_ATTR_VNF_EXTERNAL);
            String method = (String)userData.readProperty(TASK_ATTR_DISCOVERY_METHOD);
            boolean serverDiscoveryMethod = method != null && method.equals("Servers");


	        String oid = task.getTargetOID();
            // Builds the client from the task's target OID and tenant rather than reusing the vim
            // field.
            OSClient<?> os = VimUtil.getOsClient(oid, tenantName);


	        List<String> stackNames = (List<String>) userData.readProperty(TASK_ATTR_STACKS);
	        List<String> serverNames = (List<String>) userData.readProperty(TASK_ATTR_SERVERS);


            // The descriptor starts with only its identity fields; VDUs, flavor and connection
            // points are added below.
            VnfDescriptor vnfd = Builders.vnfd()
                    .name(vnfdName)
                    .description(description)
                    .version(version)
                    .vendor(vendor)
                    .build();

            VnfdUtil util = new VnfdUtil(os, jobId);

            // Selected server names are translated to ids through serverMap, which edits filled;
            // the set drops duplicate ids before the VDUs are built.
            if (serverDiscoveryMethod) {
            	if (serverNames != null) {
            		Set<String> serverIds = Sets.newHashSet();
            		for (String serverName : serverNames) {
            			String id = serverMap.get(serverName);
            			serverIds.add(id);
            		}
            		util.populateVduList(vnfd, serverIds, grouping, regexPattern, managementIfName);
            	}
            } else {
                if (stackNames != null) {
                	// populateVduList runs once per selected stack with that stack's Heat
                	// resources, listed by stack id; names missing from stackMap are skipped.
                	for (String stackName : stackNames) {
                		Stack stack = stackMap.get(stackName);
                		if (stack != null) {
                			String id = stack.getId();
                			List<? extends Resource> resources = os.heat().resources().list(id);
                            util.populateVduList(vnfd, resources, grouping, regexPattern, managementIfName);
                		}
                	}
                }
            }


            // The flavor is added only after all VDUs have been populated.
            util.addFlavor(vnfd, deploymentFlavor);

            if (createExtConnections) {

                List<ConnectionPoint> connectionPoints = Lists.newArrayList();
                List<? extends VnfLinkDescriptor> vnfLinks = vnfd.getVirtualLinks();

                // One "EthernetPort" connection point is made per virtual link, using the link
                // name both as its name and as its link descriptor id.
                for (VnfLinkDescriptor link : vnfLinks) {
                    ConnectionPoint connectionPt = Builders.connectionPoint()
                            .name(link.getName())
                            .type("EthernetPort")
                            .vnfLinkDescriptorId(link.getName())
                            .build();
                    connectionPoints.add(connectionPt);
                }

                vnfd.toBuilder().connectionPoints(connectionPoints);
            }

            VnfdManager vnfdManager = Factory.getInstance(VnfdManager.class);

            vnfdManager.setJobId(jobId);

            // The imported descriptor replaces the local one; a non-null OID on it is taken as
            // proof the import stored it.
            vnfd = vnfdManager.importDescriptor(vnfd);

	        boolean success = vnfd.getOid() != null;

	        Jobs.close(jobId, success);

	        return success ? 0 : 6;
        }
        catch (Throwable t) {
            // Any Throwable, errors included, is logged to the job and reported as code 6 instead
            // of propagating.
            Jobs.log(jobId, 5, "com.obviro.nfv.message", 1, t.getMessage(), null);
            t.printStackTrace();
            Jobs.close(jobId, false);
            return 6;
        }
    }

    /**
     * Delegates to the user data's own validation; the result must be an
     * OWBCDTObjectValidationError or the cast fails.
     */
    public IOWBCDTValidationError validate(ITask57 task) throws Exception {
        IInvObject70 obj = (IInvObject70) task.getUserData();

        OWBCDTObjectValidationError error = (OWBCDTObjectValidationError) obj.validate();
        return error;
    }
}
