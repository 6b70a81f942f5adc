/*
 * Supplies direct-share targets, one per saved renderer, when direct share is enabled in
 * ControlPrefsActivity. Each target opens MainActivity with the ref's fileName as "renderer_udn".
 * Its icon comes from an image stored beside the ref's file, or the launcher icon when none loads.
 */
package com.evvera.android.bubbleupnp;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.chooser.ChooserTarget;

import com.evvera.android.utils.BitmapUtils;
import com.real1.bebin2tv.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

public class ChooserTargetService extends android.service.chooser.ChooserTargetService {
    private static final Logger LOGGER = Logger.getLogger(ChooserTargetService.class.getName());

    /**
     * Tries the path plus ".jpg", then plus ".png" if that file is missing, e.g. "/x/r" becomes
     * "/x/r.jpg" or "/x/r.png". A load failure is logged and the launcher icon is used. Null is
     * returned only if even that icon cannot be created.
     */
    private static ChooserTarget createChooserTarget(AppFileRef fileRef) {

        Bitmap bitmap = null;
        try {
            File file = new File(fileRef.getFile().getPath() + ".jpg");
            if(!file.exists())
                file = new File(fileRef.getFile().getPath() + ".png");
            bitmap = BitmapUtils.decodeFileFully(file);
        } catch (FileNotFoundException e) {
            LOGGER.warning("renderer chooser target: failed to load bitmap: " + e);
        }

        Icon icon = null;
        if(bitmap != null) {
            icon = Icon.createWithBitmap(bitmap);
            if(icon == null)
                LOGGER.warning("renderer chooser target: failed to create icon for " + fileRef.alias);
        }

        if(icon == null) {
            icon = Icon.createWithResource(BubbleUpnpApp.getInstance(), R.drawable.ic_launcher);
            if(icon == null) {
                LOGGER.warning("renderer chooser target: failed to create default icon for " + fileRef.alias);
                return null;
            }
        }

        Bundle bundle = new Bundle();
        bundle.putString("renderer_udn", fileRef.fileName);
        // Every target gets the same score of 1.
        return new ChooserTarget(fileRef.alias, icon, 1f, new ComponentName(BubbleUpnpApp.getInstance(), MainActivity.class), bundle);
    }

    @Override
    public List<ChooserTarget> onGetChooserTargets(ComponentName componentName, IntentFilter intentFilter) {
        List<ChooserTarget> targets = new ArrayList<>();

        if(ControlPrefsActivity.isDirectShareEnabled(BubbleUpnpApp.getInstance())) {
            List<AppFileRef> fileRefs = new ArrayList<>(AppUtils.loadRendererChooserTargets().values());
            // Targets are offered in reverse of the map's value order; refs whose target is null
            // are dropped.
            Collections.reverse(fileRefs);
            for (AppFileRef fileRef : fileRefs) {
                ChooserTarget target = createChooserTarget(fileRef);
                if(target != null)
                    targets.add(target);
            }
        }

        return targets;
    }
}
