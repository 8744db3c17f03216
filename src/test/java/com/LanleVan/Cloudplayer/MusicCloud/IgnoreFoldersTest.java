/*
 * Exercises the ignored-folders list screen and the folder chooser that adds to it. Both read and
 * write the service's list of ignored folders. setUp installs an empty Music folder and starts
 * MainService, so tests see only the folders they add. The chooser test points the screen at a
 * temporary storage folder before it starts. It then moves into and out of subfolders through row
 * taps, the up control and back, checking the header path each time.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.row;
import static com.LanleVan.Cloudplayer.MusicCloud.FolderPlaylistUi.text;
import static com.LanleVan.Cloudplayer.MusicCloud.SettingsTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IgnoreFoldersTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestHost.install(tmp.newFolder("Music"));
        app.startService(new Intent(app, MainService.class));
        TestHost.deliver();
    }

    /**
     * Reads the first text line, the folder name, of the row built for that position.
     */
    static String title(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.txt1)).getText().toString();
    }

    /** The view without an id that calls a handler: the root's child at this index. */
    static void clickRootChild(android.app.Activity a, int index) {
        LinearLayout root = a.findViewById(R.id.root);
        // A negative index counts from the end. With 3 children, -1 gives index 2, the last child.
        root.getChildAt(index < 0 ? root.getChildCount() + index : index).performClick();
    }

    @Test
    public void ignoredFoldersAreListedOneIsRemovedAndAddOpensTheChooser() {
        String a = tmp.getRoot().getPath() + "/Podcasts", b = tmp.getRoot().getPath() + "/Ringtones";
        TestHost.service().addIgnoredFolder(a);
        TestHost.service().addIgnoredFolder(b);
        IgnoreFolders screen = open(IgnoreFolders.class);
        ListView list = screen.findViewById(R.id.list);
        // Both added paths show as rows, each with its name in txt1 and its full path in txt2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Podcasts", title(list, 0));
        assertEquals(a, ((TextView) row(list, 0).findViewById(R.id.txt2)).getText().toString());

        ((LinearLayout) row(list, 0)).getChildAt(1).performClick();
        // Clicking the row's second child removed the Podcasts entry from the service as well as
        // from the list.
        assertEquals(Arrays.asList(b), TestHost.service().getIgnoredFolders());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Ringtones", title(list, 0));

        // The root's last child opens the chooser.
        clickRootChild(screen, -1);
        assertEquals(ChooseIgnoreFolders.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void chooserBrowsesRefusesTheRootAndAddsTheFolderShown() throws Exception {
        File storage = tmp.newFolder("storage");
        new File(storage, "Podcasts").mkdirs();
        new File(storage, "music/Rock").mkdirs();
        new File(storage, "notes.txt").createNewFile();
        ActivityController<ChooseIgnoreFolders> c = Robolectric.buildActivity(ChooseIgnoreFolders.class,
                new Intent(app, ChooseIgnoreFolders.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).create();
        ChooseIgnoreFolders chooser = c.get();
        // The device's shared storage, which the screen browses from, is this folder here.
        chooser.rootDir = storage;
        // rootDir and currentPath are set after create() and before start(), so the first listing
        // is of this folder.
        chooser.currentPath = storage.getPath();
        c.start().resume().visible();
        TestHost.deliver();

        ListView list = chooser.findViewById(R.id.list);
        // Only the two folders are listed, and the plain file notes.txt is left out. music comes
        // before Podcasts, so the order ignores case.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("music", title(list, 0));
        assertEquals("Podcasts", title(list, 1));
        clickRootChild(chooser, -1);
        // Selecting while at the root folder is refused with a toast, and the screen stays open.
        assertEquals("Cannot select the root folder", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());

        row(list, 0).performClick();
        assertEquals(storage.getPath() + "/music", text(chooser, R.id.headertxt));
        assertEquals("Rock", title(list, 0));
        // The root's child at index 1 moves up one level, back to the storage folder and its two
        // entries.
        clickRootChild(chooser, 1);
        assertEquals(storage.getPath(), text(chooser, R.id.headertxt));
        assertEquals(2, list.getAdapter().getCount());

        row(list, 1).performClick();
        // Back inside a subfolder returns to its parent instead of closing the screen.
        chooser.onBackPressed();
        assertEquals(storage.getPath(), text(chooser, R.id.headertxt));
        assertFalse(chooser.isFinishing());

        row(list, 1).performClick();
        // Selecting from inside a subfolder finishes the chooser and stores that path as the only
        // ignored folder.
        clickRootChild(chooser, -1);
        assertTrue(chooser.isFinishing());
        assertEquals(Arrays.asList(storage.getPath() + "/Podcasts"), TestHost.service().getIgnoredFolders());
    }
}
