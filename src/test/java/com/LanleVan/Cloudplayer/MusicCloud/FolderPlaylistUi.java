/*
 * Shared helpers for the activity tests, built on Robolectric's shadows of popup menus, dialogs,
 * toasts and started activities. Most actions reach a widget the way a tap would, then idle the
 * main looper so listeners and posted work finish before the caller asserts. Lookups always act on
 * the latest popup or dialog, so a helper must follow the action that opened it. The check methods
 * bundle whole scenarios shared by several screens and read their results from TestHost.service().
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** What the screen tests do on screen: menus, dialogs, rows, songs, the bottom bar. */
final class FolderPlaylistUi {

    private FolderPlaylistUi() {}

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the screen's 100 ms poll of the service run. */
    static void poll() throws InterruptedException {
        // Four real 100 ms sleeps, each followed by an idle, give the screen's poll several
        // chances to run and post its update.
        for (int i = 0; i < 4; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    /** Clicks the item of the latest popup menu, as a tap on it would. */
    static void pick(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the registered click listener directly, so the popup need not be laid out.
        // findItem returns null for an id the menu lacks.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }

    /** Opens the screen's menu (the dots button) and picks an item. */
    static void menu(Activity a, int itemId) {
        a.findViewById(R.id.dots).performClick();
        pick(itemId);
    }

    /** Hands on the service calls and lets the screen's 100 ms poll run. */
    static void settle() throws Exception {
        // Three rounds of delivering service calls and sleeping a little over one poll period. A
        // last deliver then hands on anything posted meanwhile.
        for (int i = 0; i < 3; i++) {
            TestHost.deliver();
            Thread.sleep(110);
        }
        TestHost.deliver();
    }

    /** The library's song with this title, or null. */
    static Song song(MainService service, String title) {
        // Returns the first match by exact, case-sensitive title.
        for (Song s : service.getSongs()) if (s.getTitle().equals(title)) return s;
        return null;
    }

    /** The row at position i of a list, as its adapter makes it. */
    static View row(AdapterView<?> list, int i) {
        // A null convertView makes the adapter build a fresh row, so clicks go to a new view bound
        // to that position.
        return list.getAdapter().getView(i, null, list);
    }

    /** Opens a row's song menu through its overflow button (the row's last child) and picks an item. */
    static void songMenu(AdapterView<?> list, int i, int itemId) {
        ViewGroup root = (ViewGroup) row(list, i);
        // The overflow button must be the row layout's last child.
        root.getChildAt(root.getChildCount() - 1).performClick();
        pick(itemId);
    }

    static AlertDialog dialog() {
        // Cast to the support AlertDialog, so the latest dialog must be one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static <T extends View> T find(View v, Class<T> type) {
        // Searches depth-first; the first match in child order wins, and null means none.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Types into the latest dialog's input and presses its positive button. */
    static void enter(String text) {
        // The first EditText in the dialog's view tree receives the text.
        find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Taps the n-th option of the latest chooser dialog. */
    static void choose(int n) {
        // Option n is the n-th child of the first RadioGroup in the dialog.
        find(dialog().getWindow().getDecorView(), RadioGroup.class).getChildAt(n).performClick();
        idle();
    }

    static List<View> rows(ListAdapter adapter) {
        List<View> rows = new ArrayList<View>();
        // Each row is built with no parent and no convertView.
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getView(i, null, null));
        return rows;
    }

    static List<String> songTitles(ListAdapter adapter) {
        List<String> titles = new ArrayList<String>();
        // Reads the title through the row's SongViewHolder tag, so rows must carry one.
        for (View row : rows(adapter)) titles.add(((SongViewHolder) row.getTag()).titleView.getText().toString());
        return titles;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Intent started(Activity a) {
        // Robolectric removes the intent it returns, so each call yields the next started activity
        // and never repeats the previous one.
        return shadowOf(a).getNextStartedActivity();
    }

    static String startedClass(Activity a) {
        return started(a).getComponent().getClassName();
    }

    /** The sleep timer, equalizer, settings and about items of the screen's menu. */
    static void checkMenuItems(Activity a) {
        MainService service = TestHost.service();
        menu(a, R.id.sleeptimer);
        enter("30");
        // 30 minutes are stored as 1,800,000 ms.
        assertEquals(30 * 60000L, service.getSleepDelay());
        assertEquals("Music will stop after 30 Minutes", ShadowToast.getTextOfLatestToast());
        // Asked again, yes cancels the running timer before a new one is asked for.
        menu(a, R.id.sleeptimer);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, service.getSleepDelay());
        // The prompt for a new timer that follows is dismissed with the negative button.
        press(DialogInterface.BUTTON_NEGATIVE);
        menu(a, R.id.equalizer);
        // Each menu item starts its own screen. started() consumes that intent, so the next check
        // sees only the next start.
        assertEquals(Equalizer.class.getName(), startedClass(a));
        menu(a, R.id.settings);
        assertEquals(Settings.class.getName(), startedClass(a));
        menu(a, R.id.about);
        assertEquals(About.class.getName(), startedClass(a));
    }

    /** The bottom bar shows the playing song, its buttons drive the service, and a tap opens the player. */
    static void checkBottomBar(Activity a, String title, String artist) throws InterruptedException {
        MainService service = TestHost.service();
        // Plays through the service directly, then hands on its calls and waits for the bar's poll
        // before reading it.
        service.playSong(song(service, title).getId());
        TestHost.deliver();
        poll();
        assertEquals(title, text(a, R.id.songname));
        assertEquals(artist, text(a, R.id.artistname));
        // The song's album art, not the placeholder.
        assertNotEquals(R.drawable.albumart2, shadowOf(((ImageView) a.findViewById(R.id.albumart)).getDrawable()).getCreatedFromResId());
        assertTrue(service.isPlaying());
        a.findViewById(R.id.playpause).performClick();
        // Play/pause changes the service's state at once, with no wait.
        assertTrue(!service.isPlaying());
        a.findViewById(R.id.bottom).performClick();
        assertEquals(PlayerActivity.class.getName(), startedClass(a));
    }
}
