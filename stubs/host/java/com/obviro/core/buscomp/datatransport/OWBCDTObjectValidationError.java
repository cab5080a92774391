// Stand-in for the host platform: the validation errors of an inventory object, as catalog messages.
package com.obviro.core.buscomp.datatransport;

import com.obviro.core.buscomp.interfaces.IOWBCDTObjectValidationError;
import com.obviro.core.message.OWMSGQuery;

import java.util.ArrayList;
import java.util.List;

public class OWBCDTObjectValidationError implements IOWBCDTObjectValidationError {
    private final List<String> errors = new ArrayList<>();

    public void addValidationError(String category, int messageId, int severity, Object[] params) {
        errors.add(OWMSGQuery.fetchMessageWithSubstitution(category, messageId, params));
    }
}
