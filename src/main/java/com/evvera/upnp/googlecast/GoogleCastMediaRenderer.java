/*
 * Builds a local UPnP MediaRenderer device whose AVTransport and RenderingControl services forward
 * to one CastRenderer created here, alongside a ConnectionManager that advertises the supported
 * MIME types. Each of the two stateful services shares its LastChange object with CastRenderer,
 * and a background thread fires both bindings' LastChange every 500 ms. The constructor reads the
 * service descriptors, attaches each manager, adjusts the Volume range, loads an icon and
 * assembles the LocalDevice, starting the polling thread last. start() then calls state.tryJoin(),
 * and stop() cancels the polling thread before shutting state down.
 */
package com.evvera.upnp.googlecast;

import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import app.audio.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;

import app.audio.AudioFormats;
import app.audio.AudioUtils;
import app.audio.EmbeddedPicture;

import cz.msebera.android.httpclient.client.HttpClient;

import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.connectionmanager.ConnectionManagerService;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.lastchange.LastChangeAwareServiceManager;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.ProtocolInfos;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;

import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.StateVariable;
import org.jupnp.model.meta.StateVariableAllowedValueRange;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;

/**
 * The Class GoogleCastMediaRenderer.
 */
public class GoogleCastMediaRenderer {

  /** The Constant LOG. */
  private final static Logger LOG = Logger.getLogger(GoogleCastMediaRenderer.class.getName());

  /** Creates the service descriptors. */
  protected final org.jupnp.binding.LocalServiceBinder upnpService;

  /** The av transport last change. */
  protected final LastChange avTransportLastChange;

  /** The rendering control last change. */
  protected final LastChange renderingControlLastChange;

  /** The state. */
  protected final CastRenderer state;

  /** The host. */
  protected final String host;

  /** The friendly name. */
  protected final String friendlyName;

  /** The http client. */
  protected final HttpClient httpClient;

  /** AVTransport service. */
  protected final AvTransportBinding avTransportBinding;

  /** The rendering control binding. */
  protected final LastChangeAwareServiceManager<GoogleCastRenderingControl> renderingControlBinding;

  /** The connection manager binding. */
  protected final org.jupnp.model.ServiceManager<ConnectionManagerService> connectionManagerBinding;

  /** The device descriptor. */
  protected final LocalDevice deviceDescriptor;

  /** The cast task. */
  private Future<?> castTask;

