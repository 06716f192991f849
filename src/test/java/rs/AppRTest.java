/*
 * Checks the generated AppR id class against the packaged resource table, then loads a sample of
 * those resources: strings, the application label, the target SDK, a layout and two drawables.
 */
package rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppRTest {

    @Test
    public void everyIdNamesItsResourceInThePackagedTable() throws IllegalAccessException {
        Context context = RuntimeEnvironment.getApplication();
        Resources res = context.getResources();
        int count = 0;
        // Each public nested class is one resource type; a field's name must be its entry name and
        // the class's name its type name, so a renamed or retyped resource fails here.
        for (Class<?> type : AppR.class.getClasses()) {
            for (Field field : type.getFields()) {
                // The ids are static fields, so getInt ignores the null receiver.
                int id = field.getInt(null);
                assertEquals(field.getName(), res.getResourceEntryName(id));
                assertEquals(field.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                ++count;
            }
        }
        // Counts ids across all types; adding or removing one in AppR means changing 15.
        assertEquals(15, count);

        assertEquals("OK", context.getString(AppR.string.dlg_ok));
        assertEquals("Cancel", context.getString(AppR.string.dlg_cancel));
        assertTrue(context.getString(AppR.string.dlg_exit_title).startsWith("Exit"));
        assertEquals("Shortcut created", context.getString(AppR.string.shortcut_created));
        assertTrue(context.getString(AppR.string.tip_waiting).startsWith("Please wait"));
        assertEquals(context.getString(AppR.string.app_name), context.getApplicationInfo().loadLabel(context.getPackageManager()));
        assertTrue(context.getApplicationInfo().targetSdkVersion <= 34);

        LayoutInflater inflater = LayoutInflater.from(context);
        // A null parent only checks that the layout inflates.
        inflater.inflate(AppR.layout.splash, null);

        Bitmap icon = ((BitmapDrawable) context.getDrawable(AppR.drawable.icon)).getBitmap();
        Bitmap other = ((BitmapDrawable) context.getDrawable(AppR.drawable.icon_6677g)).getBitmap();
        int center = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        // The unsigned shift leaves just the alpha byte: an opaque 0xff000000 gives 255, where a
        // signed shift would give -1.
        assertEquals(0xff, center >>> 24);
        assertEquals(center, icon.getPixel(0, 0));
        // The icon's corner matches its centre, and the other icon's centre differs, so the two
        // drawables are distinct images.
        assertNotEquals(center, other.getPixel(other.getWidth() / 2, other.getHeight() / 2));
    }
}
