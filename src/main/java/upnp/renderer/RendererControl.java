/*
 * Declares the playback side a renderer offers: transport control, current and next track, volume
 * and mute, power state and shutdown. It also registers five listener kinds for metadata,
 * position, length, transport state and volume changes.
 */
package upnp.renderer;

import com.evvera.upnp.linn.Player.TransportState2;
import com.evvera.upnp.openhome.service.CredentialsService;

/**
 * Playback controls driven by OpenHomeServices, whose setStandby and shutdown forward straight to
 * setPowerState and shutdown.
 */
public interface RendererControl {

	public interface MetadataListener {
		public void onMetadataChanged(String trackMetaData, String trackUri, TransportState2 state);
	}

	/**
	 * Declares the same OnPlayingLengthChanged(long) as PlayingLengthListener, so a class
	 * implementing both needs one method that serves both.
	 */
	public interface PlaybackProgressListener {
		public void OnPlayingPositionChanged(long position);
		public void OnPlayingLengthChanged(long length);
	}

	public interface PlayingLengthListener {
		public void OnPlayingLengthChanged(long length);
	}

	/**
	 * The three callbacks share one interface, so a transport listener must handle stop, track
	 * advance and pause together.
	 */
	public interface TransportStateListener {
		public void onStoppedChanged(boolean stopped);
		public void onTrackAdvance();
		public void onPausedChanged(boolean paused);
	}

	public interface VolumeListener {
		public void onVolumeChanged(long volume);
		public void onMuteChanged(boolean mute);
	}

	void addLengthListener(PlayingLengthListener listener);
	void addMetadataListener(MetadataListener listener);
	void addProgressListener(PlaybackProgressListener listener);
	void addStateListener(TransportStateListener listener);
	void addVolumeListener(VolumeListener listener);
	long getMaxVolume();
	String getTrackUri();
	String getTransportState();
	long getVolume();
	boolean isMute();
	void pause() throws Exception;
	void seek(long msSeconds) throws Exception;
	void setTrack(String uri, String metadata);
	void setCredentialsService(CredentialsService credentialsService);
	void setNextTrack(String uri, String metadata);
	void setMute(boolean mute) throws Exception;
	void play(boolean withAction) throws Exception;
	void setPowerState(boolean standby);
	void setVolume(long volume) throws Exception;
	void shutdown();
	void stop() throws Exception;
}
