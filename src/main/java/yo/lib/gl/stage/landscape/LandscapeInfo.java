package yo.lib.gl.stage.landscape;

public class LandscapeInfo {
    private final String id;
    private final LandscapeManifest manifest = new LandscapeManifest();
    private String localPath;

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    /** The landscape's saved file, or null before the first save to file storage. */
    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }
}
