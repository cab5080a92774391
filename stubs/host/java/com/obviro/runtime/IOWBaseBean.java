// Stand-in for the host platform: a plain bean the host stores and hands to components.
package com.obviro.runtime;

public interface IOWBaseBean {
}
