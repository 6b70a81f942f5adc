/* Stand-in for ACRA's ReportingInteractionMode: how the user is told of a crash report. */
package org.acra;

public enum ReportingInteractionMode {
    SILENT, TOAST
}
