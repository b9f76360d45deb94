/*
 * Robolectric tests that start MainActivity over a temporary external storage folder, find the
 * slider dialog and press its buttons. They then check the images written to DCIM/NewFolder, the
 * latest toast and the intents the activity started. The storage folder is shared by all tests,
 * and NewFolder is emptied of files before each one. Storage permission is granted before a button
 * is clicked, except in the test that checks the requests made without it.
 */
package com.welberix.qualitywallpaper.activity;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.welberix.qualitywallpaper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSliderFragmentTest {

    // The colours of the placeholder wallpapers b1, b2 and b3.
    private static final int[] WALLPAPER_COLOURS = {0xFF2E7D32, 0xFF1565C0, 0xFF6A1B9A};

    // One storage folder for all tests, since FileProvider keeps the roots it first found.
    private static Path storage;

    private MainActivity activity;
    private File folder;

    @Before
    public void startApp() throws IOException {
        // Static and created only once, so every test and the FileProvider root see the same
        // folder.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        // Both storage roots point at the same temporary folder, so the public DCIM folder lies
        // inside it.
        ShadowEnvironment.setExternalStorageDirectory(storage);
        ShadowEnvironment.setExternalStoragePublicDirectory(storage);
        folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "NewFolder");
        // listFiles gives null while NewFolder does not exist yet, as in the first test. Files
        // left over from an earlier test are removed so they cannot satisfy a later file check.
        File[] earlier = folder.listFiles();
        for (File file : earlier == null ? new File[0] : earlier) {
            file.delete();
        }
        // setup() takes the activity through create, start and resume, so onCreate has already
        // shown the slider.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private View slider() {
        // The slider is the only fragment MainActivity adds, so it is the first one.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The slider's views live in the dialog's own window, not the activity's, so they are
        // searched from that window's decor view.
        return fragment.getDialog().getWindow().getDecorView();
    }

    private ViewPager pager() {
        return slider().findViewById(R.id.viewpager);
    }

    private void click(int button) {
        slider().findViewById(button).performClick();
        // Runs the work queued on the main looper, so the click's toast, files and started intents
        // exist before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private Bitmap decode(String name) throws IOException {
        try (FileInputStream in = new FileInputStream(new File(folder, name))) {
            // decodeStream gives null if the file is not a decodable image.
            return BitmapFactory.decodeStream(in);
        }
    }

    private static int colourOf(Bitmap bitmap) {
        // The centre pixel stands for the whole image, since each placeholder wallpaper is one
        // solid colour.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    // The wallpaper colours that the pager's pages show once Glide has loaded them.
    private Set<Integer> coloursShown() throws InterruptedException {
        Set<Integer> colours = new HashSet<>();
        // Glide loads off the main thread, so the loop sleeps, then idles the main looper to
        // deliver the results. It polls up to 250 times at 20 ms (about 5 s) until every child
        // page shows a colour. On timeout the partial set is returned, and the caller's equality
        // check fails.
        for (int tries = 0; tries < 250 && colours.size() < pager().getChildCount(); tries++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            // The set is rebuilt on each pass, so it holds only what the current pages show.
            colours.clear();
            for (int i = 0; i < pager().getChildCount(); i++) {
                Drawable drawable = ((ImageView) pager().getChildAt(i).findViewById(R.id.image_preview)).getDrawable();
                if (drawable instanceof TransitionDrawable) {
                    // A crossfade wraps the loaded image as layer 1 of a TransitionDrawable.
                    drawable = ((TransitionDrawable) drawable).getDrawable(1);
                }
                if (drawable instanceof BitmapDrawable) {
                    colours.add(colourOf(((BitmapDrawable) drawable).getBitmap()));
                }
            }
        }
        return colours;
    }

    @Test
    public void startsAtTheFirstOfThreeWallpapersAndSwipes() throws Exception {
        assertEquals(3, pager().getAdapter().getCount());
        assertEquals(0, pager().getCurrentItem());
        // The pager keeps one page on each side of the current one, so at page 0 only pages 0 and
        // 1 exist, showing b1 and b2.
        assertEquals(Set.of(WALLPAPER_COLOURS[0], WALLPAPER_COLOURS[1]), coloursShown());

        pager().setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, pager().getCurrentItem());
        // At page 1 its neighbours 0 and 2 are both kept, so all three colours show.
        assertEquals(Set.of(WALLPAPER_COLOURS[0], WALLPAPER_COLOURS[1], WALLPAPER_COLOURS[2]), coloursShown());
    }

    @Test
    public void saveWritesThePageWallpaperUnderItsNumber() throws IOException {
        grantStorage();
        pager().setCurrentItem(1);
        click(R.id.save);

        // Page 1 holds wallpaper number 2, so it is saved as a2.png: the file number is the
        // position plus one.
        Bitmap saved = decode("a2.png");
        assertEquals(WALLPAPER_COLOURS[1], colourOf(saved));
        assertEquals(activity.getString(R.string.saved), ShadowToast.getTextOfLatestToast());

        // A folder in the way of a1.png makes the save fail, and the user is not told it was saved.
        File inTheWay = new File(folder, "a1.png/kept");
        inTheWay.getParentFile().mkdirs();
        inTheWay.createNewFile();
        pager().setCurrentItem(0);
        click(R.id.save);
        // Removed here because the cleanup before each test deletes only files, and a non-empty
        // folder would stay in later tests.
        inTheWay.delete();
        inTheWay.getParentFile().delete();
        assertEquals(activity.getString(R.string.not_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOffersTheWallpaperThroughTheFileProvider() throws IOException {
        grantStorage();
        click(R.id.share);

        // Share first writes the current page's wallpaper (page 0, so b1) to this temporary PNG.
        Bitmap shared = decode("Newsharetemp.png");
        assertEquals(WALLPAPER_COLOURS[0], colourOf(shared));
        // getNextStartedActivity removes the intent it returns from the recorded list.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.welberix.qualitywallpaper",
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Without the read grant, the receiving app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI comes from the FileProvider registered under this authority. Its path ends in
        // the file's location below the storage root.
        assertEquals("content://com.welberix.qualitywallpaper.provider", stream.getScheme() + "://" + stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/DCIM/NewFolder/Newsharetemp.png"));
    }

    @Test
    public void setAsOffersTheWallpaperToAttachData() {
        grantStorage();
        click(R.id.set_as);

        // Set-as writes the wallpaper as a JPEG temporary file before offering it.
        assertTrue(new File(folder, "Newwalltemp.jpg").isFile());
        assertEquals(activity.getString(R.string.wait_plz), ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("android.intent.action.ATTACH_DATA", attach.getAction());
        assertEquals("image/jpg", attach.getType());
        assertEquals("com.welberix.qualitywallpaper.provider", attach.getData().getAuthority());
    }

    @Test
    public void withoutStorageEachButtonAsksForItAgainUntilTheUserStopsIt() {
        for (int button : new int[]{R.id.share, R.id.set_as, R.id.save}) {
            // No permission is granted here. A fresh activity and slider for each button means
            // each request is checked on its own.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Clearing the recorded intents leaves the permission request as the next started
            // activity, which refuse() takes.
            shadowOf(activity).clearNextStartedActivities();
            click(button);
            assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE},
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        }
        // None of the three buttons wrote a file without the permission.
        assertEquals(0, folder.exists() ? folder.list().length : 0);

        // A refusal that the system may still ask about brings the request back.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        refuse();
        // peek leaves the new request intent in place, so the next refuse() answers it.
        assertArrayEquals(new String[]{WRITE_EXTERNAL_STORAGE}, shadowOf(activity).peekNextStartedActivity()
                .getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));

        // Once the user has stopped further requests, none is made.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        refuse();
        // No new request intent was started after the second refusal.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // The answer comes back the way the system sends it, as the request's activity result.
    private void refuse() {
        // Takes the pending permission request intent off the list and answers it with a denial
        // for WRITE_EXTERNAL_STORAGE.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{PackageManager.PERMISSION_DENIED}));
    }
}
