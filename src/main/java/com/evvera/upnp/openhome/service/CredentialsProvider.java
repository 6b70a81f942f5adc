package com.evvera.upnp.openhome.service;

import com.evvera.upnp.common.AbstractRenderer;
import com.evvera.upnp.common.NameValuePair;

import java.io.StringReader;
import java.math.BigInteger;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.Observable;
import java.util.logging.Logger;

import javax.crypto.Cipher;

import upnp.renderer.OpenHomeServices;

import org.apache.commons.io.IOUtils;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.ErrorCode;
import org.seamless.util.Exceptions;

/**
 * Credentials provider abstract class.
 */
public abstract class CredentialsProvider extends Observable {

    private final static Logger log = Logger.getLogger(CredentialsProvider.class.getName());

    protected final String id;
    protected final String uriScheme;
    protected String audioQuality;
    private String username = "";
    private byte[] password = null;
    private String clearPassword = "";

    private String token;
    private String status = "";
    protected String data = "";

    protected CredentialsProvider(String id, String uriScheme, String defaultAudioQuality) {
        this.id = id;
        this.uriScheme = uriScheme;
        audioQuality = defaultAudioQuality;
    }

    /**
     * Clearing the token means the next login() calls loginImpl with the now empty credentials.
     */
    public void clear() {
        username = "";
        password = null;
        clearPassword = "";
        status = "";
        data = "";
        token = null;
        notifyObservers();
    }


    public String getData() {
        return data;
    }

    public boolean getEnabled() {
        return true;
    }

    public String getId() {
        return id;
    }

    public byte[] getPassword() {
        return password;
    }

    public String getStatus() {
        return status;
    }

    public String getUriScheme() {
        return uriScheme;
    }

    public String getUserName() {
        return username;
    }

    /**
     * Login user.
     *
     * To implement the actual login, override {@link CredentialsProvider#loginImpl(String, String)}.
     *
     * @return token: Token acquired at successful Login
     * @throws c with error code 801 if the login fails
     */
    public String login() throws ActionException {
        // The token is cached. loginImpl runs only when no token is held, i.e. after construction,
        // clear(), set() or reLogin().
        if (token == null) {
            try {
                token = loginImpl(username, clearPassword);
                status = "";
            }
            catch (Exception e) {
                // On failure the token stays null, so the next login() retries. The error text is
                // kept in status and sent with code 801.
                data = "";
                throwActionException(801, status = Exceptions.getErrorDescription(e));
            }
        }
        return token;
    }

    /**
     * Login implementation
     *
     * @param username Username to login with
     * @param clearPassword Plain text password
     * @return token: Generated token
     * @throws Exception if the login fails
     */
    protected abstract String loginImpl(String username, String clearPassword) throws Exception;

    @Override
    public void notifyObservers() {
        // Observable only delivers notifications after setChanged(), so without this line
        // observers would never be called.
        setChanged();
        super.notifyObservers();
    }

    public String reLogin(String token) throws ActionException {
        // Dropping the cached token forces login() to call loginImpl again.
        this.token = null;
        return this.token = login();
    }

    /**
     * URL data rewrite to include the calls that must occur to retrieve the expanded data.
     * @param renderer      Renderer
     * @param rendererSettings   Renderer parameters
     * @param uri           Track URI
     * @param uriMetadata   Track URI metadata
     * @return a NameValuePair of the new Track URI and its metadata.
     * @throws c if the rewrite fails
     */ 
    public abstract NameValuePair rewriteUrlMetadata(AbstractRenderer renderer, OpenHomeServices.RendererSettings rendererSettings, URI uri, String uriMetadata) throws ActionException;

    public void set(final String username, byte[] password, String privkey) {
        // New credentials invalidate any cached token. clearPassword stays null unless decryption
        // below succeeds.
        token = null;
        clearPassword = null;

        this.username = username;
        // The stored password is the encrypted bytes as received. Only clearPassword holds the
        // decrypted text.
        this.password = password;

        // decrypt the password with the PEM encoded RSA private key
        org.bouncycastle.openssl.PEMParser pemParser = null;
        try {
            pemParser = new org.bouncycastle.openssl.PEMParser(new StringReader(privkey));
            org.bouncycastle.asn1.pkcs.RSAPrivateKey asn1Priv = org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(pemParser.readPemObject().getContent());

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            // Only the modulus and private exponent are taken from the key, giving a plain
            // (non-CRT) RSA private key.
            BigInteger modulus = asn1Priv.getModulus();
            BigInteger privateExponent = asn1Priv.getPrivateExponent();

            RSAPrivateKeySpec privParam = new RSAPrivateKeySpec(modulus, privateExponent);
            PrivateKey key = keyFactory.generatePrivate(privParam);

            // Decryption succeeds only if the sender encrypted with the same OAEP SHA-1/MGF1
            // padding.
            Cipher cipher = Cipher.getInstance("RSA/None/OAEPWithSHA1AndMGF1Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            this.clearPassword = new String(cipher.doFinal(password));

            login();
        } catch (Exception e) {
            status = Exceptions.getErrorDescription(e);
        } finally {
            IOUtils.closeQuietly(pemParser);
            // Observers are notified whether set() succeeded or failed.
            notifyObservers();
        }
    }

    public void setAudioQuality(String audioQuality) {
        this.audioQuality = audioQuality;
        log.info(String.format("%s: audio quality: %s", uriScheme, audioQuality));
    }

    public void setEnabled(boolean enabled) {
        // implementation can be overridden to take action when value changes
    }

    protected void throwActionException(int code, String errorDescription) throws ActionException {
        log.warning(String.format("%s: %s", uriScheme, errorDescription));
        throw new ActionException(code, errorDescription);
    }

    protected void throwActionException(String errorDescription) throws ActionException {
        // Callers without a specific code get the ACTION_FAILED code.
        throwActionException(ErrorCode.ACTION_FAILED.getCode(), errorDescription);
    }

    protected void throwActionException(Throwable ex) throws ActionException {
        throwActionException(Exceptions.getErrorDescription(ex));
    }

}
