/*
 * Guesses SD card mount points from the kernel mount table and the vold fstab. A mount point
 * survives only if it appears in both sources. Volumes with identical top-level listings are then
 * treated as the same storage. Results are keyed "sdCard", "externalSdCard", then "sdCard_N".
 */
package com.evvera.android.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class StorageVolumeFinder {

    public static final List<String> USB_MOUNT_PATHS = Arrays.asList(
        "/storage/usbotg",
        "/storage/UsbDriveA",
        "/storage/USBstorage1",
        "/storage/usbdisk",
        "/storage/UDiskA",
        "/storage/usb-storage",
        "/storage/usbcard",
        "/storage/usb"
    );

    public static Map<String, File> findSdCardDirectories() {
        Map<String, File> map = new HashMap<>(10);
        List<String> candidates = new ArrayList<>(10);
        List<String> fstabMounts = new ArrayList<>(10);

        // /mnt/sdcard is seeded into both lists so it always passes the cross-check below.
        candidates.add("/mnt/sdcard");
        fstabMounts.add("/mnt/sdcard");

        try {
            File file = new File("/proc/mounts");
            if (file.exists()) {
                Scanner scanner = new Scanner(file);
                while (scanner.hasNext()) {
                    String string = scanner.nextLine();
                    // Only lines for vold block devices are taken, and their second
                    // space-separated field is used as the mount point.
                    if (string.startsWith("/dev/block/vold/")) {
                        String[] strArray = string.split(" ");
                        if (strArray.length > 1) {
                            string = strArray[1];
                            if (!string.equals("/mnt/sdcard")) {
                                candidates.add(string);
                            }
                        }
                    }
                }
                scanner.close();
            }
        } catch (FileNotFoundException ignored) {
        }

        try {
            File file = new File("/system/etc/vold.fstab");
            if (file.exists()) {
                Scanner scanner = new Scanner(file);
                while (scanner.hasNext()) {
                    String string = scanner.nextLine();
                    // For dev_mount lines, the third space-separated field is kept, cut at its
                    // first colon.
                    if (string.startsWith("dev_mount")) {
                        String[] strArray = string.split(" ");
                        if (strArray.length > 2) {
                            string = strArray[2];
                            if (string.contains(":")) {
                                string = string.substring(0, string.indexOf(":"));
                            }
                            if (!string.equals("/mnt/sdcard")) {
                                fstabMounts.add(string);
                            }
                        }
                    }
                }
                scanner.close();
            }
        } catch (FileNotFoundException ignored) {
        }

        // Keeps only candidates also listed in fstab. The i-- after remove re-checks the element
        // that shifted into index i.
        for (int i = 0; i < candidates.size(); ++i) {
            if (!fstabMounts.contains(candidates.get(i))) {
                candidates.remove(i--);
            }
        }

        fstabMounts.clear();
        ArrayList<String> filesScanned = new ArrayList<String>(10);

        for (String path : candidates) {
            File file = new File(path);
            if (!file.exists() || !file.isDirectory()) continue;
            File[] fileStats = file.listFiles();
            // use file names+sizes to detect duplicates
            String fileListStr = "[";
            // The fingerprint is a bracketed list of name hash and length for each entry, in
            // listing order. An unlistable directory gives "[]".
            if (fileStats != null) {
                for (File stat : fileStats) {
                    fileListStr += stat.getName().hashCode() + ":" + stat.length() + ", ";
                }
            }
            fileListStr += "]";

            // A path whose fingerprint matches an earlier one is taken to be the same storage and
            // skipped.
            if (filesScanned.contains(fileListStr)) {
                continue;
            }

            // Names follow the count already found: 0 gives "sdCard", 1 gives "externalSdCard",
            // and 2 gives "sdCard_2".
            String directoryName = "sdCard_" + map.size();
            if (map.size() == 0) {
                directoryName = "sdCard";
            } else if (map.size() == 1) {
                directoryName = "externalSdCard";
            }

            filesScanned.add(fileListStr);
            map.put(directoryName, file);
        }
        candidates.clear();

        // With nothing found, the primary external storage directory is returned as "sdCard", so
        // the map is never empty.
        if (map.isEmpty()) {
            map.put("sdCard", Environment.getExternalStorageDirectory());
        }

        return map;
    }
}
