/*
 * Tests the Themes screen, with its Skins and Backgrounds tabs and its custom-wallpaper pick. A
 * choice is judged by opening other screens afterwards and reading which drawable resource their
 * back_img was made from, or for a custom wallpaper by the size of the saved and shown bitmap.
 * setUp installs TestHost on an empty music folder, since no songs are needed.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TestHost.install(tmp.newFolder("Music"));
    }

    static int backgroundOf(Activity a) {
        // Reads the resource id Robolectric recorded for the drawable, so tests compare resources,
        // not pixels.
        return shadowOf(((ImageView) a.findViewById(R.id.back_img)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void skinsAndBackgroundsTabsSetTheThemeOfEveryScreen() {
        Themes themes = open(Themes.class);
        TabLayout tabs = themes.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Skins", tabs.getTabAt(0).getText().toString());
        assertEquals("Backgrounds", tabs.getTabAt(1).getText().toString());
        // Before any choice the screen shows z_bk_1.
        assertEquals(R.drawable.z_bk_1, backgroundOf(themes));

        GridView skins = themes.skinGrid;
        assertEquals(4, skins.getAdapter().getCount());
        // getView builds the third of the four skin cells and clicks it; the screen then finishes,
        // and Settings and About opened later show z_bk_3.
        skins.getAdapter().getView(2, null, skins).performClick();
        assertTrue(themes.isFinishing());
        assertEquals(R.drawable.z_bk_3, backgroundOf(open(Settings.class)));
        assertEquals(R.drawable.z_bk_3, backgroundOf(open(About.class)));

        themes = open(Themes.class);
        tabs = themes.findViewById(R.id.tabs);
        // Selecting the second tab moves the pager to page 1, where the background grid is.
        tabs.getTabAt(1).select();
        assertEquals(1, ((ViewPager) themes.findViewById(R.id.viewpager)).getCurrentItem());
        GridView backgrounds = themes.backgroundGrid;
        assertEquals(3, backgrounds.getAdapter().getCount());
        // The second of three backgrounds gives z_bk_102, seen on screens opened afterwards.
        backgrounds.getAdapter().getView(1, null, backgrounds).performClick();
        assertEquals(R.drawable.z_bk_102, backgroundOf(open(IgnoreFolders.class)));
        assertEquals(R.drawable.z_bk_102, backgroundOf(open(Settings_headset.class)));
    }

    @Test
    public void customWallpaperIsScaledTo1920PixelsAtMostAndShown() throws Exception {
        Themes themes = open(Themes.class);
        // Called directly with a null view in place of a click on the custom-wallpaper item.
        themes.customWallClicked(null);
        Intent pick = shadowOf(themes).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());

        File image = tmp.newFile("big.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 4000x1000 image is wider than 1920, so it must be scaled before saving.
            Bitmap.createBitmap(4000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(themes).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        assertTrue(themes.isFinishing());

        Bitmap wall = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), ".poweraudio/customwall.png").getPath());
        // Expected 1000x250: both sides a quarter of the original, so the 4:1 ratio is kept and
        // the width fits under 1920.
        assertEquals(1000, wall.getWidth());
        assertEquals(250, wall.getHeight());
        Settings settings = open(Settings.class);
        // Settings shows the saved file, read from its width of 1000.
        assertEquals(1000, ((BitmapDrawable) ((ImageView) settings.findViewById(R.id.back_img)).getDrawable()).getBitmap().getWidth());
    }
}
