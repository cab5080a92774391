// Stand-in for the host platform: a component's start, called with the kind of process being booted.
package com.obviro.core.config;

public interface IBootstrapListener {
    enum BootstrapType {
        AppServer, Client
    }

    void bootstrapPerformed(BootstrapType type);
}
