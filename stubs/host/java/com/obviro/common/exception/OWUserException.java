// Stand-in for the host platform: a user-facing error, a catalog message (category, id, parameters) or plain text.
package com.obviro.common.exception;

import com.obviro.core.message.OWMSGQuery;

public class OWUserException extends Exception {
    private static final long serialVersionUID = 1L;

    public OWUserException(int messageId, String category, String[] params) {
        super(OWMSGQuery.fetchMessageWithSubstitution(category, messageId, params));
    }

    public OWUserException(String message) {
        super(message);
    }
}
