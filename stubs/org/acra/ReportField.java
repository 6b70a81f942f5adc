/* Stand-in for ACRA's ReportField: the fields a crash report can hold. */
package org.acra;

public enum ReportField {
    REPORT_ID, APP_VERSION_CODE, APP_VERSION_NAME, PACKAGE_NAME, ANDROID_VERSION, BRAND, PHONE_MODEL,
    STACK_TRACE, CUSTOM_DATA, USER_CRASH_DATE, APPLICATION_LOG
}
