// Stand-in of the host platform: the request's context, its user the one the data file names.
package kd.bos.context;

import host.HostStore;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public String getUserId() {
        return HostStore.get().getUserId();
    }
}
