/*
 * Manages per-service credentials on a renderer through UPnP actions and a state subscription. The
 * subscription callback learns the supported credential ids once from the Ids state variable. On
 * each event that carries a SequenceNumber, it calls Get for every id not disabled locally and
 * reports changed statuses to the LinnDS listener. Some ids are dropped after the first pass for
 * particular renderer types. Callers check isCredentialSupported first; setCredentials fetches the
 * renderer's PEM public key, RSA-OAEP encrypts the password with it and sends the result via Set,
 * turning parse or crypto errors into an ActionException.
 */
package com.evvera.upnp.linn.davaar;

import com.evvera.upnp.common.ServiceSubscription;
import com.evvera.upnp.linn.LinnDS;
import com.evvera.upnp.linn.service.LinnService;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;

public class DavaarCredentialsService extends LinnService
{
	/**
	 * Ids disabled locally by disableCredential; the callback skips them and isCredentialSupported
	 * reports them unsupported. Nothing here removes entries.
	 */
	Map<String, Boolean> disabledCredentials = new HashMap<String, Boolean>();

	/**
	 * Static, so one setting applies to every instance; when true, the tidalhifi.com id is dropped
	 * for renderers reporting isAuralic.
	 */
	static public boolean auralicTidalBlock;
	
    /**
     * Output of the Get action, filled by ReflectiveOutputAction from Status.class.
     */
    public static class Status
    {
        public static final String fieldNames[] = 
        { 
        	"username",
            "password",
            "enabled",
            "status",
            "data"
        };

        public String username;
        /**
         * Bytes as returned by Get; the builders in equals and hashCode compare and hash this
         * array by content, not by reference.
         */
        public byte[] password;
        public boolean enabled;
        public String status;
        public String data;
        
        /**
         * Value equality over all five fields, so the callback notifies the listener only when
         * some part of a fetched status differs from the one stored last.
         */
        @Override
        public boolean equals(Object object) {

        	if (!(object instanceof Status)) {
        	    return false;
        	}
        	
        	if (object == this) {
        	    return true;
        	}
        	
        	Status rhs = ((Status)object);
        	org.apache.commons.lang3.builder.EqualsBuilder eb = new org.apache.commons.lang3.builder.EqualsBuilder();
			eb.append(username, rhs.username);
			eb.append(password, rhs.password);
			eb.append(enabled, rhs.enabled);
			eb.append(status, rhs.status);
			eb.append(data, rhs.data);

        	return eb.isEquals();
        }
        
        @Override
        public int hashCode() {
        	// Hashes the same fields that equals compares, keeping the two consistent; 17 and 31
        	// are the builder's seed and multiplier.
        	org.apache.commons.lang3.builder.HashCodeBuilder hcb = new org.apache.commons.lang3.builder.HashCodeBuilder(17, 31);
        	hcb.append(username);
        	hcb.append(password);
        	hcb.append(enabled);
        	hcb.append(status);
        	hcb.append(data);
        	return hcb.toHashCode();
        }
        
        @Override
        public String toString() {
           // Reports username and password only as set or unset, so the status logged on each
           // change does not print them.
           return String.format("username: %s, password: %s, enabled: %s, status: %s, data: %s", 
        		   org.apache.commons.lang3.StringUtils.isEmpty(username) ? "unset" : "set",
        		   password == null || password.length == 0 ? "unset" : "set",
        		   enabled,
        		   status, data);
         }
    }	

	/**
	 * Subscription handler that keeps per-renderer id state and uses the enclosing service's
	 * listener, getStatus and isDisabled.
	 */
	class CredentialsCallback extends ServiceSubscription
	{
		/**
		 * Filled from the first event with a non-null Ids value and not rebuilt after that; ids
		 * can only be removed from it.
		 */
		List<String> supportedIds = new ArrayList<String>();
		//updated at every update by CredentialsService::Get(id)
		Map<String, Status> lastStatuses = new HashMap<String, Status>();
		
		public CredentialsCallback(Service service,	ControlPoint controlPoint)
		{
			super(service, controlPoint);
		}

