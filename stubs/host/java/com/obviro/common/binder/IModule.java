// Stand-in for the host platform: a module of bindings that the binder loads.
package com.obviro.common.binder;

import java.util.Map;

public interface IModule {
    void load(Map<Key, Object> bindings);
}
