// Stand-in for the host platform: connection point role, written from the plug-in's calls.
package com.obviro.rest.nfv.api.descriptor;

public enum ConnectionPointRole {
    PEER
}