		@Override
		public void updateState(Map<String, StateVariableValue> stateVariables) 
		{
			StateVariableValue idsSvd = stateVariables.get("Ids");
			// Ids is split on whitespace, so "a b c" gives three ids; later Ids values are ignored
			// once the list is non-empty.
			if (supportedIds.isEmpty() && idsSvd != null && idsSvd.getValue() != null)
				supportedIds = new ArrayList<String>(Arrays.asList(
						org.apache.commons.lang3.StringUtils.split((String)stateVariables.get("Ids").getValue())));

			// With no known ids there is nothing to query.
			if (supportedIds.isEmpty())
				return;

			// Events without a SequenceNumber value trigger no Get calls, so only events carrying
			// it refresh the statuses.
			StateVariableValue seqNumberSvd = stateVariables.get("SequenceNumber");
			if (seqNumberSvd == null || seqNumberSvd.getValue() == null)
				return;

			// Removals wait until after the loop because removing from supportedIds during the
			// for-each over it would throw ConcurrentModificationException.
			boolean tidalReprobed = false;
			boolean qobuzReprobed = false;
			
			for (String id : supportedIds) {
				if (isDisabled(id))
					continue;
				
				Status status = null;
				
				try {
					// Get runs before the renderer checks below, so a dropped id is still queried
					// once in the pass that drops it.
					status = getStatus(id);
					
					if ("tidalhifi.com".equals(id)) {
						if (auralicTidalBlock && ((LinnDS)listener).isAuralic()) {
							LinnService.logger.warning("removed TIDAL OH support for Auralic renderer");
							tidalReprobed = true;
							continue;
						} else if (((LinnDS)listener).isUPMPDCLI()) {
							LinnService.logger.warning("removed TIDAL OH support for upmpdcli");
							tidalReprobed = true;
							continue;
						}
					} else if ("qobuz.com".equals(id) && ((LinnDS)listener).isUPMPDCLI()) {
						LinnService.logger.warning("removed Qobuz OH support for upmpdcli");
						qobuzReprobed = true;
						continue;
					}
					
				} catch (ActionException e) {
					// A failed Get leaves lastStatuses unchanged for that id, so the next
					// successful Get is compared against the older stored status.
					LinnService.logger.warning("CredentialsService::Get action failed: " + e);
					continue;
				}				
				// With no stored status the lookup yields null, which equals rejects, so the first
				// status of each id is always reported.
				if (!status.equals(lastStatuses.get(id))) {
					logger.info(String.format("CredentialsSubscriptionCallback.getAction(%s): %s", id, status));
					listener.onCredentialStatusChanged(id, status);
					lastStatuses.put(id, status);
				}
			}
			if (tidalReprobed) {
				supportedIds.remove("tidalhifi.com");
			}

			if (qobuzReprobed) {
				supportedIds.remove("qobuz.com");
			}
			logger.info("Credentials: supported ids: " + supportedIds);
		}
		
		public boolean isIdSupported(String id)
		{
			return supportedIds.contains(id);
		}
		
	} 
	
	public DavaarCredentialsService(ControlPoint controlPoint, Service service, LinnDS listener)
	{
		super(controlPoint, service, listener);		
	}
	
	@Override
	protected org.jupnp.controlpoint.SubscriptionCallback createCallback()
	{
		return new CredentialsCallback(service, controlPoint);
	}
	
