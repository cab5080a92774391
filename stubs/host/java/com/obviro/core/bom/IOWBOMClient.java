// Stand-in for the host platform: the business object model client that queries run in.
package com.obviro.core.bom;

public interface IOWBOMClient {
}
