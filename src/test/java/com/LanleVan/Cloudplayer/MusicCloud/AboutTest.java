/*
 * Robolectric tests of the About screen: a temporary music folder is installed, the screen is
 * opened, and its version text, app grid and overflow menu are checked through the intents they
 * start or, when nothing can handle them, through the toasts they show.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.text;
import static com.LanleVan.Cloudplayer.MusicCloud.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.PopupMenu;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    About about;

    @Before
    public void setUp() throws Exception {
        // Installed before opening the screen so every test starts against a new, empty music
        // folder.
        TestHost.install(tmp.newFolder("Music"));
        about = open(About.class);
    }

    @Test
    public void showsTheVersionAndTheAppsOpenTheirStorePages() {
        assertEquals("Version 1.0", text(about, R.id.appvertxt));
        GridView grid = about.findViewById(R.id.grid);
        assertEquals(7, grid.getAdapter().getCount());
        // Builds the second app's cell straight from the adapter and clicks it; the next started
        // activity is what that tap launched.
        grid.getAdapter().getView(1, null, grid).performClick();
        Intent store = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link carries the second app's package name as its id.
        assertEquals("market://details?id=com.photobaby.hdcamerazoomfx", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
    }

    @Test
    public void translateFeedbackAndReportOpenAMailToTheSupportAddress() {
        int[] items = {R.id.translate, R.id.sendfeedback, R.id.report};
        String[] subjects = {"Translate Music Cloud", "Feedback Music Cloud", "Report Music Cloud"};
        // Each round opens the overflow menu again and clicks one item through the listener of the
        // latest popup.
        for (int i = 0; i < items.length; i++) {
            about.findViewById(R.id.dots).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(items[i]));
            // getNextStartedActivity removes the intent it returns, so each round sees only its
            // own mail intent.
            Intent mail = shadowOf(about).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@apps.example", mail.getDataString());
            assertEquals(subjects[i], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
    }

    @Test
    public void withoutTheStoreOrAMailAppAnErrorToastShows() {
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, and the screen answers with the toasts checked below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        GridView grid = about.findViewById(R.id.grid);
        // Cell 0's store link cannot start and gives the plain error toast; the report item gives
        // its own text.
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        about.findViewById(R.id.dots).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.report));
        assertEquals("Error sending message", ShadowToast.getTextOfLatestToast());
    }
}
