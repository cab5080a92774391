// Stand-in for the host platform: the parameters of a rule called as a method - its request and in-parameters.
package com.obviro.component.oci.transport;

public class OCIMethodParams {
    private final Request request;

    public OCIMethodParams(Object inParams) {
        this.request = new Request(inParams);
    }

    public Request getRequest() {
        return request;
    }

    public static class Request {
        private final Object inParams;

        Request(Object inParams) {
            this.inParams = inParams;
        }

        public Object getInParams() {
            return inParams;
        }
    }
}
