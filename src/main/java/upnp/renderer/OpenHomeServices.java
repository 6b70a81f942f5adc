/*
 * Assembles one UPnP LocalDevice from annotated service classes. The constructor reads each
 * service class with jUPnP's annotation binder and gives its LocalService a ServiceHolder. Each
 * holder's createServiceInstance builds the implementation from the RendererControl, the settings
 * and the other constructor arguments. The device is then built from the services array. Holders
 * for the product, playlist and credentials services are kept in fields, and the public methods
 * forward through them, or straight to the RendererControl, to the implementations.
 */
package upnp.renderer;

import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;
import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.Listener;
import com.evvera.upnp.common.ServiceHolder;
import com.evvera.upnp.openhome.service.CredentialsProvider;
import com.evvera.upnp.openhome.service.CredentialsService;
import com.evvera.upnp.openhome.service.InfoService;
import com.evvera.upnp.openhome.service.PlaylistService;
import com.evvera.upnp.openhome.service.ProductService;
import com.evvera.upnp.openhome.service.RadioService;
import com.evvera.upnp.openhome.service.ReceiverService;
import com.evvera.upnp.openhome.service.SenderService;
import com.evvera.upnp.openhome.service.TimeService;
import com.evvera.upnp.openhome.service.VolumeService;

import java.util.logging.Logger;

import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.Icon;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDN;

/**
 * Builds the services of one device and passes them to its LocalDevice. Three holders are kept as fields so that
 * later calls can reach their service objects.
 */
public class OpenHomeServices {

    /**
     * Given only to the CredentialsService built in the constructor; it has add and remove
     * callbacks per provider and two lookups, one by id and one by provider.
     */
    public interface CredentialsStore {
        void onCredentialsAdded(CredentialsProvider c);
        void onCredentialsRemoved(CredentialsProvider c);

        Object getCredentialsFor(String id);
        CredentialsData fetchCredentials(CredentialsProvider c);

        /** The device's key pair, the same after a restart so that kept passwords still decrypt; null for a new one. */
        default java.security.KeyPair getKeyPair() {
            return null;
        }
    }

    /**
     * Pairs a uid with raw bytes. The constructor keeps the caller's array itself, not a copy, and
     * both fields stay public and writable.
     */
    public static class CredentialsData {
        public CredentialsData(String uid, byte[] data) {
            this.uid = uid;
            this.data = data;
        }
        public String uid;
        public byte[] data;
    }

    /**
     * Reaches the PlaylistService only through setConfigPersister.
     */
    public static interface ConfigPersister {
        void setEnabled(boolean enabled);
        void setAutoSave(boolean autoSave);
        void setVersion(long version);
        String getPath();
    }

    /**
     * Stream settings handed to the info, playlist and credentials services; the Device given to
     * the constructor goes straight to the StreamUrlResolver superclass.
     */
    public static abstract class RendererSettings extends AbstractRenderer.StreamUrlResolver {
        public RendererSettings(org.jupnp.model.meta.Device service) {
            super(service);
        }
        public abstract String getServerUrl();
        /**
         * The address the FFmpeg decoder serves the current track under, or null when the track
         * is not decoded.
         */
        public abstract String getDecodeUri();
        public abstract boolean isSupportedFormat(String mime);
        public abstract BubbleUPnPServer.FFmpegPCMDecodeREST getDecoder();
        public abstract BubbleUPnPServer.FFmpegPCMDecodeREST getTranscoder();
        abstract public String buildStreamUrl(String mime,
                int feature,
                String uri, String urlBase);
    }

    static {
        Logger.getLogger(OpenHomeServices.class.getName());
    }

    /**
     * Holds the ProductService. setRoom goes through it.
     */
    final ServiceManager<ProductService> productServiceManager;
    /**
     * Holds the PlaylistService, which shutdown and most setters below use.
     */
    final ServiceManager<PlaylistService> playlistServiceManager;
    /**
     * Holds the CredentialsService; setCredentials goes through it, and the same holder is the
     * credentials LocalService's manager.
     */
    final ServiceManager<CredentialsService> credentialsService;
    /**
     * Built once, as the last step of the constructor, and returned as is by getUpnpService.
     */
    protected final LocalDevice device;
    /**
     * The rc argument, the same object handed to every service implementation the holders create.
     */
    protected final RendererControl renderer;

