/*
 * The landscape's metadata, which holds the default view's settings. It is serialised as one JSON
 * object under the key "defaultView" and written straight into the caller's stream, which saveJson
 * neither flushes nor closes.
 */
package yo.lib.gl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class LandscapeManifest {
    private final LandscapeViewManifest defaultView = new LandscapeViewManifest();

    public LandscapeViewManifest getDefaultView() {
        return defaultView;
    }

    /** Writes the manifest as JSON, leaving the stream open for the entries after it. */
    public void saveJson(OutputStream out) throws IOException {
        try {
            JSONObject json = new JSONObject().put("defaultView", defaultView.toJson());
            // The JSON is written as UTF-8 bytes with nothing before or after it.
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // JSONException is wrapped so that callers handle a single IOException type for both
            // serialising and writing.
            throw new IOException(e);
        }
    }
}
