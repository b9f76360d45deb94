/*
 * Collects the numbers of the bundled wallpapers by probing drawables b1, b2, … until a name is
 * missing. It then shows WallpaperSliderFragment as a dialog with that list and start position 0.
 * Every permission answer the activity receives is passed on to all of its fragments.
 */
package com.welberix.qualitywallpaper.activity;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Launcher activity: opens the wallpaper slider over every bundled wallpaper (b1, b2, ...).
 */
public class MainActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return; // the fragment manager restores the slider
        }
        ArrayList<Integer> images = new ArrayList<>();
        // getIdentifier returns 0 for an unknown name, so the numbers must run without gaps. With
        // only b1, b2 and b4 present, the list is [1, 2].
        for (int i = 1; getResources().getIdentifier("b" + i, "drawable", getPackageName()) != 0; i++) {
            images.add(i);
        }
        Bundle arguments = new Bundle();
        arguments.putSerializable("images", images);
        arguments.putInt("position", 0);
        WallpaperSliderFragment slider = WallpaperSliderFragment.newInstance();
        slider.setArguments(arguments);
        slider.show(getSupportFragmentManager(), "slider");
    }

    // The fragment asks for permissions through this activity, so the answers are handed on.
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
