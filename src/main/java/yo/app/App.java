/*
 * Stores the application as the shared context when the process starts, so code that has no
 * context of its own can reach it.
 */
package yo.app;

import android.app.Application;

import rs.lib.RsSystemContext;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This must run before anything reads the shared context; LandscapeStorage gets its
        // content resolver from it.
        RsSystemContext.geti().setContext(this);
    }
}
