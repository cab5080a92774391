// Stand-in for the host platform: previews the script a service's definition names, its ${attribute} placeholders filled.
package com.obviro.redcell.service.adaptive.task;

import com.obviro.redcell.service.adaptive.api.IAdaptiveService57;
import com.obviro.redcell.service.adaptive.inventory.ServiceDefinitionMgr;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TaskRunner {
    private static final Pattern PLACEHOLDER = Pattern.compile("\\$\\{([^}]+)\\}");

    public String simplePreview(IAdaptiveService57 service) {
        String script = ServiceDefinitionMgr.getDefinitionProxy(service.getDefinitionOid()).getScript();
        if (script == null) {
            return null;
        }
        Matcher m = PLACEHOLDER.matcher(script);
        StringBuffer text = new StringBuffer();
        while (m.find()) {
            Object value = service.getAttribute(m.group(1)) == null ? null : service.getAttribute(m.group(1)).getValue();
            m.appendReplacement(text, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        return m.appendTail(text).toString();
    }
}
