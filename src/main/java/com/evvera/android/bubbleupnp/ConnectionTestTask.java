/*
 * Runs a RemoteServer connection test off the UI thread behind a cancelable progress dialog, then
 * reports the outcome. onPreExecute shows the dialog, doInBackground calls
 * settings.testConnection, and onPostExecute dismisses the dialog and shows either a success toast
 * or an error dialog whose Retry button starts a fresh task with the same activity, settings and
 * callback. Cancelling from the dialog goes through cancelTask, after which AsyncTask calls
 * onCancelled instead of onPostExecute, and onCancelled dismisses the dialog.
 */
package com.evvera.android.bubbleupnp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.evvera.android.utils.AppUtils;
import com.evvera.android.utils.PortForwarder;
import com.real1.bebin2tv.R;

import java.util.logging.Logger;

import cz.msebera.android.httpclient.client.methods.HttpGet;

public class ConnectionTestTask extends AsyncTask<Void, Void, String> {
    private static final Logger LOGGER = Logger.getLogger(ConnectionTestTask.class.getName());
    Activity activity;
    PortForwarder callback;
    ProgressDialog progressDialog;
    HttpGet request;
    RemoteServer settings;

    public ConnectionTestTask(Activity activity, RemoteServer settings, PortForwarder callback) {
        this.activity = activity;
        this.settings = settings;
        this.callback = callback;
    }

    /**
     * Uses cancel(false), so a running testConnection is not interrupted; the stored request is
     * aborted only when cancel succeeds, meaning the task had not already completed or been
     * cancelled, and only if a request is stored.
     */
    public void cancelTask() {
        if (cancel(false)) {
            if (this.request != null) {
                this.request.abort();
            }
        }
    }

    protected String doInBackground(Void... params) {
        if (isCancelled()) {
            return null;
        }
        try {
            // testConnection returns null on success or an error text, which becomes
            // onPostExecute's argument; an InterruptedException, which the test raises when it
            // judges itself cancelled, is mapped to null as well.
            return this.settings.testConnection();
        } catch (InterruptedException e) {
            return null;
        }
    }

    protected void onPostExecute(String errorMsg) {
        AppUtils.dismissDialog(this.progressDialog);
        if (errorMsg == null) {
            AppUtils.showShortToast(this.activity, this.activity.getString(R.string.connection_successful));
        } else {
            AlertDialog.Builder builder = AppUtils.createMessageDialogBuilder(this.activity, 17301543, this.activity.getString(R.string.connection_failed), errorMsg);
            builder.setPositiveButton(R.string.close, null);
            builder.setNeutralButton(R.string.retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // A new instance is built because an AsyncTask instance can be executed only
                    // once.
                    AppUtils.executeAsyncTask(new ConnectionTestTask(ConnectionTestTask.this.activity, ConnectionTestTask.this.settings, ConnectionTestTask.this.callback), new Void[0]);
                }
            });
            AppUtils.showDialog(builder);
        }
    }

    protected void onCancelled() {
        LOGGER.info("connection cancelled");
        AppUtils.dismissDialog(this.progressDialog);
    }

    protected void onPreExecute() {
        this.progressDialog = new ProgressDialog(this.activity);
        this.progressDialog.setMessage(String.format(this.activity.getString(R.string.connecting_to), new Object[]{this.settings.getName()}));
        this.progressDialog.setTitle(R.string.connection_test);
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCancelable(true);
        // Back or touch-outside cancellation and the Cancel-labelled button both route to
        // cancelTask, so either one aborts the same way.
        this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                ConnectionTestTask.this.cancelTask();
            }
        });
        this.progressDialog.setButton(-2, this.activity.getString(R.string.cancel), (DialogInterface.OnClickListener) new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ConnectionTestTask.this.cancelTask();
            }
        });
        AppUtils.showDialogSafely(this.progressDialog);
    }
}
