/*
 * Runs the OpenHome Credentials service over a map of CredentialsProvider objects keyed by id. The
 * constructor loads or generates an RSA key pair, publishes the public half as PEM text and keeps
 * the private half for providers, which decrypt the passwords control points send. Providers come
 * from the store for the ids in KNOWN_IDS; each one added updates the space-separated Ids
 * variable, and any change a provider reports advances SequenceNumber. Actions look a provider up
 * by id and pass the call on, and rewriteUrlMetadata sends player URIs through the provider whose
 * scheme matches.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.NameValuePair;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import upnp.renderer.OpenHomeServices;
import upnp.renderer.RendererControl;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.model.ServiceManager;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Credentials service. Control points encrypt passwords with the public key it
 * publishes; each id (a streaming service) has a CredentialsProvider, got from the credentials
 * store, which decrypts them and logs in. Track URIs of a provider's scheme are rewritten by it
 * before the player gets them.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Credentials"), serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Credentials", version = 1))
public class CredentialsService extends OpenHomeService {

	/**
	 * The only ids the constructor asks the store for, so a provider with any other id never
	 * enters the map.
	 */
	static final String[] KNOWN_IDS = {"tidalhifi.com", "qobuz.com"};

	@UpnpStateVariable protected String ids = "";
	@UpnpStateVariable protected String publicKey;
	@UpnpStateVariable protected UnsignedIntegerFourBytes sequenceNumber = new UnsignedIntegerFourBytes(0);
	@UpnpStateVariable(sendEvents = false, name = "Id") protected String credentialId = "";
	@UpnpStateVariable(sendEvents = false) protected String userName = "";
	@UpnpStateVariable(sendEvents = false, datatype = "bin.base64") protected byte[] password = new byte[0];
	@UpnpStateVariable(sendEvents = false) protected boolean enabled = true;
	@UpnpStateVariable(sendEvents = false) protected String status = "";
	@UpnpStateVariable(sendEvents = false) protected String data = "";
	@UpnpStateVariable(sendEvents = false) protected String token = "";

	final OpenHomeServices.RendererSettings _settings;
	final OpenHomeServices.CredentialsStore _store;
	/**
	 * Insertion-ordered, so Ids lists providers in the order they were added, e.g. "tidalhifi.com
	 * qobuz.com" when the store has both; reads and writes happen under this object's lock.
	 */
	final Map<String, CredentialsProvider> _providers = new LinkedHashMap<>();
	/**
	 * PEM text of the PKCS#1 private key, passed to each provider's set so it can decrypt incoming
	 * passwords.
	 */
	final String _privateKey;

	public CredentialsService(ServiceManager serviceManager, RendererControl player, OpenHomeServices.RendererSettings settings, OpenHomeServices.CredentialsStore store) throws Exception {
		super(serviceManager, player);
		_settings = settings;
		_store = store;

		// A key pair from the store is used when there is one; only without a store, or when it
		// returns null, is a fresh 2048-bit RSA pair generated.
		KeyPair keyPair = store == null ? null : store.getKeyPair();
		if (keyPair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			keyPair = generator.generateKeyPair();
		}
		// Both keys in their PKCS#1 form, the one control points and providers read.
		publicKey = pem("RSA PUBLIC KEY", SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()).parsePublicKey().getEncoded());
		_privateKey = pem("RSA PRIVATE KEY", PrivateKeyInfo.getInstance(keyPair.getPrivate().getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded());

		if (store != null) {
			for (String id : KNOWN_IDS) {
				// Anything that is not a CredentialsProvider, null included, is skipped.
				Object o = store.getCredentialsFor(id);
				if (o instanceof CredentialsProvider)
					addProvider((CredentialsProvider) o);
			}
		}
		// Called last, so the player gets the service only after the providers are in place.
		player.setCredentialsService(this);
	}

	/**
	 * The MIME encoder breaks the Base64 into 64-character lines joined by '\n', with no newline
	 * after the last line, hence the "\n" added before the END line.
	 */
	static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n";
	}

	/**
	 * Called only from the constructor, and only when the store is present. A duplicate id
	 * replaces the older provider but keeps its place in the order.
	 */
	private synchronized void addProvider(final CredentialsProvider provider) {
		_providers.put(provider.getId(), provider);
		ids = String.join(" ", _providers.keySet());
		// Any change the provider reports becomes a SequenceNumber step, the signal for control
		// points to read that provider again.
		provider.addObserver((o, arg) -> changed());
		// The store is told first and then asked for saved credentials; a saved uid and data go
		// with the private key to the provider, and a record missing either is ignored.
		_store.onCredentialsAdded(provider);
		OpenHomeServices.CredentialsData stored = _store.fetchCredentials(provider);
		if (stored != null && stored.uid != null && stored.data != null)
			provider.set(stored.uid, stored.data, _privateKey);
		// Fired last so the event carries the finished Ids string.
		firePropertyChange("Ids");
	}

	private synchronized void changed() {
		// The per-id variables have sendEvents false, so this counter is the only evented sign
		// that some provider changed.
		sequenceNumber.increment(true);
		firePropertyChange("SequenceNumber");
	}

	private synchronized CredentialsProvider getProvider(String id) throws ActionException {
		// A null or unknown id finds nothing and becomes an ARGUMENT_VALUE_INVALID error for the
		// control point.
		CredentialsProvider provider = _providers.get(id);
		if (provider == null)
			throw new ActionException(ErrorCode.ARGUMENT_VALUE_INVALID, "Unknown credentials id: " + id);
		return provider;
	}

	/**
	 * Sets the provider's audio quality; unknown ids are ignored.
	 */
	public synchronized void setCredentialsAudioQuality(String id, String audioQuality) {
		CredentialsProvider provider = _providers.get(id);
		if (provider != null)
			provider.setAudioQuality(audioQuality);
	}

	/**
	 * Null when no provider takes the URI's scheme, so the URI is played as it is.
	 */
	public NameValuePair rewriteUrlMetadata(AbstractRenderer renderer, String uri, String metadata) throws ActionException {
		// A null or unparsable URI is treated like an unmatched scheme: null comes back and the
		// URI plays unchanged.
		if (uri == null)
			return null;
		URI u;
		try {
			u = new URI(uri);
		} catch (URISyntaxException e) {
			return null;
		}
		CredentialsProvider provider = null;
		// Only the lookup holds the lock; the provider's rewrite runs outside it. Schemes compare
		// ignoring case, a URI without a scheme matches nothing, and if two providers share a
		// scheme the later one in map order wins.
		synchronized (this) {
			for (CredentialsProvider p : _providers.values()) {
				if (p.getUriScheme().equalsIgnoreCase(u.getScheme()))
					provider = p;
			}
		}
		if (provider == null)
			return null;
		return provider.rewriteUrlMetadata(renderer, _settings, u, metadata);
	}

	@UpnpAction
	public void set(@UpnpInputArgument(name = "Id", stateVariable = "Id") String id,
					@UpnpInputArgument(name = "UserName", stateVariable = "UserName") String userName,
					@UpnpInputArgument(name = "Password", stateVariable = "Password") byte[] password) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		// The provider decrypts the password with the private key; only then is the store told of
		// the provider.
		provider.set(userName, password, _privateKey);
		_store.onCredentialsAdded(provider);
	}

	@UpnpAction
	public void clear(@UpnpInputArgument(name = "Id", stateVariable = "Id") String id) throws ActionException {
		CredentialsProvider provider = getProvider(id);
		provider.clear();
		_store.onCredentialsRemoved(provider);
	}

	@UpnpAction
	public void setEnabled(@UpnpInputArgument(name = "Id", stateVariable = "Id") String id,
						   @UpnpInputArgument(name = "Enabled", stateVariable = "Enabled") boolean enabled) throws ActionException {
		getProvider(id).setEnabled(enabled);
		// Enabled is not evented, so the change is announced through SequenceNumber.
		changed();
	}

	/**
	 * These outputs are read through the named getters of the provider this method returns, not
	 * from this service's own variables.
	 */
	@UpnpAction(out = {
			@UpnpOutputArgument(name = "UserName", getterName = "getUserName"),
			@UpnpOutputArgument(name = "Password", getterName = "getPassword"),
			@UpnpOutputArgument(name = "Enabled", getterName = "getEnabled"),
			@UpnpOutputArgument(name = "Status", getterName = "getStatus"),
			@UpnpOutputArgument(name = "Data", getterName = "getData")})
	public CredentialsProvider get(@UpnpInputArgument(name = "Id", stateVariable = "Id") String id) throws ActionException {
		return getProvider(id);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Token", stateVariable = "Token"))
	public String login(@UpnpInputArgument(name = "Id", stateVariable = "Id") String id) throws ActionException {
		return getProvider(id).login();
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "NewToken", stateVariable = "Token"))
	public String reLogin(@UpnpInputArgument(name = "Id", stateVariable = "Id") String id,
						  @UpnpInputArgument(name = "CurrentToken", stateVariable = "Token") String currentToken) throws ActionException {
		return getProvider(id).reLogin(currentToken);
	}

	/**
	 * Empty bodies here and in the next two actions: each output is read from the named state
	 * variable.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "Ids", stateVariable = "Ids"))
	public void getIds() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "PublicKey", stateVariable = "PublicKey"))
	public void getPublicKey() {}

	@UpnpAction(out = @UpnpOutputArgument(name = "SequenceNumber", stateVariable = "SequenceNumber"))
	public void getSequenceNumber() {}
}
