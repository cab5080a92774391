// Stand-in for the host platform: a provider the binder asks through its get overload that fits the arguments.
package com.obviro.common.binder;

public interface IProvider<T> {
    T get();
}
