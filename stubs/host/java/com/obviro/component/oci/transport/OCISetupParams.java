// Stand-in for the host platform: the parameters of a component setup rule - the definition it fills, and its outcome.
package com.obviro.component.oci.transport;

public class OCISetupParams {
    private final Object definitionEvent;
    private boolean success;

    public OCISetupParams(Object definitionEvent) {
        this.definitionEvent = definitionEvent;
    }

    public Object getDefinitionEvent() {
        return definitionEvent;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }
}
