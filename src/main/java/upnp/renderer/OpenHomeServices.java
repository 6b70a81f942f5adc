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

import s.c.a.i.j_2;
import s.c.a.i.n_2;
import s.c.a.i.t.d;
import s.c.a.i.t.e;
import s.c.a.i.t.f;
import s.c.a.i.t.g;
import s.c.a.i.t.h_2;
import s.c.a.i.x.f0;

/**
 * Builds the services of one device and passes them to g. Three holders are kept as fields so that
 * later calls can reach their service objects.
 */
public class OpenHomeServices {

    public interface CredentialsStore {
        void onCredentialsAdded(CredentialsProvider c);
        void onCredentialsRemoved(CredentialsProvider c);

        Object getCredentialsFor(String id);
        CredentialsData fetchCredentials(CredentialsProvider c);
    }

    /**
     * Fields are public and mutable. data keeps the very array passed in, so later changes to that
     * array show through.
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
     * Reaches the PlaylistService only through setConfigPersister2.
     */
    public static interface ConfigPersister {
        void setEnabled(boolean enabled);
        void setAutoSave(boolean autoSave);
        void setVersion(long version);
        String getPath2();
    }

    /**
     * The constructor only forwards the service to StreamUrlResolver.
     */
    public static abstract class RendererSettings extends AbstractRenderer.StreamUrlResolver {
        public RendererSettings(s.c.a.i.t.c service) {
            super(service);
        }
        public abstract String getServerUrl();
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
     * Holds the ProductService, not a PlaylistService. setRoom2 goes through it.
     */
    final j_2<ProductService> playlistService;
    /**
     * Holds the PlaylistService, which shutdown2 and most setters below use.
     */
    final j_2<PlaylistService> playlistService2;
    final j_2<CredentialsService> credentialsService;
    protected final g upnpService;
    protected final RendererControl renderer;

    /**
     * rc reaches every service. rs reaches only info, playlist and credentials, and
     * credentialsStore only credentials.
     */
    public OpenHomeServices(f0 serviceId, d deviceIdentity, f[] deviceTypes,
            String friendlyName, String manufacturer,
            final RendererControl rc, final RendererSettings rs,
            final CredentialsStore credentialsStore)
                    throws n_2 {

        this.renderer = rc;

        final s.c.a.f.a binder = new s.c.a.f.c.b();

        final h_2 productService = binder.a(ProductService.class);
        // Each holder creates its service in j() from the captured constructor arguments, so the
        // values passed in here are the ones that service sees.
        playlistService = new ServiceHolder<ProductService>(productService) {
            @Override
            protected ProductService j() throws Exception {
                return new ProductService(this, rc, deviceIdentity, friendlyName, manufacturer);
            }
        };
        productService.v(playlistService);

        final h_2 volumeService = binder.a(VolumeService.class);
        // Only the volume, playlist and credentials holders override k(): 2000, 10000 and 2000.
        // The rest keep the inherited k().
        volumeService.v(new ServiceHolder<VolumeService>(volumeService) {
            @Override
            protected int k() {
                return 2000;
            }
            @Override
            protected VolumeService j() throws Exception {
                return new VolumeService(this, rc);
            }
        });

        final h_2 timeService = binder.a(TimeService.class);
        timeService.v(new ServiceHolder<TimeService>(timeService) {
            @Override
            protected TimeService j() throws Exception {
                return new TimeService(this, rc);
            }
        });

        final h_2 infoService = binder.a(InfoService.class);
        infoService.v(new ServiceHolder<InfoService>(infoService) {
            @Override
            protected InfoService j() throws Exception {
                return new InfoService(this, rc, rs);
            }
        });

        final h_2 playlistLocalService = binder.a(PlaylistService.class);
        playlistService2 = new ServiceHolder<PlaylistService>(playlistLocalService) {
            @Override
            protected int k() {
                return 10000;
            }
            @Override
            protected PlaylistService j() throws Exception {
                return new PlaylistService(this, rc, rs);
            }
        };
        playlistLocalService.v(playlistService2);

        final h_2 radioService = binder.a(RadioService.class);
        radioService.v(new ServiceHolder<RadioService>(radioService) {
            @Override
            protected RadioService j() throws Exception {
                return new RadioService(this, rc);
            }
        });

        final h_2 senderService = binder.a(SenderService.class);
        senderService.v(new ServiceHolder<SenderService>(senderService) {
            @Override
            protected SenderService j() throws Exception {
                return new SenderService(this, rc);
            }
        });

        final h_2 receiverService = binder.a(ReceiverService.class);
        receiverService.v(new ServiceHolder<ReceiverService>(receiverService) {
            @Override
            protected ReceiverService j() throws Exception {
                return new ReceiverService(this, rc);
            }
        });

        final h_2 credentialService = binder.a(CredentialsService.class);
        credentialsService = new ServiceHolder<CredentialsService>(credentialService) {
            @Override
            protected int k() {
                return 2000;
            }
            @Override
            protected CredentialsService j() throws Exception {
                return new CredentialsService(this, rc, rs, credentialsStore);
            }
        };
        credentialService.v(credentialsService);

        h_2[] services = new h_2[] {
                productService,
                volumeService,
                timeService,
                infoService,
                playlistLocalService,
                credentialService
        };

        upnpService = new g(
                new e(serviceId),
                new s.c.a.i.x.m_2("linn-co-uk", "Source", 1),
                deviceIdentity,
                deviceTypes,
                services
                );

        upnpService.T(true);
    }

    public g getUpnpService() {
        return upnpService;
    }

    /**
     * The renderer is shut down before the playlist service.
     */
    public void shutdown2() {
        renderer.shutdown();
        playlistService2.e().shutdown();
    }

    public boolean loadPlaylist(String url, s.c.a.k.d rewriter) {
        return playlistService2.e().load(url, rewriter);
    }

    public void setConfigPersister2(ConfigPersister configPersister) {
        playlistService2.e().setConfigPersister(configPersister);
    }

    /**
     * uid and data go straight to the credentials service with no checks here.
     */
    public void setCredentials(String uid, String data) {
        credentialsService.e().setCredentialsAudioQuality(uid, data);
    }

    /**
     * standby is passed unchanged to setPowerState.
     */
    public void setStandby(boolean standby) {
        renderer.setPowerState(standby);
    }

    public void setOnActionListener2(Listener onActionListener) {
        playlistService2.e().setOnActionListener(onActionListener);
    }

    public void setRoom2(String room) {
        playlistService.e().setRoom(room);
    }

    public void setTrackId2(long value) {
        playlistService2.e().setTrackId(value);
    }
}
