/*
 * Puts together jUPnP local devices that answer only a small part of the OpenHome services of a
 * real Linn DS. State sits in plain fields, and the Radio's presets come only from addChannel.
 * getChannelId and getTransportState read back just what the last SetId, Play, Pause or Stop call
 * stored.
 */
package openhomeplayer;

import com.evvera.upnp.common.ServiceHolder;
import com.evvera.upnp.openhome.service.OpenHomeService;
import com.evvera.upnp.openhome.service.ProductService;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.ValidationException;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.meta.ManufacturerDetails;
import org.jupnp.model.meta.ModelDetails;
import org.jupnp.model.types.DeviceType;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UDN;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Stand-in for a Linn network player (the real one can't be had here), as an OpenHome control
 * point sees it: a Product service whose sources are its Playlist (left empty) and its Radio, a Time, a Volume, and a Radio
 * service holding the preset channels it is given (IdArray, ReadList, SetId, Play/Pause/Stop), and any more
 * OpenHome services it is given (a Songcast Receiver or Sender); and a Linn preamp (Product and Volume only).
 * It renders nothing: the chosen channel and the transport state are what it reports.
 */
public class RadioPlayerDevice {
    public final LocalDevice device;
    final Map<Long, String[]> channels = new LinkedHashMap<>();
    private final ServiceHolder<Radio> radio;

    @SuppressWarnings("unchecked")
    public RadioPlayerDevice(String room) throws ValidationException {
        this(room, new LocalService[0]);
    }

    /** One with more OpenHome services (a Songcast Receiver or Sender, say). */
    public RadioPlayerDevice(String room, LocalService<?>... more) throws ValidationException {
        DeviceDetails details = new DeviceDetails(room, new ManufacturerDetails("Linn"), new ModelDetails("DS"));
        LocalService<ProductService> product = service(ProductService.class, manager -> new Product(manager, details, room));
        LocalService<Radio> radioService = service(Radio.class, Radio::new);
        radio = (ServiceHolder<Radio>) radioService.getManager();
        device = new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("Radio " + room).getBytes()))),
                new DeviceType("linn-co-uk", "Source", 1), details,
                java.util.stream.Stream.concat(java.util.stream.Stream.of(product, service(Playlist.class, Playlist::new), service(Time.class, Time::new), service(Volume.class, Volume::new), radioService),
                        java.util.stream.Stream.of(more)).toArray(LocalService[]::new));
    }

    /** A Linn preamp of the room: a Product and a Volume, no Playlist (the DS of its room is turned up on it). */
    public static LocalDevice preamp(String room) throws ValidationException {
        DeviceDetails details = new DeviceDetails(room + " preamp", new ManufacturerDetails("Linn"), new ModelDetails("Preamp"));
        return new LocalDevice(new DeviceIdentity(new UDN(UUID.nameUUIDFromBytes(("Preamp " + room).getBytes()))), new DeviceType("linn-co-uk", "Preamp", 1), details,
                new LocalService[]{service(ProductService.class, manager -> new Product(manager, details, room)), service(Volume.class, Volume::new)});
    }

    private static <T> LocalService<T> service(Class<T> type, Function<ServiceManager, T> create) {
        LocalService<T> service = new AnnotationLocalServiceBinder().read(type);
        service.setManager(new ServiceHolder<T>(service) {
            @Override
            protected T createServiceInstance() {
                return create.apply(this);
            }
        });
        return service;
    }

    /** Stores a preset (as the player's owner sets them up) under the next id. */
    public synchronized void addChannel(String title, String uri) {
        channels.put((long) channels.size() + 1, new String[]{title, uri});
        radio.getImplementation().channelsChanged();
    }

    /** The channel's id, and whether it plays. */
    public long getChannelId() {
        return radio.getImplementation().id.getValue();
    }

    public String getTransportState() {
        return radio.getImplementation().transportState;
    }

    /** Its sources: the Playlist (index 0) and the Radio (index 1), which it is switched to. */
    static class Product extends ProductService {
        Product(ServiceManager manager, DeviceDetails details, String room) {
            super(manager, null, details, room, "DS");
            sourceCount = new UnsignedIntegerFourBytes(2);
            sourceIndex = new UnsignedIntegerFourBytes(1);
            sourceXml = "<SourceList><Source><Name>Playlist</Name><Type>Playlist</Type><Visible>true</Visible></Source>"
                    + "<Source><Name>Radio</Name><Type>Radio</Type><Visible>true</Visible></Source></SourceList>";
        }

        @Override
        public void setSourceIndex(UnsignedIntegerFourBytes value) throws ActionException {
            if (value.getValue() > 1)
                throw new ActionException(ErrorCode.ARGUMENT_VALUE_OUT_OF_RANGE, "Source index out of range: " + value);
            sourceIndex = value;
            firePropertyChange("SourceIndex");
        }
    }

    /** Its playlist, kept empty: this player is only listened to through its Radio. */
    @UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Playlist"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Playlist", version = 1))
    public static class Playlist extends OpenHomeService {
        @UpnpStateVariable protected String transportState = "Stopped";
        @UpnpStateVariable protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        @UpnpStateVariable protected byte[] idArray = new byte[0];
        @UpnpStateVariable protected boolean repeat;
        @UpnpStateVariable protected boolean shuffle;
        @UpnpStateVariable(sendEvents = false) protected UnsignedIntegerFourBytes idArrayToken = new UnsignedIntegerFourBytes(0);

        Playlist(ServiceManager manager) {
            super(manager, null);
        }

        /**
         * Only IdArray is bound, and it always answers token 0 and an empty array; the OpenHome
         * Playlist service of a real DS also has actions such as Read, ReadList, Insert, Play and
         * SeekId, which are missing here.
         */
        @UpnpAction(out = {
                @UpnpOutputArgument(name = "Token", stateVariable = "IdArrayToken"),
                @UpnpOutputArgument(name = "Array", stateVariable = "IdArray")})
        public void idArray() {}
    }

    /** Its clock: nothing is timed, as a radio stream has no length. */
    @UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Time"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Time", version = 1))
    public static class Time extends OpenHomeService {
        @UpnpStateVariable protected UnsignedIntegerFourBytes trackCount = new UnsignedIntegerFourBytes(0);
        @UpnpStateVariable protected UnsignedIntegerFourBytes duration = new UnsignedIntegerFourBytes(0);
        @UpnpStateVariable protected UnsignedIntegerFourBytes seconds = new UnsignedIntegerFourBytes(0);

        Time(ServiceManager manager) {
            super(manager, null);
        }

        /**
         * TrackCount, Duration and Seconds stay 0 here even while the Radio plays, whereas an
         * OpenHome Time service counts Seconds up during playback.
         */
        @UpnpAction(out = {
                @UpnpOutputArgument(name = "TrackCount", stateVariable = "TrackCount"),
                @UpnpOutputArgument(name = "Duration", stateVariable = "Duration"),
                @UpnpOutputArgument(name = "Seconds", stateVariable = "Seconds")})
        public void time() {}
    }

    /** Its volume: set and muted as asked. */
    @UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Volume"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Volume", version = 1))
    public static class Volume extends OpenHomeService {
        @UpnpStateVariable protected UnsignedIntegerFourBytes volume = new UnsignedIntegerFourBytes(30);
        @UpnpStateVariable protected boolean mute;
        @UpnpStateVariable(sendEvents = false) protected UnsignedIntegerFourBytes volumeMax = new UnsignedIntegerFourBytes(100);

        Volume(ServiceManager manager) {
            super(manager, null);
        }

        /**
         * Only Characteristics, SetVolume and SetMute are bound; OpenHome's VolumeInc, VolumeDec,
         * Volume and Mute actions are missing, and SetVolume here stores any value, including one
         * above VolumeMax (100).
         */
        @UpnpAction(out = @UpnpOutputArgument(name = "VolumeMax", stateVariable = "VolumeMax"))
        public void characteristics() {}

        @UpnpAction
        public void setVolume(@UpnpInputArgument(name = "Value", stateVariable = "Volume") UnsignedIntegerFourBytes value) {
            volume = value;
            firePropertyChange("Volume");
        }

        @UpnpAction
        public void setMute(@UpnpInputArgument(name = "Value", stateVariable = "Mute") boolean value) {
            mute = value;
            firePropertyChange("Mute");
        }
    }

    /**
     * Of OpenHome's Radio actions only ReadList, SetId, Play, Pause and Stop are bound here;
     * IdArray, Read, Channel, Id and TransportState are missing, so a control point learns the
     * ids, the chosen id and the transport state only from events.
     */
    @UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Radio"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Radio", version = 1))
    public class Radio extends OpenHomeService {
        @UpnpStateVariable protected String transportState = "Stopped";
        @UpnpStateVariable protected UnsignedIntegerFourBytes id = new UnsignedIntegerFourBytes(0);
        @UpnpStateVariable protected byte[] idArray = new byte[0];
        @UpnpStateVariable protected String uri = "";
        @UpnpStateVariable(sendEvents = false) protected String idList = "";
        @UpnpStateVariable(sendEvents = false) protected String channelList = "";

        Radio(ServiceManager manager) {
            super(manager, null);
        }

        void channelsChanged() {
            synchronized (RadioPlayerDevice.this) {
                ByteBuffer ids = ByteBuffer.allocate(4 * channels.size());
                for (long channel : channels.keySet())
                    ids.putInt((int) channel);
                idArray = ids.array();
            }
            changed();
        }

        @UpnpAction(out = @UpnpOutputArgument(name = "ChannelList", stateVariable = "ChannelList"))
        public String readList(@UpnpInputArgument(name = "IdList", stateVariable = "IdList") String ids) {
            StringBuilder list = new StringBuilder("<ChannelList>");
            for (String channel : ids.trim().split("\\s+")) {
                String[] preset = channel.isEmpty() ? null : channels.get(Long.parseLong(channel));
                if (preset != null)
                    list.append("<Entry><Id>").append(channel).append("</Id><Uri>").append(escape(preset[1]))
                            .append("</Uri><Metadata>").append(escape(didl(channel, preset[0], preset[1]))).append("</Metadata></Entry>");
            }
            return list.append("</ChannelList>").toString();
        }

        @UpnpAction
        public void setId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes value,
                          @UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri) throws ActionException {
            if (!channels.containsKey(value.getValue()))
                throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "No such channel id: " + value);
            id = value;
            this.uri = uri;
            changed();
        }

        @UpnpAction
        public void play() throws ActionException {
            if (id.getValue() == 0)
                throw new ActionException(ErrorCode.ACTION_FAILED, "No channel");
            setTransportState("Playing");
        }

        @UpnpAction
        public void pause() {
            setTransportState("Paused");
        }

        @UpnpAction
        public void stop() {
            setTransportState("Stopped");
        }

        private void setTransportState(String state) {
            transportState = state;
            changed();
        }

        /** Each of its events carries the channels, the chosen one and the transport state. */
        private void changed() {
            firePropertyChange("IdArray,TransportState,Id");
        }
    }

    static String didl(String id, String title, String uri) {
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
                + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\"><item id=\"" + id + "\" parentID=\"0\" restricted=\"1\"><dc:title>"
                + escape(title) + "</dc:title><upnp:class>object.item.audioItem.audioBroadcast</upnp:class>"
                + "<res protocolInfo=\"http-get:*:audio/mpeg:*\">" + escape(uri) + "</res></item></DIDL-Lite>";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
