// Stand-in for the host platform: a polling subscription.
package oware.polling;

public class PollingSubscription {
    private final String oid;

    public PollingSubscription(String oid) {
        this.oid = oid;
    }

    public String getOid() {
        return oid;
    }
}
