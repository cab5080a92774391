// Stand-in for the host platform: base of the host's plain beans.
package com.obviro.runtime;

public class OWBaseBean implements IOWBaseBean {
}