  /**
   * Instantiates a new google cast media renderer.
   *
   * @param host
   *            the host
   * @param name
   *            the name
   * @throws n_2
   *             if the device cannot be created
   */
  public GoogleCastMediaRenderer(String host, int port, String friendlyName, String name, String udn, String modelName,
      String iconUrl, boolean extendedSupport, String appId, java.util.function.Supplier<BubbleUPnPServer> bubbleUPnPServer, HttpClient httpClient,
      String bubbleUPnPServerAddress, int bubbleUPnPServerPort, boolean localMediaServerSupport) throws ValidationException {
    // One annotation binder reads both the ConnectionManager and RenderingControl descriptors;
    // AVTransport gets its own binder subclass below so it can drop an action.
    this.upnpService = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder();
    // Each LastChange is handed both to CastRenderer and to the matching service instance, so both
    // sides use the same object.
    this.avTransportLastChange = new LastChange(new AVTransportLastChangeParser());
    this.renderingControlLastChange = new LastChange(new RenderingControlLastChangeParser());
    this.host = host;
    this.friendlyName = friendlyName;
    this.httpClient = httpClient;

    // state is created before the services since the volume range step below reads
    // state.getMaxVolume() and the AVTransport and RenderingControl instances are built around it.
    state = new CastRenderer(udn, host, port, friendlyName, extendedSupport, appId, bubbleUPnPServer, httpClient,
        bubbleUPnPServerAddress, localMediaServerSupport, avTransportLastChange, renderingControlLastChange);

    // ConnectionManager
    LocalService<ConnectionManagerService> connectionManagerService = upnpService
        .read(ConnectionManagerService.class);
    // All three bindings return the same 30000 from getLockTimeoutMillis().
    connectionManagerBinding = new org.jupnp.model.DefaultServiceManager<ConnectionManagerService>(connectionManagerService) {

      @Override
      protected int getLockTimeoutMillis() {
        // 30000 ms gives a 30 second lock timeout for calls into this service.
        return 30000;
      }

      @Override
      protected ConnectionManagerService createServiceInstance() throws Exception {
        // The supplier is queried when the manager creates the instance, not when this renderer is
        // constructed, and its answer fills the extendedSupport argument of buildProtocolInfos;
        // the source list is an empty ProtocolInfos, so only sink formats are advertised.
        return new ConnectionManagerService(new ProtocolInfos(), buildProtocolInfos(localMediaServerSupport,
            bubbleUPnPServer.get() != null));
      }
    };
    connectionManagerService.setManager(connectionManagerBinding);

    // AVTransport
    LocalService<GoogleCastAVTransport> avTransportResource = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder() {
      @Override
      protected boolean isActionExcluded(org.jupnp.model.meta.Action action) {

        // Returning true for SetNextAVTransportURI leaves that action out of the descriptor, so it
        // is not advertised even though GoogleCastAVTransport overrides it with an empty body.
        if (action.getName().equals("SetNextAVTransportURI"))
          return true;

        return false;
      }
    }.read(GoogleCastAVTransport.class);
    // AvTransportBinding already calls init() in its constructor; this anonymous subclass only
    // supplies how the service instance is created.
    avTransportBinding = new AvTransportBinding(avTransportResource) {
      @Override
      protected GoogleCastAVTransport createServiceInstance() throws Exception {
        return new GoogleCastAVTransport(avTransportLastChange, state);
      }
    };
    avTransportResource.setManager(avTransportBinding);

    // RenderingControl
    LocalService<GoogleCastRenderingControl> renderingControlResource = upnpService
        .read(GoogleCastRenderingControl.class);
    // RenderingControl uses a plain LastChangeAwareServiceManager with its own parser, and the
    // polling thread fires it together with the AVTransport binding.
    renderingControlBinding = new LastChangeAwareServiceManager<GoogleCastRenderingControl>(renderingControlResource,
        new RenderingControlLastChangeParser()) {
      @Override
      protected int getLockTimeoutMillis() {
        return 30000;
      }

      @Override
      protected GoogleCastRenderingControl createServiceInstance() throws Exception {
        return new GoogleCastRenderingControl(renderingControlLastChange, state);
      }
    };

    // update volume range
    StateVariable volumeVariable = renderingControlResource.getStateVariable("Volume");
    // The top of the Volume variable's allowed range is set to state.getMaxVolume() before the
    // manager is attached, so the advertised maximum comes from state; a missing variable or range
    // only logs a warning and the descriptor is used as read.
    if (volumeVariable != null) {
      StateVariableAllowedValueRange allowedValueRange = volumeVariable.getTypeDetails().getAllowedValueRange();
      if (allowedValueRange != null) {
        long curMaxVolume = state.getMaxVolume();
        org.jupnp.model.meta.StateVariableAllowedValueRanges.setMaximum(allowedValueRange, curMaxVolume);
        logInfo("max volume: " + curMaxVolume);
      } else
        logWarning("cannot find range for Volume variable in RenderingControl service (should never happen)");
    } else
      logWarning("cannot find Volume variable in RenderingControl service (should never happen)");

    renderingControlResource.setManager(renderingControlBinding);

    // icon

    Icon[] icons = null;

    Icon iconFromUrl = createIcon(iconUrl);

    // icons stays null when createIcon finds neither the remote icon nor the bundled resource.
    if (iconFromUrl != null)
      icons = new Icon[] { iconFromUrl };

    URI presentationUri = null;

    if (bubbleUPnPServerAddress != null && bubbleUPnPServerPort > 0) {
      try {
        presentationUri = new URI("http", null, bubbleUPnPServerAddress, bubbleUPnPServerPort, null, null, null);
      } catch (URISyntaxException e) {
      }
    }

    // create device descriptor
    this.deviceDescriptor = new LocalDevice(new DeviceIdentity(org.jupnp.android.AndroidUDN.uniqueSystemIdentifier(udn)), new UDADeviceType(
        "MediaRenderer", 1), new DeviceDetails(null, name, new ManufacturerDetails("SampleCast", "http://samplecast.example"),
        new org.jupnp.model.meta.ModelDetails("SampleCast Google Cast DLNA renderer", "SampleCast Google Cast DLNA renderer", modelName, ""),
        modelName, null, presentationUri, new org.jupnp.model.types.DLNADoc[] { org.jupnp.model.types.DLNADoc.valueOf("DMR-1.50") }, null), icons,
        new LocalService[] { avTransportResource, renderingControlResource, connectionManagerService });

    // Started last because the loop calls fireLastChange() on both LastChange bindings, which must already be
    // assigned.
    startPollingThread();
  }

