// Stand-in for the host platform: factory of image builders, written from the plug-in's calls.
package com.obviro.rest.nfv.api.image.builders;

public final class ImageBuilders {
    private ImageBuilders() {
    }

    public static VimImageBuilder vimImage() {
        return new VimImageBuilder();
    }
}
