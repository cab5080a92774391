/*
 * Builds VimCapacity snapshots from an OpenStack client resolved by VimUtil. getCapacity lists
 * every hypervisor in the cloud and converts each one with Functions.osHypervisorToNfv. It stamps
 * each entry with the VIM name and one shared sync time, then wraps them in a capacity for that
 * cloud. getTenantCapacity handles only Identity v2 clients. It compares one project's compute
 * quota against the summed usage of its servers.
 */
package com.obviro.openstack.nfv;

import com.obviro.nfv.vim.interfaces.IVimCapacityManager;
import com.obviro.rest.nfv.api.descriptor.VDU;
import com.obviro.rest.nfv.api.nfvi.Builders;
import com.obviro.rest.nfv.api.nfvi.HypervisorStats;
import com.obviro.rest.nfv.api.nfvi.VimCapacity;
import com.obviro.rest.nfv.api.nfvi.builders.HypervisorStatsBuilder;
import com.obviro.rest.nfv.api.record.VIM;
import com.google.common.collect.Lists;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.openstack4j.api.OSClient;
import org.openstack4j.model.compute.QuotaSet;
import org.openstack4j.model.compute.SimpleTenantUsage;
import org.openstack4j.model.compute.ext.Hypervisor;
import org.openstack4j.model.identity.v2.Tenant;

public class VimCapacityManager implements IVimCapacityManager
{
    String jobId = null;

    public void setJobId(String jobId)
    {
        this.jobId = jobId;
    }

    public VimCapacity getCapacity(VIM vim) throws Exception
    {
        // Without a client the method returns null instead of throwing.
        OSClient os = VimUtil.getOsClient(vim);
        if (os == null)
        {
            return null;
        }

        List<HypervisorStats> stats = Lists.newArrayList();
        // The time is taken once before listing, so every hypervisor entry and the overall
        // capacity carry the same lastSynced value.
        Date syncTime = Calendar.getInstance().getTime();
        List<? extends Hypervisor> hypervisorList = os.compute().hypervisors().list();
        for (Hypervisor hypervisor : hypervisorList)
        {
            // The conversion leaves cloudId null, so it is set here through a rebuild.
            HypervisorStats nfvHypervisor = Functions.osHypervisorToNfv.apply(hypervisor)
                .toBuilder()
                .cloudId(vim.getName())
                .lastSynced(syncTime)
                .build();
            stats.add(nfvHypervisor);
        }

        VimCapacity capacity = Builders.vimCapacity()
            .cloudId(vim.getName())
            .hypervisors(stats)
            .lastSynced(syncTime)
            .build();
        return capacity;
    }

    /**
     * Check if this host has the capability of running the requested VDU.
     */
    public boolean hasCapability(VIM vim, String hostId, VDU vdu)
    {
        return true;
    }

    public VimCapacity getTenantCapacity(VIM vim, String namespace) throws Exception
    {
        // The client is scoped to the namespace, which is also the project name searched for
        // below.
        OSClient os = VimUtil.getOsClient(vim, namespace);

        // Clients that are not v2, and a null client, skip the loop and return null.
        if (os instanceof OSClient.OSClientV2)
        {
            OSClient.OSClientV2 os2 = (OSClient.OSClientV2) os;

            List<? extends Tenant> tenantList = os != null ? os2.identity().tenants().list() : Lists.<Tenant>newArrayList();
            for (Tenant tenant : tenantList)
            {
                String tenantId = tenant.getId();
                String project = tenant.getName();
                // Tenants are matched by name to the namespace. A tenant whose name is null would
                // throw here.
                if (!project.equals(namespace))
                {
                    continue;
                }

                //  get quota
                QuotaSet quota = os.compute().quotaSets().get(tenant.getId());
                int instancesAllowed = quota.getInstances();
                int cpuAllowed = quota.getCores();
                // Units follow the quota: RAM in MB, disk in GB.
                int ramAllowed = quota.getRam();        // MB
                int diskAllowed = quota.getGigabytes(); // GB

                // get tenant usage, sum the usage of all instances
                SimpleTenantUsage usage = os.compute().quotaSets().getTenantUsage(tenantId);
                List<? extends SimpleTenantUsage.ServerUsage> servers = usage.getServerUsages();
                int ram = 0;        // MB
                int disk = 0;       // local disk
                int cpu = 0;
                int instances = 0;
                // A tenant with no usage list counts as zero instances and zero resources.
                if (servers != null)
                {
                    instances = servers.size();
                    for (SimpleTenantUsage.ServerUsage su : servers)
                    {
                        ram += su.getMemoryMb();
                        disk += su.getLocalDiskSize();
                        cpu += su.getVcpus();
                    }
                }

                // Free equals allowed minus used. For example, a 20-core quota with three 4-vCPU
                // servers gives 12 used and 8 free. The result goes negative if usage exceeds the
                // quota.
                VimCapacity tenantCapacity = Builders.vimCapacity()
                    .cpuTotal(cpuAllowed)
                    .cpuUsed(cpu)
                    .cpuFree(cpuAllowed - cpu)
                    .diskTotal(diskAllowed)
                    .diskUsed(disk)
                    .diskFree(diskAllowed - disk)
                    .memoryTotal(ramAllowed)
                    .memoryUsed(ram)
                    .memoryFree(ramAllowed - ram)
                    .instancesAllowed(instancesAllowed)
                    .instancesUsed(instances)
                    .build();

                // Returns on the first tenant whose name matches.
                return tenantCapacity;
            }
        }

        // Reached when no tenant matches or the client is not v2.
        return null;
    }
}
