/*
 * A process-wide singleton that owns one HostModel, and through it one landscape storage, for
 * every caller.
 */
package yo.host;

import yo.host.model.HostModel;

public final class Host {
    private static final Host instance = new Host();

    private final HostModel model = new HostModel();

    public static Host geti() {
        return instance;
    }

    public HostModel getModel() {
        return model;
    }
}
