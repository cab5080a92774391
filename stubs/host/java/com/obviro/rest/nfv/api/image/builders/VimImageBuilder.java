// Stand-in for the host platform: builder of VimImage (edits the record in place), written from the plug-in's calls.
package com.obviro.rest.nfv.api.image.builders;

import com.obviro.rest.nfv.api.builders.RecordBuilder;
import com.obviro.rest.nfv.api.image.VimImage;
import com.obviro.rest.nfv.api.image.VimImageStatus;

public class VimImageBuilder extends RecordBuilder<VimImage, VimImageBuilder> {
    public VimImageBuilder() {
        this(new VimImage());
    }

    public VimImageBuilder(VimImage record) {
        super(record);
    }

    public VimImageBuilder name(String name) {
        return set("name", name);
    }

    public VimImageBuilder description(String description) {
        return set("description", description);
    }

    public VimImageBuilder version(String version) {
        return set("version", version);
    }

    public VimImageBuilder imageId(String imageId) {
        return set("imageId", imageId);
    }

    public VimImageBuilder imageUrl(String imageUrl) {
        return set("imageUrl", imageUrl);
    }

    public VimImageBuilder checksum(String checksum) {
        return set("checksum", checksum);
    }

    public VimImageBuilder containerFormat(String containerFormat) {
        return set("containerFormat", containerFormat);
    }

    public VimImageBuilder diskFormat(String diskFormat) {
        return set("diskFormat", diskFormat);
    }

    public VimImageBuilder vimId(String vimId) {
        return set("vimId", vimId);
    }

    public VimImageBuilder vimUrl(String vimUrl) {
        return set("vimUrl", vimUrl);
    }

    public VimImageBuilder discoveryProfile(String discoveryProfile) {
        return set("discoveryProfileOid", discoveryProfile);
    }

    public VimImageBuilder minDisk(Long minDisk) {
        return set("minDisk", minDisk);
    }

    public VimImageBuilder minRam(Long minRam) {
        return set("minRam", minRam);
    }

    public VimImageBuilder size(Long size) {
        return set("size", size);
    }

    public VimImageBuilder bootWaitTime(Integer bootWaitTime) {
        return set("bootWaitTime", bootWaitTime);
    }

    public VimImageBuilder status(VimImageStatus status) {
        return set("status", status);
    }
}
