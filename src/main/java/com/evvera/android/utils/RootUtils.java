package com.evvera.android.utils;

import android.os.Build;

import java.io.File;

public final class RootUtils {

    public static final int NOT_ROOTED = 0;
    public static final int TEST_KEYS = 1;
    public static final int SU_FOUND = 2;

    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/su/bin/", "/system/sd/xbin/", "/data/local/xbin/", "/data/local/bin/"};

    private RootUtils() {
    }

    /**
     * SU_FOUND when an su binary is present, else TEST_KEYS when the system was signed with test
     * keys, else NOT_ROOTED.
     */
    public static int getRootStatus() {
        for (String dir : SU_DIRS) {
            if (new File(dir + "su").exists())
                return SU_FOUND;
        }
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys"))
            return TEST_KEYS;
        return NOT_ROOTED;
    }
}
