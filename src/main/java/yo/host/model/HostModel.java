/*
 * Holds the landscape storage, which is created once along with the model.
 */
package yo.host.model;

public final class HostModel {
    private final LandscapeStorage landscapeStorage = new LandscapeStorage();

    public LandscapeStorage getLandscapeStorage() {
        return landscapeStorage;
    }
}