  /**
   * Creates the icon.
   *
   * @param iconUrl
   *            the icon url
   * @return the icon
   */
  private Icon createIcon(String iconUrl) {
    if (iconUrl != null) {
      if (iconUrl.startsWith("/")) {
        try {
          byte[] iconBytes = httpClient.execute(new cz.msebera.android.httpclient.client.methods.HttpGet(String.format("http://%s:8008%s", host, iconUrl)),
              new HttpUtils.ByteArrayHandler());
          EmbeddedPicture picture = new EmbeddedPicture(iconBytes);
          return new Icon(picture.getMimeType(), picture.getWidth(), picture.getHeight(), 32, "icon.png",
              iconBytes);
        } catch (Exception e) {
          // Any failure in download or decoding falls through to the bundled icon instead of
          // returning null.
          logWarning("retrieving icon failed: " + e);
        }
      }
    }

    // The fallback resource is resolved relative to this class's package and declared as a 256x256
    // PNG without reading its real dimensions.
    InputStream is = getClass().getResourceAsStream("bubbleupnp.png");
    if (is != null)
      try {
        return new Icon("image/png", 256, 256, 32, "icon.png", is);
      } catch (IOException e) {
        logWarning("could not load icon: " + e);
      }
    else
      logWarning("failed to open resource icon");

    return null;
  }

  /**
   * Prefixes a log message with the friendly name.
   * 
   * @param message
   *            the message
   * @return the prefixed message
   */
  private String formatLog(String message) {
    // With friendly name "Kitchen" and message "max volume: 100", the result is "Kitchen: max
    // volume: 100".
    return String.format("%s: %s", this.friendlyName, message);
  }

  /**
   * AVTransport polling binding.
   */
  class AvTransportBinding extends LastChangeAwareServiceManager<GoogleCastAVTransport> {

    /**
     * Instantiates a new service binding.
     *
     * @param serviceResource
     *            the service resource
     */
    public AvTransportBinding(LocalService<GoogleCastAVTransport> serviceResource) {
      super(serviceResource, new AVTransportLastChangeParser());
      // init() is called in the constructor, matching ServiceHolder.
      init();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.jupnp.model.DefaultServiceManager#getLockTimeoutMillis()
     */
    @Override
    protected int getLockTimeoutMillis() {
      return 30000;
    }
  }

  /**
   * Builds the protocol infos.
   *
   * @return the protocol infos
   */
  private ProtocolInfos buildProtocolInfos(boolean localMediaServerSupport, boolean extendedSupport) {
    // Order is kept throughout: with extendedSupport the 16- and 24-bit PCM types come first, then
    // each collected type or its aliases; 11 basic types plus 12 extended and 6 local-server ones
    // give 29 types before alias expansion, and duplicates are not removed.
    String[] basicMimeTypes = new String[] { "video/mp4", "audio/x-flac", "audio/x-wav", "audio/mpeg", "audio/mp1",
        "audio/aac", "audio/m4a", "audio/mp4", "audio/vorbis", "audio/x-ogg", "audio/x-scpls" };

    List<String> supportedMimeTypes = Arrays.asList(basicMimeTypes);
    List<String> mimeTypes = new ArrayList<String>(supportedMimeTypes);
    if (extendedSupport) {
      mimeTypes.addAll(Arrays.asList("audio/x-ms-wma", "audio/x-dff", "audio/x-dsf", "audio/opus", "audio/x-aiff",
          "audio/x-ape", "audio/x-monkeysaudio", "audio/x-wavpack", "audio/x-musepack", "audio/x-tak", "audio/amr",
          "audio/x-pn-realaudio"));
    }

    List<String> supportedMimeTypesWithAliases = new ArrayList<String>();
    if (extendedSupport) {
      supportedMimeTypesWithAliases.addAll(AudioUtils.getPcmMimeTypes(16));
      supportedMimeTypesWithAliases.addAll(AudioUtils.getPcmMimeTypes(24));
    }

    if (localMediaServerSupport)
      mimeTypes.addAll(Arrays.asList("image/gif", "image/bmp", "image/jpeg", "image/png", "video/webm",
          "video/x-matroska"));

    List<String> mimeAliases;
    for (String mime : mimeTypes) {
      // When AudioFormats knows aliases for a type, the aliases replace it, so the original string
      // is added only if it is among them.
      mimeAliases = AudioFormats.getMimeAliases(mime);
      if (mimeAliases == null)
        supportedMimeTypesWithAliases.add(mime);
      else
        supportedMimeTypesWithAliases.addAll(mimeAliases);
    }

    // One ProtocolInfo per final string, each parsed by MimeType.valueOf, so the array length
    // equals the list size.
    ProtocolInfo[] protocolInfos = new ProtocolInfo[supportedMimeTypesWithAliases.size()];
    org.jupnp.util.MimeType mimeProtocolInfo;
    for (int i = 0; i < supportedMimeTypesWithAliases.size(); i++) {
      mimeProtocolInfo = org.jupnp.util.MimeType.valueOf(supportedMimeTypesWithAliases.get(i));
      protocolInfos[i] = new ProtocolInfo(mimeProtocolInfo);
    }

    return new ProtocolInfos(protocolInfos);
  }

