/*
 * Runs one discovery from the command line and reports through the exit code: 2 for wrong
 * arguments, 1 if the task fails, 0 after printing the inventory. The order is fixed: bootstrap
 * first, then the VIM record and task definition are stored under the two OID constants, and only
 * then does createTask name those same OIDs.
 */
package example;

import com.obviro.common.binder.Factory;
import com.obviro.core.buscomp.datatransport.OWBCDTAttribute;
import com.obviro.core.config.IBootstrapListener;
import com.obviro.core.job.Jobs;
import com.obviro.nfv.record.interfaces.IVimInstanceManager;
import com.obviro.nfv.record.interfaces.VimInstanceManager;
import com.obviro.openstack.config.BootstrapListener;
import com.obviro.openstack.service.task.DiscoveryTaskRunner;
import com.obviro.redcell.rci.inventory.base.Inventory;
import com.obviro.redcell.rci.task.ITask57;
import com.obviro.redcell.rci.task.ITaskMgr57;
import com.obviro.redcell.rci.task.TaskDefinition;
import com.obviro.redcell.service.adaptive.inventory.AdaptiveServiceInvObject;
import com.obviro.redcell.service.adaptive.inventory.ServiceInventory;
import com.obviro.rest.nfv.api.record.builders.VIMBuilder;

import java.util.Comparator;
import java.util.List;

/**
 * Does the host's part: boots the plug-in as an application server, registers a VIM record for a
 * controller, runs the plug-in's discovery task through the host's task manager and prints what it found.
 * Arguments: the controller's Keystone v2 URL, user and password.
 */
public class DiscoveryExample {
    private static final String VIM_OID = "com.obviro.nfv.record.VIM::example";
    private static final String DISCOVERY_TASK_OID = "com.obviro.redcell.inventory.task.TaskDefinition::OpenStackDiscovery";

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: DiscoveryExample <keystone-url> <user> <password>");
            System.exit(2);
        }
        new BootstrapListener().bootstrapPerformed(IBootstrapListener.BootstrapType.AppServer);

        // The cast means a factory result of any other implementation class fails with
        // ClassCastException.
        VimInstanceManager vims = (VimInstanceManager) Factory.getInstance(IVimInstanceManager.class);
        vims.add(new VIMBuilder().oid(VIM_OID).name("example").type("openstack").url(args[0]).user(args[1]).password(args[2]).build());
        Inventory.save(new TaskDefinition(DISCOVERY_TASK_OID, "OpenStack Discovery", DiscoveryTaskRunner.class.getName()));

        ITask57 task = Factory.getInstance(ITaskMgr57.class).createTask("OPENSTACK", DISCOVERY_TASK_OID, VIM_OID);
        // The same id handed to execute is used to read the job log back on failure.
        String jobId = "discovery-1";
        int status = task.execute(jobId);
        if (status != 0) {
            System.err.println("Discovery failed (status " + status + "):");
            for (String entry : Jobs.getLog(jobId)) {
                System.err.println("  " + entry);
            }
            System.exit(1);
        }

        List<AdaptiveServiceInvObject> services = ServiceInventory.services();
        // Sorts by entity type, then by label; String.valueOf lets the Object returned by name
        // compare as text, so services "b" and "a" of type "Server" print a before b.
        services.sort(Comparator.comparing((AdaptiveServiceInvObject s) -> s.getDefinition().getServiceEntityType())
                .thenComparing(s -> String.valueOf(name(s))));
        for (AdaptiveServiceInvObject service : services) {
            System.out.printf("%-30s %-32s %s%n", service.getDefinition().getServiceEntityType(), name(service), service.getKey());
        }
        // Ends the JVM with status 0 even if non-daemon threads are still alive.
        System.exit(0);
    }

    /**
     * Returns the value of the first attribute, in list order, whose name ends in "Name" or
     * "Hostname" and whose value is non-null; for example "ServerName"="vm1" gives vm1. With no
     * such attribute it falls back to the service key.
     */
    private static Object name(AdaptiveServiceInvObject service) {
        for (OWBCDTAttribute attribute : service.getAttributes()) {
            if ((attribute.getName().endsWith("Name") || attribute.getName().endsWith("Hostname")) && attribute.getValue() != null) {
                return attribute.getValue();
            }
        }
        return service.getKey();
    }
}
