package com.evvera.android.bubbleupnp.mediaserver;

import org.jupnp.support.xmicrosoft.AbstractMediaReceiverRegistrarService;

/**
 * The X_MS_MediaReceiverRegistrar service Xbox and Windows Media clients ask before browsing:
 * every device is authorized and validated.
 */
public class MediaReceiverRegistrarServiceImpl extends AbstractMediaReceiverRegistrarService {
}