	/**
	 * Sends Clear for the id and blocks until the renderer answers.
	 */
	public void clearCredential(String id) throws ActionException
	{
		app.upnp.dlna.action.UpnpAction action = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "Clear");
		action.addArgument("Id", id);
		action.awaitResult();
	}

	/**
	 * Local only: the renderer is not told. The id is no longer queried by the callback and is
	 * reported unsupported.
	 */
	public void disableCredential(String id)
	{
		disabledCredentials.put(id, true);
		logger.info("disabled credential: " + id);
	}
	
	/**
	 * Blocking Get call; the fields of the returned Status come from the action's outputs.
	 */
	public Status getStatus(String id) throws ActionException
	{
		app.upnp.dlna.action.ReflectiveOutputAction<Status> getAction = new app.upnp.dlna.action.ReflectiveOutputAction<Status>(controlPoint, service, "Get", Status.class);		
		getAction.addArgument("Id", id);		
		return getAction.getReturnValue();
	}
	
	public String getPublicKey() throws ActionException
	{
		app.upnp.dlna.action.SingleOutputAction<String> getPublicKeyAction = new app.upnp.dlna.action.SingleOutputAction<String>(controlPoint, service, "GetPublicKey");
		return getPublicKeyAction.getReturnValue();
	}	

	/**
	 * An id with no entry counts as enabled.
	 */
	protected boolean isDisabled(String id)
	{
		Boolean disabled = (Boolean)disabledCredentials.get(id);
		return disabled != null && disabled.booleanValue();
	}
	
	public boolean isCredentialSupported(String id)
	{
		// False when no subscription exists yet, for locally disabled ids, and for ids missing
		// from the renderer's Ids list or removed for its renderer type. The cast relies on the
		// subscription coming from createCallback.
		return subscription != null && !isDisabled(id) && ((CredentialsCallback)subscription).isIdSupported(id);
	}
	
	public String login(String id) throws ActionException
	{
		app.upnp.dlna.action.SingleOutputAction<String> action = new app.upnp.dlna.action.SingleOutputAction<String>(controlPoint, service, "Login");
		action.addArgument("Id", id);
		return action.getReturnValue();
	}

	/**
	 * Sends the id together with the caller's current token and returns ReLogin's single output.
	 */
	public String reLogin(String id, String CurrentToken) throws ActionException
	{
		app.upnp.dlna.action.SingleOutputAction<String> action = new app.upnp.dlna.action.SingleOutputAction<String>(controlPoint, service, "ReLogin");
		action.addArgument("Id", id);
		action.addArgument("CurrentToken", CurrentToken);  
		return action.getReturnValue();
	}
	
	public void setCredentials(String id, String username, String password) throws ActionException
	{
		// The key is fetched on every call, which adds a round trip before Set.
		String publicKeyPEMString = getPublicKey();
		// Encoded with the platform default charset.
		byte[] passwordBytes = password.getBytes();
		
		org.bouncycastle.openssl.PEMParser pemReader = null;
		
		try {
			pemReader = new org.bouncycastle.openssl.PEMParser(new StringReader(publicKeyPEMString));
			
			org.bouncycastle.util.io.pem.PemObject pemObject = pemReader.readPemObject();
			
			// readPemObject returns null when no PEM block is found; the IllegalArgumentException
			// thrown here is caught below and rewrapped.
			if (pemObject == null)
				throw new IllegalArgumentException("failed to read public key (invalid PEM)");
			
			// The PEM body is read as a PKCS#1 RSAPublicKey structure, and its modulus and
			// exponent are rebuilt into a JCA public key.
			org.bouncycastle.asn1.pkcs.RSAPublicKey wrapper = org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(pemObject.getContent());			

			BigInteger modulus = wrapper.getModulus();
			BigInteger publicExponent = wrapper.getPublicExponent();
			
			KeyFactory factory = KeyFactory.getInstance("RSA");
			PublicKey pubKey =
					factory.generatePublic(new RSAPublicKeySpec(modulus, publicExponent));
			
			// OAEP padding with SHA-1 and MGF1; Set receives the encrypted bytes, never the plain
			// password.
			Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
			
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			byte[] cipherData = cipher.doFinal(passwordBytes);
			
	        app.upnp.dlna.action.UpnpAction setAction = new app.upnp.dlna.action.UpnpAction(controlPoint, service, "Set");
	        setAction.addArgument("Id", id);
	        setAction.addArgument("UserName", username);
	        setAction.addArgument("Password", cipherData);
	        
	        setAction.awaitResult();
			
		} catch (IllegalArgumentException | IOException | IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeySpecException | InvalidKeyException e) {
			// Each listed parse, IO or crypto error becomes ACTION_FAILED, so callers handle a
			// single exception type.
			throw new ActionException(org.jupnp.model.types.ErrorCode.ACTION_FAILED, "Failed to login due to crypto failure: " + org.seamless.util.Exceptions.getMessage(e));
		} finally {
			// Runs on success and on failure; closeQuietly accepts the null reader left when
			// parser creation threw.
			org.apache.commons.io.IOUtils.closeQuietly(pemReader);
		}
	}
	
}