  /**
   * Log info.
   *
   * @param message
   *            the message
   */
  private void logInfo(String message) {
    LOG.info(formatLog(message));
  }

  /**
   * Log warning.
   *
   * @param message
   *            the message
   */
  private void logWarning(String message) {
    LOG.warning(formatLog(message));
  }

  /**
   * Gets the device descriptor.
   *
   * @return the device descriptor
   */
  public LocalDevice getDeviceDescriptor() {
    return deviceDescriptor;
  }

  public String getHost() {
    return host;
  }

  public String getFriendlyName() {
    return friendlyName;
  }

  /**
   * Start last change polling thread.
   */
  protected void startPollingThread() {
    org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder namedThreadFactoryBuilder = new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder();
    // The thread is named "Cast-LastChange: " followed by the friendly name, which also appears in
    // the start and stop log lines.
    namedThreadFactoryBuilder.namingPattern(String.format("Cast-LastChange: %s", friendlyName));
    ExecutorService executorService = Executors.newSingleThreadExecutor(namedThreadFactoryBuilder.build());

    castTask = executorService.submit(new Runnable() {

      @Override
      public void run() {
        String threadName = formatLog(Thread.currentThread().getName());

        logInfo(String.format("started %s thread", threadName));
        try {
          while (true) {
            try {
              // Both bindings are fired in each pass; if the AVTransport one throws, the
              // RenderingControl one is skipped for that pass, the exception is logged and polling
              // goes on.
              avTransportBinding.fireLastChange();
              renderingControlBinding.fireLastChange();
            } catch (Exception e) {
              logWarning(e.toString());
            }

            try {
              // Interrupting the thread, as stop() does with cancel(true), ends the loop here. An
              // interrupt raised during fireLastChange() stops the loop at the next sleep only while the
              // interrupt flag is still set.
              Thread.sleep(500);
            } catch (InterruptedException e) {
              break;
            }
          }
        } finally {
          logInfo(String.format("stopped %s thread", threadName));
        }
      }
    });

    // shutdown() right after submit lets the submitted loop keep running but accepts no further
    // tasks, so the executor's thread ends when the loop ends.
    executorService.shutdown();
  }

  /**
   * Stops device instance
   * 
   * @param needDisconnect
   */
  public void stop(boolean needDisconnect) {
    // cancel(true) interrupts the polling thread so its loop exits at the sleep; state is then
    // shut down with needDisconnect passed through.
    if (castTask != null)
      castTask.cancel(true);

    if (state != null) {
      state.shutdown(needDisconnect);
    }
  }

  /**
   * Starts the device instance
   * 
   * @throws AVTransportException
   */
  public void start() throws AVTransportException {
    // Joining is kept out of the constructor, so the descriptor exists before state.tryJoin()
    // runs; an AVTransportException from it reaches the caller.
    state.tryJoin();
  }
}
