// Stand-in for the host platform: the outcome of a validation.
package com.obviro.core.buscomp.interfaces;

public interface IOWBCDTValidationError {
}
