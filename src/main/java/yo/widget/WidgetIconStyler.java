/*
 * Styles a weather icon in a widget's RemoteViews: from a style name it picks a color filter, an
 * alpha and possibly a substitute drawable id, then sets the image. The branches only reassign the
 * local icon argument, so the final setImageViewResource call must come after them to show the
 * remapped drawable.
 */
package yo.widget;

import android.graphics.Color;
import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.util.WidgetColorHelper;

public class WidgetIconStyler {

    /**
     * Ignores iconStyle and returns the same drawable for every style, null included.
     */
    public static int getDefaultIcon(String iconStyle) {
        return R.drawable.weather_icons_color_large_00;
    }

    public static void applyIconStyle(RemoteViews views, int iconViewId, String iconStyle, int icon) {
        // Calling equals on the literal means a null iconStyle falls through to the default branch
        // instead of throwing.
        if ("shape".equals(iconStyle)) {
            WidgetColorHelper.setColorFilter(views, iconViewId, Color.WHITE);
            if (icon == R.drawable.weather_icons_color_large_15) {
                icon = R.drawable.weather_icons_large_15;
            }
            // 0xCC is 204 of 255, so the shape icon draws about 80 percent opaque.
            WidgetColorHelper.setImageAlpha(views, iconViewId, 0xCC);
        } else if ("colorBright".equals(iconStyle)) {
            WidgetColorHelper.setColorFilter(views, iconViewId, 0xFFFFFF);
            // Shift this block of drawable ids onto the matching bright variants
            if (icon >= R.drawable.weather_icons_color_large_15 && icon <= R.drawable.weather_icons_color_large_20) {
                // This keeps the offset within the block, so weather_icons_color_large_20 maps to
                // weather_icons_color_bright_large_20.
                icon = icon - R.drawable.weather_icons_color_large_15 + R.drawable.weather_icons_color_bright_large_15;
            }
            // Every id in this inclusive range collapses onto one bright drawable instead of
            // keeping its offset.
            if (icon >= R.drawable.weather_icons_color_large_23 && icon <= R.drawable.weather_icons_color_large_26) {
                icon = R.drawable.weather_icons_color_bright_large_20;
            }
            if (icon == R.drawable.weather_icons_color_large_21) {
                icon = R.drawable.weather_icons_color_bright_large_21;
            }
            WidgetColorHelper.setImageAlpha(views, iconViewId, 0xFF);
        } else {
            WidgetColorHelper.setColorFilter(views, iconViewId, 0xFFFFFF);
            WidgetColorHelper.setImageAlpha(views, iconViewId, 0xFF);
        }
        views.setImageViewResource(iconViewId, icon);
    }
}
