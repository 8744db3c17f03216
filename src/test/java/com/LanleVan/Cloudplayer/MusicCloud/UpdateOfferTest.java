/*
 * Runs the app's launch against a local StorePage server whose address is passed in the store.page
 * system property, then waits for the update dialog MainActivity may show. A page with a newer
 * version and a change list must bring a dialog that names the version and lists the changes, one
 * per line; a page with "1.0" or with no version must bring no dialog within the wait.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import storepage.StorePage;

@RunWith(RobolectricTestRunner.class)
public class UpdateOfferTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The property's value before the test, put back after it.
     */
    private final String storePage = System.getProperty("store.page");
    private StorePage page;

    @After
    public void stopPage() {
        // page is set by startAndWait, so every test must call it before this runs.
        page.stop();
        System.setProperty("store.page", storePage);
    }

    /** Starts the app against the store page stand-in and waits up to the given time for a dialog. */
    private Dialog startAndWait(StorePage storePage, long millis) throws Exception {
        page = storePage;
        // Set before the app starts, so the launch reads this page's address.
        System.setProperty("store.page", page.address());
        TestHost.install(tmp.newFolder());
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        TestHost.deliver();
        // The offer comes from the server, not from one idle, so the loop idles the main looper
        // every 50 ms of real time until a dialog is showing or the time is up; null means none
        // appeared.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                return dialog;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void newerVersionIsOfferedWithItsChanges() throws Exception {
        Dialog dialog = startAndWait(new StorePage(0, "2.5", Arrays.asList("Faster lists", "Fixed widgets")), 10000);
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("2.5"));
        // The changes appear in the page's order, joined by newlines.
        assertTrue(message, message.contains("Faster lists\nFixed widgets"));
        TextView title = (TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Update available", title.getText().toString());
    }

    @Test
    public void installedVersionOrNoVersionOffersNothing() throws Exception {
        assertNull(startAndWait(new StorePage(0, "1.0", Collections.singletonList("Same")), 2000));
        // The first page is stopped before the second starts; @After stops the second.
        page.stop();
        assertNull(startAndWait(new StorePage(0, null, Collections.singletonList("No version")), 2000));
    }
}
