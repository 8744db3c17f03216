/*
 * Runs the whole app once under Robolectric and prints what a user would first see. TestHost is
 * started on the music folder before the activity is built, so the launcher activity finds a
 * library and a service to bind. The test then delivers TestHost's pending calls with short sleeps
 * between them, so service work reaches the screen. Finally it reads the header text, every row of
 * the current tab's list and any dialog that is showing. It asserts nothing; its result is the
 * printed text.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android would, under Robolectric: the host (TestHost) scans the music folder
 * -Dmusic.dir (default stubs/sample-music) into the media store, grants the storage permissions and
 * hands startService/bindService on to MainService; MainActivity is started by the manifest's
 * launcher intent. Prints the header and the rows of the start tab. Run it with
 * mvn -B test -Dtest=AppStart [-Dmusic.dir=FOLDER] [-Dstore.page=URL]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The folder comes from -Dmusic.dir. Without it, stubs/sample-music is used under
        // -Dbasedir, or under the working directory when basedir is unset.
        File music = new File(System.getProperty("music.dir", new File(System.getProperty("basedir", "."), "stubs/sample-music").getPath()));
        TestHost.start(music.getAbsoluteFile());
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its views exist before
        // any service calls are handed on.
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // About two seconds of delivering and sleeping gives work started at launch time to post
        // back to the screen. The extra deliver after the loop hands on anything posted during the
        // last sleep.
        for (int i = 0; i < 20; i++) {
            TestHost.deliver();
            Thread.sleep(100);
        }
        TestHost.deliver();
        StringBuilder out = new StringBuilder("\n== Music Cloud, started from " + music.getAbsolutePath() + " ==\n");
        out.append(((TextView) a.findViewById(R.id.headertxt)).getText()).append('\n');
        // The current tab's view must be an AbsListView or this cast fails. getView with a null
        // convertView builds each row fresh for printing.
        AbsListView list = (AbsListView) a.getTabView(a.viewPager.getCurrentItem());
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            out.append("  ").append(texts(list.getAdapter().getView(i, null, list))).append('\n');
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        System.out.println(out);
    }

    /** The texts a row shows, joined with " | ". */
    private static String texts(View v) {
        // Only a visible TextView, subclasses such as buttons included, contributes text. An
        // invisible or gone one yields an empty string, which the caller skips, so no empty
        // separators appear.
        if (v instanceof TextView) return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : "";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) s.append(s.length() > 0 ? " | " : "").append(t);
        }
        return s.toString();
    }
}
