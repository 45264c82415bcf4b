/*
 * Works out where recordings and temporary files are stored: internal storage or the first
 * removable volume, with mode 2 following the saved "KEY_STORAGE" setting. getTempFilePath builds
 * on getRecordingDir, which builds on getStoragePath, and each level creates its folder when it is
 * missing. The SD card path is found by reflection and kept in the static storagePath. setContext
 * must be called before mode 1 or 2 can look that path up, and PreferenceUtils must hold a context
 * before the setting can be read or reset.
 */
package com.melvotor.soundrecorder.helper;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.melvotor.soundrecorder.util.Logger;
import com.melvotor.soundrecorder.util.PreferenceUtils;
import com.melvotor.soundrecorder.util.ReflectionUtils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Tiện ích cho đường dẫn lưu file ghi âm và file tạm
 * mode: 0 = bộ nhớ trong, 1 = SDCARD, 2 = theo setting "KEY_STORAGE"
 */
public class StorageUtils {
    private static final String tag = StorageManager.class.getSimpleName();
    /**
     * Cache for the removable volume path; while no volume is found it stays null, so every later
     * call looks it up again.
     */
    public static String storagePath = null;
    public static Context context = null;

    public static String getStoragePath(int mode) {
        if (mode == 2) {
            // Any stored value other than 1 maps to internal storage, so both 0 and 5 give mode 0;
            // a mode other than 1 passed in directly also ends up on internal storage.
            mode = PreferenceUtils.getIntPreference("KEY_STORAGE", 0) == 1 ? 1 : 0;
        }

        // Local value, separate from the static cache that has the same name.
        String storagePath = null;
        if (mode == 1) {
            String sdCardPath = getCachedSdCardPath();
            if (sdCardPath != null && new File(sdCardPath).exists()) {
                storagePath = sdCardPath;
            } else { // không có SDCARD thì quay về bộ nhớ trong
                storagePath = Environment.getExternalStorageDirectory().getPath();
                // Resets the setting so that later mode-2 calls go straight to internal storage.
                PreferenceUtils.putIntPreference("KEY_STORAGE", 0);
            }
        } else {
            storagePath = Environment.getExternalStorageDirectory().getPath();
        }

        File dir = new File(storagePath);
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                Logger.error(tag, "mkdirs failed");
            }
        }
        return storagePath;
    }

    //hàm này trả về path của volume removable đầu tiên (SDCARD)
    private static String findRemovableVolumePath(StorageManager storageManager) {
        try {
            // Calls platform methods through reflection, then getVolumeList(userId, flags) with
            // flags 0; any exception along the way ends in a null result.
            int myUserId = (int) ReflectionUtils.invoke(null, ReflectionUtils.getMethod(UserHandle.class, "myUserId"));
            StorageVolume[] volumeList = (StorageVolume[]) ReflectionUtils.invoke(null,
                    ReflectionUtils.getMethod(StorageManager.class, "getVolumeList"), myUserId, 0);
            if (volumeList == null) {
                return null;
            }
            for (StorageVolume volume : volumeList) {
                // Only the first removable volume in list order is used.
                if (volume != null && volume.isRemovable()) {
                    return (String) ReflectionUtils.invoke(volume, ReflectionUtils.getMethod(StorageVolume.class, "getPath"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String newTempFilePath(String extension) {
        // For extension ".m4a" at millis 12345 this gives
        // ".../SoundRecorder/.temp_recording/.12345.m4a"; two calls in the same millisecond get
        // the same path.
        String tempFilePath = getDefaultTempPath() + "/.";
        return tempFilePath + System.currentTimeMillis() + extension;
    }

    /**
     * Both the internal and SD locations are cleared. Without an SD card, mode 1 falls back to
     * internal storage, so the same folder is cleared twice and "KEY_STORAGE" is reset to 0.
     * getTempFilePath creates each folder just before it is deleted.
     */
    public static void clearTempFiles() {
        Logger.info(tag, "clearTempFiles");
        clearDirectory(new File(getTempFilePath(0)));
        clearDirectory(new File(getTempFilePath(1)));
    }

    public static void setContext(Context ctx) {
        StorageUtils.context = ctx;
    }

    private static void clearDirectory(File dir) {
        if (!dir.isDirectory() || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        // Only direct children are deleted; a subfolder that still holds files fails to delete and
        // is only logged, and then deleting the folder itself fails as well.
        if (files != null && files.length > 0) {
            for (File file : files) {
                Logger.info(tag, "clearTempFiles - path : " + file.getPath());
                if (!file.delete()) {
                    Logger.error(tag, "clearTempFiles() : failed to delete file");
                }
            }
        }

        if (!dir.delete()) {
            Logger.error(tag, "clearTempFiles() : failed to delete folder");
        }
    }

    public static long getAvailableStorage(String fullPath) {
        if (fullPath == null) {
            fullPath = getStoragePath(2);
        }

        File folder = new File(fullPath);
        // A file path, or a path that does not exist yet, is measured on its parent, so a new
        // recording file is checked against its folder.
        String path = folder.isFile() || !folder.exists() ? folder.getParent() : fullPath;
        Logger.debug(tag, "getAvailableStorage path : " + path);
        try {
            StatFs stat = new StatFs(path);
            long availableBlocks = stat.getAvailableBlocksLong();
            long blockSizeLong = stat.getBlockSizeLong();
            // Holds back 20 MiB plus 350 KiB (21,329,920 bytes), so the result can be negative:
            // 1000 free blocks of 4096 bytes give 4,096,000 − 21,329,920 = −17,233,920.
            long reserveSpace = availableBlocks * blockSizeLong - (1024 * 1024 * 20 + 350 * 1024);
            Logger.info(tag, "getAvailableStorage - availableSize = " + reserveSpace);
            return reserveSpace;
        } catch (RuntimeException e) {
            Logger.error(tag, "getAvailableStorage - exception. return " + 0);
            return 0;
        }
    }

    private static String getCachedSdCardPath() {
        if (storagePath == null) {
            storagePath = findRemovableVolumePath((StorageManager) context.getSystemService(Context.STORAGE_SERVICE));
        }
        return storagePath;
    }

    public static String getTempFilePath(int mode) {
        String recordingPath = getRecordingDir(mode) + "/.temp_recording";
        File file = new File(recordingPath);
        if (!file.isDirectory()) {
            if (!file.mkdirs()) {
                Logger.error(tag, "getTempFilePath(): dir.mkdirs() failed");
            }
        } else {
            Logger.info(tag, "getTempFilePath - path : " + recordingPath + " is exist !!!");
        }
        return recordingPath;
    }

    //hàm check file có tồn tại không
    public static boolean isExistFile(final File file) {
        if (file == null) {
            Logger.error(tag, "isExistFile file is null");
            return false;
        }

        File parentDirectory = file.getParentFile();
        if (parentDirectory == null) {
            Logger.error(tag, "isExistFile parentDirectory is null");
            return false;
        }

        File[] files;
        try {
            // Matches the exact file name inside the parent folder; listFiles returns null when
            // the parent is missing, which yields false.
            files = parentDirectory.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(final File dir, final String name) {
                    return name.contentEquals(file.getName());
                }
            });
        } catch (NullPointerException e) {
            Logger.errorWithThrowable(tag, "NullPointerException", e);
            return false;
        }
        return files != null && files.length > 0;
    }

    public static String getDefaultTempPath() {
        return getTempFilePath(2);
    }

    public static String getRecordingDir(int mode) {
        String recordingPath = getStoragePath(mode) + "/SoundRecorder";
        File dir = new File(recordingPath);
        if (!dir.isDirectory()) {
            if (!dir.mkdirs()) {
                Logger.error(tag, "mkdirs failed");
            }
        }

        return recordingPath;
    }

    public static String getDefaultRecordingDir() {
        return getRecordingDir(2);
    }



}
