/*
 * Shows a set of bundled drawable wallpapers full-screen in a swipeable pager and lets the user
 * save, share or apply the current one. The pager adapter reads the image list from the fragment
 * arguments, so onCreateView must run before any page is shown. Each button first shows an
 * interstitial ad and only acts once it is closed. The action then checks the storage permission,
 * decodes the current drawable into a bitmap, and writes it under the public DCIM folder. Shared
 * and applied images are then handed to other apps through a chooser.
 */
package com.welberix.qualitywallpaper.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.github.clans.fab.FloatingActionButton;
import com.welberix.qualitywallpaper.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import ads.InterstitialAds;
import dialog.LoadingDialog;
import helper.AdHelper;

/**
 * A dialog fragment that fills the screen; all three actions resolve their image from the pager's
 * current index.
 */
public class WallpaperSliderFragment extends DialogFragment {

    /**
     * Subfolder of DCIM; its leading and trailing slashes are concatenated straight after the DCIM
     * name.
     */
    public static String FOLDER_PATH = "/NewFolder/";
    public static String WALLPAPER_TEMP_NAME = "Newwalltemp";
    public static String SHARE_TEMP_NAME = "Newsharetemp";
    private String tag = WallpaperSliderFragment.class.getSimpleName();
    /**
     * Raw list of image numbers taken from the "images" argument; page n shows drawable "b" plus
     * element n.
     */
    private ArrayList images;
    private ViewPager pager;
    private int initialPosition = 0;
    private FloatingActionButton shareButton, saveButton, setAsButton;
    private ImagePagerAdapter pagerAdapter;
    String bannerAdId, interstitialAdId, appId;
    AdHelper adHelper;
    Boolean adShowing = false;
    public int pageLimit = 20;
    AlertDialog loadingDialog;

