// Stand-in for the host platform: the validation errors of an inventory object.
package com.obviro.core.buscomp.interfaces;

public interface IOWBCDTObjectValidationError extends IOWBCDTValidationError {
}
