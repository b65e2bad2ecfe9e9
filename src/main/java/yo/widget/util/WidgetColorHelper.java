package yo.widget.util;

import android.widget.RemoteViews;

/** Sets an ImageView's colour filter and alpha in RemoteViews. */
public final class WidgetColorHelper {

    public static void setColorFilter(RemoteViews views, int viewId, int color) {
        views.setInt(viewId, "setColorFilter", color);
    }

    public static void setImageAlpha(RemoteViews views, int viewId, int alpha) {
        views.setInt(viewId, "setImageAlpha", alpha);
    }
}
