/*
 * Stand-in for ACRA's ACRAConfiguration: what a report holds, where it would be sent and how the
 * user is told. The sending host can't be had here: ErrorReporter builds and stores the report only.
 */
package org.acra;

import org.acra.sender.HttpSender;

public class ACRAConfiguration {
    String formKey;
    String formUri;
    String login;
    String password;
    ReportField[] fields = ACRAConstants.DEFAULT_REPORT_FIELDS;
    ApplicationLogSource applicationLog;
    HttpSender.Type reportType = HttpSender.Type.FORM;
    HttpSender.Method httpMethod = HttpSender.Method.POST;
    ReportingInteractionMode mode = ReportingInteractionMode.SILENT;
    int resToastText;

    public void setFormUri(String formUri) {
        this.formUri = formUri;
    }

    public String getFormUri() {
        return formUri;
    }

    public void setCustomReportContent(ReportField[] fields) {
        this.fields = fields;
    }

    public void setApplicationLogSource(ApplicationLogSource applicationLog) {
        this.applicationLog = applicationLog;
    }

    public void setReportType(HttpSender.Type reportType) {
        this.reportType = reportType;
    }

    public void setHttpMethod(HttpSender.Method httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setFormUriBasicAuthLogin(String login) {
        this.login = login;
    }

    public void setFormUriBasicAuthPassword(String password) {
        this.password = password;
    }

    public void setResToastText(int resToastText) {
        this.resToastText = resToastText;
    }

    public void setMode(ReportingInteractionMode mode) {
        this.mode = mode;
    }
}
