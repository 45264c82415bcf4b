/*
 * Stand-in for the state a phone has and Robolectric does not: a battery status broadcast and a
 * storage root at the phone's path with free space on it, and the media provider and speaker of
 * this folder installed.
 */
package com.melvotor.soundrecorder.stubs;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

public class PhoneState {
    public static final File STORAGE_ROOT = new File("/storage/emulated/0");

    /** An empty storage root with 2 GB free, the battery at 80% and not charging. */
    public static void install(Context context) {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        Speaker.install();
        deleteTree(STORAGE_ROOT);
        STORAGE_ROOT.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE_ROOT.toPath());
        setFreeBlocks(500_000);
        setBattery(context, 80, BatteryManager.BATTERY_STATUS_DISCHARGING);
    }

    /** Free space at the storage root, in blocks of 4096 bytes. */
    public static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(STORAGE_ROOT, 1_000_000, blocks, blocks);
    }

    public static void setBattery(Context context, int percent, int status) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, status));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
