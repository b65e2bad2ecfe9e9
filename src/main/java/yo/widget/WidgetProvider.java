/*
 * Reads the saved icon style once per update, and it is null if never set. For each widget id it
 * builds a fresh RemoteViews from the widget layout, lets WidgetIconStyler style the icon view for
 * that style with that style's default icon, and pushes the result.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import yo.app.R;

/** The home-screen widget: its weather icon in the style chosen under "iconStyle". */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] widgetIds) {
        // Every widget in this update shares the same style.
        String style = PreferenceManager.getDefaultSharedPreferences(context).getString("iconStyle", null);
        for (int widgetId : widgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            WidgetIconStyler.applyIconStyle(views, R.id.icon, style, WidgetIconStyler.getDefaultIcon(style));
            manager.updateAppWidget(widgetId, views);
        }
    }
}
