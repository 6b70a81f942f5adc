/*
 * Serves short aliases for longer URIs. addURI stores a URI under its hash code and returns that
 * key. doGet answers /<key>.<ext> by downloading the stored URI through the image cache and
 * sending it with a MIME type taken from the extension.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.evvera.android.bubbleupnp.mediaserver.ContentDirectoryServiceImpl;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import app.audio.MimeTypeUtils;
import app.audio.DownloadUtils;
import app.audio.CommonUtils;

import org.eclipse.jetty.util.IO;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class ShortenServlet extends HttpServlet {
	private static final Logger log = Logger.getLogger(ShortenServlet.class.getName()); 
	
	public static final String SERVLET_PATH = "/shrtn";
	
	Map<String, String> _shortenURIs = new HashMap<String, String>(); 
	
	public String addURI(String uri) {		
		// The key is the decimal hash code, such as -1234567; two URIs with the same hash code
		// share one key, and the later one replaces the earlier.
		String key = String.valueOf(uri.hashCode());
		_shortenURIs.put(key, uri);		
		return key;
	}

    @Override
    public void doGet(
            final HttpServletRequest request,
            final HttpServletResponse response
    ) throws IOException, ServletException {

    	String path = request.getPathInfo();

        if(!path.startsWith("/"))
        	JettyUtils.badRequest(request, "ShortenServlet: not starting with /");
                    
        String[] parts = path.split("/");
        if(parts.length != 2) {
        	JettyUtils.badRequest(request, "ShortenServlet: unexpected path");
        }
        
        // A missing extension is rejected, because the extension alone decides the Content-Type.
        String extension = CommonUtils.extensionOf(parts[1]);
        if(extension == null) {
        	JettyUtils.badRequest(request, "ShortenServlet: no ext");
        	return;
        }
        
        // The base name of the last segment is the key: /-1234567.jpg looks up -1234567, and its
        // MIME type comes from jpg.
        String encodedURI = _shortenURIs.get(CommonUtils.baseName(parts[1]));        
        URI uri = encodedURI == null ? null : URI.create(encodedURI);
        
        if(uri == null || uri.getPath() == null) {
        	JettyUtils.badRequest(request, "ShortenServlet: no URI found");
        	return;
        }
        
        response.setHeader("Server", ContentDirectoryServiceImpl.SERVER_HEADER);
    	String mimeType = MimeTypeUtils.getMimeTypeFromExtension(extension);
    	response.setHeader("Content-Type", mimeType);
        response.setHeader("Connection", "close");
    	
    	JettyUtils.handleGetContentFeaturesHeader(request, response, mimeType);
    	
        // The whole resource is downloaded into memory first, so its length is known before
        // Content-Length is set and the body is copied.
        ByteArrayOutputStream bcs = new ByteArrayOutputStream();
        long contentLength = DownloadUtils.download(BubbleUpnpApp.getInstance().getImageCache(), bcs, uri);
        response.setHeader("Content-Length", String.valueOf(contentLength));
        IO.copy(new ByteArrayInputStream(bcs.toByteArray()), response.getOutputStream());
    }
    
}
