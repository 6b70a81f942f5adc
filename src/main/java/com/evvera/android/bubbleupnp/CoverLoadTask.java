/*
 * Middle step of cover loading: CoverLoadCallback creates one task per loaded bitmap, the palette
 * is computed on a worker thread, and the result is handed to the fragment's handler.
 */
package com.evvera.android.bubbleupnp;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.evvera.android.utils.counter.SelectionState;

class CoverLoadTask extends AsyncTask<Void, Void, SelectionState> {
    final CoverLoadCallback callback;
    final String coverKey;
    final Bitmap bitmap;


    CoverLoadTask(CoverLoadCallback callback, String coverKey, Bitmap bitmap) {
        this.callback = callback;
        this.coverKey = coverKey;
        this.bitmap = bitmap;
    }

    @Override
    protected SelectionState doInBackground(Void... params) {
        return callback.owner.getCoverPalette(coverKey, bitmap);
    }

    @Override
    public void onPostExecute(final SelectionState selection) {
        // Posting defers display to a later turn of the handler's queue, where CoverApplyRunnable
        // rechecks the fragment state.
        callback.owner.handler.post(new CoverApplyRunnable(this, selection));
    }
}
