/* Stand-in for ACRA's ACRAConstants: the fields a report holds unless the configuration says otherwise. */
package org.acra;

public final class ACRAConstants {
    public static final ReportField[] DEFAULT_REPORT_FIELDS = {
            ReportField.REPORT_ID, ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME,
            ReportField.PACKAGE_NAME, ReportField.ANDROID_VERSION, ReportField.BRAND, ReportField.PHONE_MODEL,
            ReportField.STACK_TRACE, ReportField.CUSTOM_DATA, ReportField.USER_CRASH_DATE
    };

    private ACRAConstants() {
    }
}
