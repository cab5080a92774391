// Stand-in for the host platform: VIM software image, written from the plug-in's calls.
package com.obviro.rest.nfv.api.image;

import com.obviro.rest.nfv.api.image.builders.VimImageBuilder;

public class VimImage {
    private String name;
    private String description;
    private String version;
    private String imageId;
    private String imageUrl;
    private String checksum;
    private String containerFormat;
    private String diskFormat;
    private String discoveryProfileOid;
    private String vimId;
    private String vimUrl;
    private Long minDisk;
    private Long minRam;
    private Long size;
    private Integer bootWaitTime;
    private VimImageStatus status;

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getVersion() {
        return version;
    }

    public String getImageId() {
        return imageId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getContainerFormat() {
        return containerFormat;
    }

    public String getDiskFormat() {
        return diskFormat;
    }

    public String getDiscoveryProfileOid() {
        return discoveryProfileOid;
    }

    public Long getMinDisk() {
        return minDisk;
    }

    public Long getMinRam() {
        return minRam;
    }

    public Long getSize() {
        return size;
    }

    public Integer getBootWaitTime() {
        return bootWaitTime;
    }

    public VimImageStatus getStatus() {
        return status;
    }

    public VimImageBuilder toBuilder() {
        return new VimImageBuilder(this);
    }
}
