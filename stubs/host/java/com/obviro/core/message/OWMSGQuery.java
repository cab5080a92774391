// Stand-in for the host platform: the message catalog query; a message reads "<category>-<id>: <parameters>".
package com.obviro.core.message;

public final class OWMSGQuery {
    private OWMSGQuery() {
    }

    public static String fetchMessage(String category, long id) {
        return category + "-" + id;
    }

    public static String fetchMessageWithSubstitution(String category, long id, Object[] params) {
        StringBuilder text = new StringBuilder(fetchMessage(category, id));
        String separator = ": ";
        for (Object param : params == null ? new Object[0] : params) {
            text.append(separator).append(param);
            separator = "|";
        }
        return text.toString();
    }
}
