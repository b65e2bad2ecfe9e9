/*
 * Checks how WidgetIconStyler applies a style name to a widget's weather icon. The first test
 * places a widget through Start and reads back the icon's drawable, tint and alpha. The second
 * applies the styler to real RemoteViews and reads which drawable resource each source icon turns
 * into.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.PorterDuffColorFilter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.app.R;
import yo.app.Start;

@RunWith(RobolectricTestRunner.class)
public class WidgetIconStylerTest {

    private static void assertIcon(ImageView icon, int drawable, int tint, int alpha) {
        // Robolectric's shadow reports the resource id the drawable was inflated from, which tells
        // the variants apart.
        assertEquals(drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(tint, ((PorterDuffColorFilter) icon.getColorFilter()).getColor());
        assertEquals(alpha, icon.getImageAlpha());
    }

    @Test
    public void placedWidgetShowsTheIconInItsStyle() {
        // "shape" tints opaque white at alpha 0xCC; "colorBright" and no style use a fully
        // transparent white tint at full alpha. Icon 00 stays the same in all three.
        assertIcon(Start.placeWidget("shape"), R.drawable.weather_icons_color_large_00, 0xFFFFFFFF, 0xCC);
        assertIcon(Start.placeWidget("colorBright"), R.drawable.weather_icons_color_large_00, 0x00FFFFFF, 0xFF);
        assertIcon(Start.placeWidget(null), R.drawable.weather_icons_color_large_00, 0x00FFFFFF, 0xFF);
    }

    /**
     * Inflates R.layout.widget into a throwaway FrameLayout parent so that the RemoteViews
     * actions, the styler's included, run on a real ImageView.
     */
    private static int styled(String style, int icon) {
        Context context = RuntimeEnvironment.getApplication();
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
        WidgetIconStyler.applyIconStyle(views, R.id.icon, style, icon);
        ImageView view = views.apply(context, new FrameLayout(context)).findViewById(R.id.icon);
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void stylesMapEachBlockOfIconsOntoTheirVariants() {
        // "shape" swaps icon 15 for the plain weather_icons_large_15 but keeps icon 16 in colour.
        assertEquals(R.drawable.weather_icons_large_15, styled("shape", R.drawable.weather_icons_color_large_15));
        assertEquals(R.drawable.weather_icons_color_large_16, styled("shape", R.drawable.weather_icons_color_large_16));
        // "colorBright" maps 15, 20 and 21 to bright icons of the same number.
        assertEquals(R.drawable.weather_icons_color_bright_large_15, styled("colorBright", R.drawable.weather_icons_color_large_15));
        assertEquals(R.drawable.weather_icons_color_bright_large_20, styled("colorBright", R.drawable.weather_icons_color_large_20));
        assertEquals(R.drawable.weather_icons_color_bright_large_21, styled("colorBright", R.drawable.weather_icons_color_large_21));
        // Icons 23 and 26 have no bright icon of their own here and both become bright 20.
        assertEquals(R.drawable.weather_icons_color_bright_large_20, styled("colorBright", R.drawable.weather_icons_color_large_23));
        assertEquals(R.drawable.weather_icons_color_bright_large_20, styled("colorBright", R.drawable.weather_icons_color_large_26));
        // Icon 00 gets no bright variant, and without a style an icon passes through unchanged.
        assertEquals(R.drawable.weather_icons_color_large_00, styled("colorBright", R.drawable.weather_icons_color_large_00));
        assertEquals(R.drawable.weather_icons_color_large_15, styled(null, R.drawable.weather_icons_color_large_15));
    }
}
