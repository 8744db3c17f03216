/*
 * Activity for choosing the app's look from two pager tabs: a grid of four default skins and a
 * grid of three extra backgrounds. A choice is stored as an int code under "theme" in the
 * themesettings preferences, where 0 to 3 and 100 to 102 select built-in drawables and -1 selects
 * a gallery image copied and downscaled onto external storage. applyTheme reads that code on each
 * resume to set the background image and header. MainService is started and bound in onStart and
 * unbound in onStop.
 */
package com.LanleVan.Cloudplayer.MusicCloud;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Themes extends AppCompatActivity {
    SharedPreferences themePrefs, settings;
    SharedPreferences.Editor editor;
    int theme = 0;
    boolean keepScreenOn = false;

    Intent serviceIntent;
    MainService service;
    boolean serviceBound = false;

    android.support.v4.view.ViewPager viewPager;
    ThemePagerAdapter pagerAdapter;
    TabLayout tabLayout;
    LayoutInflater inflater;

    GridView skinGrid, backgroundGrid;
    ThemeAdapter themeAdapter, backgroundAdapter;
    ArrayList<ThemeItem> themeItems, backgroundItems;

    Typeface typeface;
    TextView headerText;

    /**
     * The three default arrays are parallel: index i of each belongs to theme code i.
     */
    int [] defaultBackgrounds = {R.drawable.z_bk_1, R.drawable.z_bk_2, R.drawable.z_bk_3, R.drawable.z_bk_4};
    int [] defaultPreviews = {R.drawable.z_preview_1, R.drawable.z_preview_2, R.drawable.z_preview_3, R.drawable.z_preview_4};
    int [] defaultHeaders = {R.drawable.z_h_1, R.drawable.z_h_2, R.drawable.z_h_3, R.drawable.z_h_4};

    /**
     * Parallel arrays for codes 100 to 102; the code minus 100 indexes them.
     */
    int [] extraBackgrounds = {R.drawable.z_bk_101, R.drawable.z_bk_102, R.drawable.z_bk_103};
    int [] extraPreviews = {R.drawable.z_preview_101, R.drawable.z_preview_102, R.drawable.z_preview_103};
    int [] extraHeaders = {R.drawable.z_h_101, R.drawable.z_h_102, R.drawable.z_h_103};

    LinearLayout root, header;
    ImageView backImage;

    /**
     * Page 0 shows the skin grid and page 1 the background grid; any other position falls back to
     * the skin grid.
     */
    public View getGridView(int position) {
        View view;

        if(position == 0) view = skinGrid;
        else if(position == 1) view = backgroundGrid;
        else view = skinGrid;

        return view;
    }

    /**
     * Pages reuse the two grids inflated in onCreate rather than building views; onCreate inflates
     * them before setting this adapter.
     */
    public class ThemePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view ==  object;
        }

        public View createPage(int position) {
            return getGridView(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The same grid object is added here and removed in destroyItem, so a page keeps its
            // adapter when the pager recreates it.
            View view = createPage(position);
            ((android.support.v4.view.ViewPager)container).addView(view, 0);
            return view;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? getResources().getString(R.string.skins) : position == 1 ? getResources().getString(R.string.backgrounds) : getResources().getString(R.string.skins);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((android.support.v4.view.ViewPager)container).removeView((View)object);
        }

    }

    public void backClicked(View view) {
        finish();
    }

    public void customWallClicked(View view) {
        try {
            // The -1 code is saved before the picker opens; if customwall.png does not exist yet,
            // applyTheme leaves the current images unchanged for this code.
            theme = -1;
            editor.putInt("theme", theme);
            editor.commit();

            pickWallpaper();
        }
        catch(Exception e) {

        }
    }

    public void pickWallpaper() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 888 is what onActivityResult checks to recognise this picker's result.
        startActivityForResult(intent, 888);
    }

    public void applyTheme() {
        try {
            // Re-reads the saved code rather than using the field, which themeClicked and
            // customWallClicked also change.
            theme = themePrefs.getInt("theme",0);

            if(theme >= 0 && theme < 4) {
                backImage.setImageResource(defaultBackgrounds[theme]);
                header.setBackgroundResource(defaultHeaders[theme]);
            }
            else if(theme >= 100 && theme < 103) {
                backImage.setImageResource(extraBackgrounds[theme - 100]);
                header.setBackgroundResource(extraHeaders[theme - 100]);
            }
            else if(theme == -1) {
                // Uses the downscaled copy that onActivityResult writes, paired with the first
                // default header.
                File f = new File(Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");

                if(f.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    backImage.setImageDrawable(new BitmapDrawable(bmp));

                    header.setBackgroundResource(defaultHeaders[0]);
                }
            }
            else {
                // Any other code, such as 50 or 103, falls back to the first default skin.
                backImage.setImageResource(defaultBackgrounds[0]);
                header.setBackgroundResource(defaultHeaders[0]);
            }
        }
        catch(Exception e) { }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            // Cancelled picks and results for other request codes are ignored and the activity
            // stays open.
            if (requestCode == 888 && resultCode == RESULT_OK)
            {
                if (data != null) {
                    Uri selectedImage = data.getData();
                    InputStream inputStream = getContentResolver().openInputStream(selectedImage);
                    // The picked image is first copied byte for byte to customwall_org.png,
                    // creating the .poweraudio folder if needed, so it can be decoded twice from a
                    // file.
                    String fn = "" + Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png";
                    new File(Environment.getExternalStorageDirectory(), ".poweraudio").mkdirs();
                    FileOutputStream fileOutputStream = new FileOutputStream(fn);
                    byte[] buffer = new byte[1024];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    fileOutputStream.close();
                    try {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        // Reads the size only; the pixels are decoded below, downscaled.
                        BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png", options);
                        int width = options.outWidth;
                        int height = options.outHeight;
                        // Halves both sides until each is at most 1920, doubling scale each time:
                        // a 4000x3000 image goes to 2000x1500, then 1000x750, giving inSampleSize
                        // 4.
                        int scale = 1;
                        while (width > 1920 || height > 1920) {
                            width /= 2;
                            height /= 2;
                            scale *= 2;
                        }
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = scale;
                        Bitmap scaledBitmap = BitmapFactory.decodeFile("" + Environment.getExternalStorageDirectory().toString() + "/.poweraudio/customwall_org.png", options);
                        File customWallFile = new File(""+Environment.getExternalStorageDirectory().toString()+"/.poweraudio/customwall.png");
                        OutputStream fOut = new FileOutputStream(customWallFile);
                        // Encodes the downscaled bitmap as JPEG at quality 100 into
                        // customwall.png, the file applyTheme loads for code -1.
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
                        fOut.flush();
                        fOut.close();
                    } catch (Exception e) {
                        // A failed decode or write only shows the exception message; finish below
                        // still runs.
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
                }

                // Closes the screen after any OK result for this request, whether or not the
                // wallpaper was saved.
                finish();
            }
        }
        catch(Exception e) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.unable_to_choose_wallpaper), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_themes);

        root = findViewById(R.id.root);

        header = findViewById(R.id.header);

        backImage = findViewById(R.id.back_img);

        try {
            // The theme code and keep-screen-on flag come from two preference files; editor is
            // kept for the click handlers to save the code.
            themePrefs = getApplicationContext().getSharedPreferences("themesettings", MODE_PRIVATE);
            editor = themePrefs.edit();
            theme = themePrefs.getInt("theme",0);

            settings = getApplicationContext().getSharedPreferences("mysettings", MODE_PRIVATE);
            keepScreenOn=settings.getBoolean("keepscreenon",false);
        }
        catch(Exception e) { }

        try {
            headerText = findViewById(R.id.headertxt);
            typeface = Typeface.createFromAsset(getAssets(), "fonts/ubuntu.ttf");
            headerText.setTypeface(typeface);
        }
        catch(Exception e) { }


        try { if(keepScreenOn == true) { getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); } }
        catch (Exception e) { }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        inflater = LayoutInflater.from(this);

        // Both grids come from one layout but are separate inflated instances, one per pager page.
        skinGrid = (GridView)(inflater.inflate(R.layout.theme_gridview, null));
        backgroundGrid = (GridView)(inflater.inflate(R.layout.theme_gridview, null));

        viewPager = findViewById(R.id.viewpager);
        pagerAdapter = new ThemePagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);

        themeItems = new ArrayList<>();

        // Default skin items carry codes 0 to 3, matching the default arrays' indexes.
        for(int i=0; i<defaultBackgrounds.length; ++i) {
            themeItems.add(new ThemeItem(defaultBackgrounds[i], defaultPreviews[i], i));
        }

        themeAdapter = new ThemeAdapter(Themes.this, themeItems);
        skinGrid.setAdapter(themeAdapter);

        backgroundItems = new ArrayList<>();

        for(int i=0; i<extraBackgrounds.length; ++i) {
            // Extra items carry codes 100 to 102, the range applyTheme maps onto the extra arrays.
            backgroundItems.add(new ThemeItem(extraBackgrounds[i], extraPreviews[i], i+100));
        }

        backgroundAdapter = new ThemeAdapter(Themes.this, backgroundItems);
        backgroundGrid.setAdapter(backgroundAdapter);

    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Passing 0 for both animations suppresses the transition when this screen is left.
            overridePendingTransition(0, 0);
        }
        catch (Exception e)
        {

        }
    }

    @Override
    public void onResume() {
        // Runs on each resume, so the backdrop follows the code currently stored in preferences.
        applyTheme();
        super.onResume();
    }


    @Override
    public void onStart() {
        super.onStart();

        try {
            serviceIntent = new Intent(Themes.this, MainService.class);
            // Starting the service before binding keeps it running after this activity unbinds in
            // onStop.
            startService(serviceIntent);
            if (!serviceBound) {
                bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
        catch(Exception e) { }
    }

    @Override
    public void onStop() {
        try {
            // serviceBound prevents a second unbind; it becomes true only in onServiceConnected.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        catch (Exception e) {

        }

        super.onStop();
    }

    public void themeClicked(View v) {
        try {
            // The clicked cell's holder tag carries the theme code, which is committed
            // synchronously before the activity finishes.
            theme = ((ThemeViewHolder) v.getTag()).code;

            editor.putInt("theme", theme);
            editor.commit();

            finish();
        }
        catch(Exception e) {

        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            try {
                MainService.LocalBinder localBinder = (MainService.LocalBinder) binder;
                service = localBinder.getService();
            }
            catch(Exception err) {
            }
            // Set even when the cast failed, so onStop still unbinds.
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
}
