// Stand-in for the host platform: VIM image status, written from the plug-in's calls.
package com.obviro.rest.nfv.api.image;

public enum VimImageStatus {
    NEW, SAVING, ACTIVE, FAILED
}