    /**
     * ValidationException can come from the LocalDevice constructor at the end, which jUPnP uses
     * to check the device model; every holder is built before that point.
     */
    public OpenHomeServices(UDN udn, DeviceDetails details, Icon[] icons,
            String room, String productName,
            final RendererControl rc, final RendererSettings rs,
            final CredentialsStore credentialsStore)
                    throws ValidationException {

        this.renderer = rc;

        // One binder reads every service class, turning its UPnP annotations into a LocalService
        // description.
        final org.jupnp.binding.LocalServiceBinder binder = new org.jupnp.binding.annotations.AnnotationLocalServiceBinder();

        final LocalService productService = binder.read(ProductService.class);
        // Each holder creates its service in createServiceInstance() from the captured constructor arguments, so the
        // values passed in here are the ones that service sees.
        productServiceManager = new ServiceHolder<ProductService>(productService) {
            @Override
            protected ProductService createServiceInstance() throws Exception {
                return new ProductService(this, rc, details, room, productName);
            }
        };
        // The field and the LocalService share this holder, so setRoom goes through the same
        // holder that UPnP actions on the product service use.
        productService.setManager(productServiceManager);

        final LocalService volumeService = binder.read(VolumeService.class);
        // Only the volume, playlist and credentials holders override getLockTimeoutMillis(): 2000, 10000 and 2000.
        // The rest keep the inherited getLockTimeoutMillis().
        volumeService.setManager(new ServiceHolder<VolumeService>(volumeService) {
            @Override
            protected int getLockTimeoutMillis() {
                return 2000;
            }
            @Override
            protected VolumeService createServiceInstance() throws Exception {
                // Each holder passes itself as the first argument, so a service can reach its own
                // manager.
                return new VolumeService(this, rc);
            }
        });

        final LocalService timeService = binder.read(TimeService.class);
        timeService.setManager(new ServiceHolder<TimeService>(timeService) {
            @Override
            protected TimeService createServiceInstance() throws Exception {
                return new TimeService(this, rc);
            }
        });

        final LocalService infoService = binder.read(InfoService.class);
        infoService.setManager(new ServiceHolder<InfoService>(infoService) {
            @Override
            protected InfoService createServiceInstance() throws Exception {
                // Besides rc, this service also gets rs, as do the playlist and credentials
                // services.
                return new InfoService(this, rc, rs);
            }
        });

        final LocalService playlistLocalService = binder.read(PlaylistService.class);
        playlistServiceManager = new ServiceHolder<PlaylistService>(playlistLocalService) {
            @Override
            protected int getLockTimeoutMillis() {
                return 10000;
            }
            @Override
            protected PlaylistService createServiceInstance() throws Exception {
                return new PlaylistService(this, rc, rs);
            }
        };
        // As with the product service, the field and the LocalService share one holder.
        playlistLocalService.setManager(playlistServiceManager);

        final LocalService radioService = binder.read(RadioService.class);
        radioService.setManager(new ServiceHolder<RadioService>(radioService) {
            @Override
            protected RadioService createServiceInstance() throws Exception {
                return new RadioService(this, rc);
            }
        });

        final LocalService senderService = binder.read(SenderService.class);
        senderService.setManager(new ServiceHolder<SenderService>(senderService) {
            @Override
            protected SenderService createServiceInstance() throws Exception {
                return new SenderService(this, rc);
            }
        });

        final LocalService receiverService = binder.read(ReceiverService.class);
        receiverService.setManager(new ServiceHolder<ReceiverService>(receiverService) {
            @Override
            protected ReceiverService createServiceInstance() throws Exception {
                return new ReceiverService(this, rc);
            }
        });

        final LocalService credentialService = binder.read(CredentialsService.class);
        credentialsService = new ServiceHolder<CredentialsService>(credentialService) {
            @Override
            protected int getLockTimeoutMillis() {
                return 2000;
            }
            @Override
            protected CredentialsService createServiceInstance() throws Exception {
                // Only this service receives credentialsStore.
                return new CredentialsService(this, rc, rs, credentialsStore);
            }
        };
        credentialService.setManager(credentialsService);

        // The device gets these six LocalServices in this order, each with its manager already set
        // above.
        LocalService[] services = new LocalService[] {
                productService,
                volumeService,
                timeService,
                infoService,
                playlistLocalService,
                credentialService
        };

        // DeviceType takes namespace, type and version, so the device advertises itself as a
        // Source device of version 1.
        device = new LocalDevice(
                new DeviceIdentity(udn),
                new org.jupnp.model.types.DeviceType("linn-co-uk", "Source", 1),
                details,
                icons,
                services
                );
    }

    public LocalDevice getUpnpService() {
        return device;
    }

    /**
     * The renderer is shut down first; if it throws, the exception propagates and the playlist
     * implementation is not shut down.
     */
    public void shutdown() {
        renderer.shutdown();
        playlistServiceManager.getImplementation().shutdown();
    }

    /**
     * Returns the playlist service's load result unchanged; rewriter is passed on as given.
     */
    public boolean loadPlaylist(String url, org.jupnp.registry.Registry rewriter) {
        return playlistServiceManager.getImplementation().load(url, rewriter);
    }

    public void setConfigPersister(ConfigPersister configPersister) {
        playlistServiceManager.getImplementation().setConfigPersister(configPersister);
    }

    /**
     * Both strings go unchanged to setCredentialsAudioQuality on the credentials implementation.
     */
    public void setCredentials(String uid, String data) {
        credentialsService.getImplementation().setCredentialsAudioQuality(uid, data);
    }

    /**
     * The flag goes straight to setPowerState without passing through any service.
     */
    public void setStandby(boolean standby) {
        renderer.setPowerState(standby);
    }

    /**
     * Only the playlist implementation receives the listener.
     */
    public void setOnActionListener(Listener onActionListener) {
        playlistServiceManager.getImplementation().setOnActionListener(onActionListener);
    }

    public void setRoom(String room) {
        productServiceManager.getImplementation().setRoom(room);
    }

    /**
     * The id goes to the playlist implementation only.
     */
    public void setTrackId(long value) {
        playlistServiceManager.getImplementation().setTrackId(value);
    }
}
