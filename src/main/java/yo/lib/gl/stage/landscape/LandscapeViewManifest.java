/*
 * View settings in which -1 means that the horizon level is unset. toJson leaves unset values out,
 * so a view with no level serialises as an empty object.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

public class LandscapeViewManifest {
    private static final int UNSET = -1;

    private int horizonLevel = UNSET;

    public boolean isHorizonLevelSet() {
        return horizonLevel != UNSET;
    }

    public void setHorizonLevel(int horizonLevel) {
        // Passing -1 clears the level again, because it equals UNSET.
        this.horizonLevel = horizonLevel;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        if (isHorizonLevelSet()) json.put("horizonLevel", horizonLevel);
        return json;
    }
}
