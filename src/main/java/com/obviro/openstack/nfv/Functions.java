/*
 * Converts openstack4j compute and image models into the NFV REST API's HypervisorStats and
 * VimImage objects, and maps OpenStack image states onto VimImageStatus. Each converter is a
 * stateless IFunction held in an interface field, so callers use them directly, as in
 * Functions.osHypervisorToNfv.apply(h). osImageToNfv delegates its status field to osStatusToNfv.
 * That field is read only when apply runs, so declaring it further down does no harm.
 */
package com.obviro.openstack.nfv;

import com.obviro.common.function.IFunction;
import com.obviro.rest.nfv.api.image.VimImage;
import com.obviro.rest.nfv.api.image.VimImageStatus;
import com.obviro.rest.nfv.api.image.builders.ImageBuilders;
import com.obviro.rest.nfv.api.image.builders.VimImageBuilder;
import com.obviro.rest.nfv.api.nfvi.Builders;
import com.obviro.rest.nfv.api.nfvi.HypervisorStats;
import com.obviro.rest.nfv.api.nfvi.builders.HypervisorStatsBuilder;

import org.apache.log4j.Logger;
import org.openstack4j.model.compute.ext.Hypervisor;
import org.openstack4j.model.image.Image;

public interface Functions
{
// STATIC CONSTANTS =============================================================
    Logger log4j = Logger.getLogger(Functions.class);

// PUBLIC METHODS ===============================================================
    IFunction<Hypervisor,HypervisorStats> osHypervisorToNfv = new IFunction<Hypervisor,HypervisorStats>()
    {
        public HypervisorStats apply(Hypervisor hypervisor)
        {
            // Description and cloudId are left null here; VimCapacityManager fills cloudId
            // afterwards through toBuilder. Only cpuFree is computed, for example 16 vCPUs with 10
            // used gives 6. Free memory and free disk are copied from the hypervisor's own
            // reported figures.
            return Builders.hypervisor()
                .name(hypervisor.getHypervisorHostname())
                .description(null)
                .cloudId(null)
                .hypervisorType(hypervisor.getType())
                .hostId(hypervisor.getId())
                .hostIp(hypervisor.getHostIP())
                .cpuTotal(hypervisor.getVirtualCPU())
                .cpuUsed(hypervisor.getVirtualUsedCPU())
                .cpuFree(hypervisor.getVirtualCPU()-hypervisor.getVirtualUsedCPU())
                .memoryTotal(hypervisor.getLocalMemory())
                .memoryUsed(hypervisor.getLocalMemoryUsed())
                .memoryFree(hypervisor.getFreeRam())
                .diskTotal(hypervisor.getLocalDisk())
                .diskUsed(hypervisor.getLocalDiskUsed())
                .diskFree(hypervisor.getLeastDiskAvailable())
                .build();
        }
    };

    IFunction<Image,VimImage> osImageToNfv = new IFunction<Image,VimImage>()
    {
        public VimImage apply(Image image)
        {
            // The container and disk formats are enums turned into their constant names with
            // name(), so a null format throws NullPointerException. The image's copy-from location
            // becomes imageUrl, and its OpenStack status is translated through osStatusToNfv.
            return ImageBuilders.vimImage()
                .name(image.getName())
                .imageId(image.getId())
                .imageUrl(image.getCopyFrom())
                .checksum(image.getChecksum())
                .containerFormat(image.getContainerFormat().name())
                .diskFormat(image.getDiskFormat().name())
                .minDisk(image.getMinDisk())
                .minRam(image.getMinRam())
                .size(image.getSize())
                .status(osStatusToNfv.apply(image.getStatus()))
                .build();
        }
    };

    IFunction<VimImage,VimImage> copyVimImage = new IFunction<VimImage,VimImage>()
    {
        public VimImage apply(VimImage image)
        {
            // Copies only the descriptive and sizing fields. The result has no imageId, imageUrl
            // or status, and it keeps the discovery profile id and boot wait time, which
            // osImageToNfv never sets.
            return ImageBuilders.vimImage()
                .name(image.getName())
                .description(image.getDescription())
                .version(image.getVersion())
                .checksum(image.getChecksum())
                .containerFormat(image.getContainerFormat())
                .diskFormat(image.getDiskFormat())
                .minDisk(image.getMinDisk())
                .minRam(image.getMinRam())
                .size(image.getSize())
                .discoveryProfile(image.getDiscoveryProfileOid())
                .bootWaitTime(image.getBootWaitTime())
                .build();
        }
    };

    /**
     * Functions for converting Image Status.
     */
    IFunction<Image.Status,VimImageStatus> osStatusToNfv = new IFunction<Image.Status, VimImageStatus>()
    {
        public VimImageStatus apply(Image.Status status)
        {
            // A null status makes the switch throw NullPointerException.
            switch (status)
            {
                case ACTIVE:
                    return VimImageStatus.ACTIVE;
                case SAVING:
                    return VimImageStatus.SAVING;
                case QUEUED:
                    // A queued image has no data yet, so it counts as NEW.
                    return VimImageStatus.NEW;
                case UNRECOGNIZED:
                    return VimImageStatus.FAILED;
                case KILLED:
                case PENDING_DELETE:
                case DELETED:
                    return VimImageStatus.FAILED;
                // Any state not listed above is reported as ACTIVE.
                default:
                    return VimImageStatus.ACTIVE;
            }
        }
    };
}
