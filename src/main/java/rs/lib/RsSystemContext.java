package rs.lib;

import android.content.Context;

/**
 * Holds the application Context for code that has no Context of its own. The Application sets it.
 */
public final class RsSystemContext {
    private static final RsSystemContext instance = new RsSystemContext();

    private Context context;

    public static RsSystemContext geti() {
        return instance;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
