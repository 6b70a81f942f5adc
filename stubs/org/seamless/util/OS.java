/*
 * Stand-in for the operating-system facts of the seamless library that the app's build carried
 * (jUPnP has none): the processor architecture and the host system.
 */
package org.seamless.util;

import java.util.Locale;

public class OS {

    public static final String OS_ARCH = System.getProperty("os.arch", "");

    private static final String ARCH = OS_ARCH.toLowerCase(Locale.ROOT);

    /** An x86 processor (desktop class), 32 or 64 bit. */
    public static final boolean IS_X86 = ARCH.matches("x86.*|i[3-6]86|amd64");

    public static final boolean IS_64_BIT = ARCH.contains("64");

    /** A 32-bit ARM processor. */
    public static final boolean IS_ARM_32_BIT = ARCH.startsWith("arm") && !ARCH.contains("64");

    public static boolean checkForWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
    }
}