    /**
     * Callers must attach arguments holding "images" and "position" before display, since
     * onCreateView reads them without a null check.
     */
    static WallpaperSliderFragment newInstance() {

        return new WallpaperSliderFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // STYLE_NORMAL with this theme gives a full-screen dialog with no title bar.
        int style = DialogFragment.STYLE_NORMAL, theme = android.R.style.Theme_Black_NoTitleBar_Fullscreen;


        setStyle(style, theme);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View RootView = inflater.inflate(R.layout.fragment_image_slider, container, false);
        // Preloads the interstitial so one may be ready by the time a button is pressed.
        InterstitialAds.load(requireActivity());

        loadingDialog = new LoadingDialog(getActivity(), R.style.Custom);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
            }
        });

        pager = (ViewPager) RootView.findViewById(R.id.viewpager);
        shareButton = (FloatingActionButton) RootView.findViewById(R.id.share);
        saveButton = (FloatingActionButton) RootView.findViewById(R.id.save);
        setAsButton = (FloatingActionButton) RootView.findViewById(R.id.set_as);

        // capture button clicks
        shareButton.setOnClickListener(clickListener);
        saveButton.setOnClickListener(clickListener);
        setAsButton.setOnClickListener(clickListener);

        // get fragment arguments
        Bundle args = getArguments();
        // The list decides how many pages the adapter reports, so it is assigned before the
        // adapter is attached.
        images = (ArrayList) args.getSerializable("images");
        initialPosition = args.getInt("position");
        pagerAdapter = new ImagePagerAdapter();
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(pageChangeListener);
        // Jumps straight to the requested page without a scroll animation.
        setCurrentPage(initialPosition);

        adHelper = new AdHelper(getActivity());

        adShowing = adHelper.isAdShowing();
        // Missing keys fall back to the literal "No name defined".
        SharedPreferences ad = getActivity().getSharedPreferences("Ads_File", Context.MODE_PRIVATE);
        bannerAdId = ad.getString("ABanner", "No name defined");
        interstitialAdId = ad.getString("AInterstitial", "No name defined");
        appId = ad.getString("AppID", "No name defined");



        return RootView;
    }


    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {


        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }


        @Override
        public void onPageScrollStateChanged(int position) {

        }

        @Override
        public void onPageSelected(int position) {
            updateCurrentPage(position);
        }
    };

    /**
     * Looks up the page's list element and casts it to Integer, so a list holding other types
     * would throw ClassCastException on page change.
     */
    private void updateCurrentPage(int initialPosition) {
        Integer page = (Integer) images.get(initialPosition);
    }

    /**
     * Called from onCreateView with the same initialPosition, so both the pager and the lookup use
     * the argument's index.
     */
    private void setCurrentPage(int position) {

        pager.setCurrentItem(position, false);
        updateCurrentPage(initialPosition);
    }

    /**
     * One listener serves all three buttons and branches on the clicked view's id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.save:
                    // The save runs only inside onClosed, after the ad flow finishes.
                    InterstitialAds.show(requireActivity(), new InterstitialAds.OnAdClosedListener() {
                        @Override
                        public void onClosed() {
                            // If the permission is missing, only the request is made; the save
                            // itself is not retried after the user grants it, so a second tap is
                            // needed.
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                            } else {
                                // Current page 0 loads drawable "b1" and writes "a1.png"; the same
                                // index plus one is used for both.
                                saveImage((loadBitmap(pager.getCurrentItem() + 1)), (pager.getCurrentItem() + 1));
                            }
                        }
                    });


                    break;

                case R.id.set_as:
                    InterstitialAds.show(requireActivity(), new InterstitialAds.OnAdClosedListener() {
                        @Override
                        public void onClosed() {

                            // This toast shows before the permission check; when permission is
                            // already granted a second identical toast follows.
                            Toast.makeText(getActivity(), getResources().getString(R.string.wait_plz), Toast.LENGTH_SHORT).show();
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                            } else {
                                Toast.makeText(getActivity(), getResources().getString(R.string.wait_plz), Toast.LENGTH_SHORT).show();
                                setAsWallpaper((loadBitmap(pager.getCurrentItem() + 1)));
                            }
                        }
                    });


                    break;
                case R.id.share:
                    InterstitialAds.show(requireActivity(), new InterstitialAds.OnAdClosedListener() {
                        @Override
                        public void onClosed() {
                            if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

                            } else {
                                // Sharing writes a fixed temp file first, so each share overwrites
                                // the previous one.
                                shareBitmap((loadBitmap(pager.getCurrentItem() + 1)));
                            }
                        }
                    });


                    break;
            }
        }

    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Request code 0 is the only code this class uses for the storage permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 0: {
                // Asks again only while the permission is still denied and the system says a
                // rationale should be shown; a permanent denial makes no further request.
                if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                }

                // Granting the permission does not resume the pending save, share or wallpaper
                // action.
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Writes the bitmap as a lossless PNG named "a" plus num, then registers it with the media
     * scanner so galleries can list it.
     */
    public void saveImage(Bitmap b, int num) {
        try {

            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM + FOLDER_PATH);
            path.mkdirs();
            // With num 3 the file is DCIM/NewFolder/a3.png, so saving the same wallpaper twice
            // replaces the earlier file.
            File file = new File(path, "a" + num + ".png");
            if (file.exists()) // Remove an earlier copy, it is saved again below
                file.delete();


            file = new File(path, "a" + num + ".png");
            // Any failure from here on, including a null bitmap making compress throw, is caught
            // below and reported with the not_saved toast.
            FileOutputStream fOut = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.flush();
            fOut.close();


            // The scan runs asynchronously; its callback only logs the scanned path and URI.
            MediaScannerConnection.scanFile(getActivity(),
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.not_saved), Toast.LENGTH_SHORT).show();
            // Returning here keeps the success toast from showing after a failure.
            return;

        }
        Toast.makeText(getActivity(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();

    }

    /**
     * Same write-then-scan steps as saveImage, but to the fixed share temp name, after which the
     * file is passed to shareFile.
     */
    private void shareBitmap(Bitmap b) {
        try {

            File path = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DCIM + FOLDER_PATH);
            path.mkdirs();
            File file = new File(path, SHARE_TEMP_NAME + ".png");
            if (file.exists()) // Remove an earlier copy, it is saved again below
                file.delete();


            file = new File(path, SHARE_TEMP_NAME + ".png");
            FileOutputStream fOut = new FileOutputStream(file);
            b.compress(Bitmap.CompressFormat.PNG, 100, fOut);

            fOut.flush();
            fOut.close();


            MediaScannerConnection.scanFile(getContext(),
                    new String[]{file.toString()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.i("ExternalStorage", "Scanned " + path + ":");
                            Log.i("ExternalStorage", "-> uri=" + uri);
                        }
                    });

            // Runs only if the write succeeded; a failure skips sharing and shows not_saved.
            shareFile(file);

        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.not_saved), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Builds an ACTION_SEND intent that carries the image URI as the stream and the app's store
     * page as text.
     */
    private void shareFile(File mFile) {


        Uri mUri;
        // On API 24 and above a content URI from the app's FileProvider is used, since passing
        // file URIs to other apps there raises FileUriExposedException.
        if (Build.VERSION.SDK_INT > 23) {

            mUri = FileProvider.getUriForFile(getContext(), "com.welberix.qualitywallpaper.provider", mFile);


        } else {
            mUri = Uri.fromFile(mFile);
        }
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.setDataAndType(mUri, "image/*");
        share.putExtra(Intent.EXTRA_SUBJECT, "");
        share.putExtra(Intent.EXTRA_TEXT,
                "http://play.google.com/store/apps/details?id=" + getActivity().getPackageName());
        share.putExtra(Intent.EXTRA_STREAM, mUri);
        // Lets the receiving app read the content URI without holding storage permission itself.
        share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The request code 300 result lands in the empty onActivityResult, so nothing happens when
        // the chooser returns.
        startActivityForResult(Intent.createChooser(share, getResources().getString(R.string.share_image)), 300);
    }


    /**
     * Writes the image as JPEG to a fixed temp name and offers it to apps that handle ATTACH_DATA,
     * such as the system wallpaper picker.
     */
    public void setAsWallpaper(Bitmap b) {
        Uri mUri = null;
        File file = null;
        try {
            File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + FOLDER_PATH);
            path.mkdirs();
            File oldFile = new File(path, WALLPAPER_TEMP_NAME + ".jpg");
            if (oldFile.exists())
                oldFile.delete();
            file = new File(path, WALLPAPER_TEMP_NAME + ".jpg");
            FileOutputStream fOut = new FileOutputStream(file);
            // Quality 100 is the highest JPEG setting but still lossy, unlike the PNG written by
            // save and share.
            b.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            MediaScannerConnection.scanFile(getContext(), new String[]{file.toString()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.i("ExternalStorage", "Scanned " + path + ":");
                    Log.i("ExternalStorage", "-> uri=" + uri);
                }
            });
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), getResources().getString(R.string.not_saved), Toast.LENGTH_SHORT).show();
            // Returns before building the intent, so no chooser appears when the file could not be
            // written.
            return;
        }
        // Same API 24 split as in shareFile; the file is only non-null here because the try block
        // finished.
        if (Build.VERSION.SDK_INT > 23) {
            mUri = FileProvider.getUriForFile(getContext(), "com.welberix.qualitywallpaper.provider", file);
        } else {
            mUri = Uri.fromFile(file);
        }
        // ATTACH_DATA is the standard "use as" action, letting the user pick a wallpaper or
        // contact-photo target.
        Intent intent = new Intent("android.intent.action.ATTACH_DATA");
        intent.setDataAndType(mUri, "image/jpg");
        intent.putExtra("mimeType", "image/jpg");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // An empty chooser title leaves the system default; the result with code 200 is ignored.
        startActivityForResult(Intent.createChooser(intent, ""), 200);
    }

    /**
     * Resolves drawable "b" plus catalogIndex by name, so index 5 looks up b5. If the name is
     * missing the id is 0 and decoding yields null.
     */
    public Bitmap loadBitmap(int catalogIndex) {


        int resId = getResources().getIdentifier("b" + catalogIndex,
                "drawable", getActivity().getPackageName());

        BitmapFactory.Options options = new BitmapFactory.Options();
        // Disabling scaling keeps the image at its stored pixel size instead of scaling it to the
        // screen density.
        options.inScaled = false;
        options.inDither = false;
        // ARGB_8888 uses four bytes per pixel, so a 1080x1920 wallpaper takes about 8 MB in
        // memory.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        final Bitmap b = BitmapFactory.decodeResource(getResources(),
                resId, options);

        return b;
    }

    /**
     * Inflates one preview view per page and removes it when the pager drops the page; each page
     * view doubles as its key object.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Works because instantiateItem returns the inflated view itself as the page key.
            return view == (object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View RootView = inflater
                    .inflate(R.layout.image_fullscreen_preview, container, false);
            ImageView imageView = (ImageView) RootView.findViewById(R.id.image_preview);

            String prefix = "b";
            // With element 7 at this position the drawable name becomes "b7".
            String filename = prefix +
                    images.get(position);

            int resId = getResources().getIdentifier(filename,
                    "drawable", getActivity().getPackageName());

            // Memory and disk caching are both off, so revisiting a page reloads the resource; a
            // half-size thumbnail shows first, then cross-fades to the full image.
            Glide.with(getActivity()).load(resId).thumbnail(0.5f).transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).into(imageView);


            // The page must be added to the container here, since PagerAdapter does not attach
            // views itself.
            container.addView(RootView);

            return RootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the same view added in instantiateItem, so removing it releases that
            // page.
            container.removeView((View) object);
        }


    }
}
