/*
 * Stand-in for httpmime's deprecated MultipartEntity, which the relocated HttpClient 4.5.8
 * (cz.msebera.android:httpclient) no longer ships. Only the members the app calls; the body is
 * built by the library's MultipartEntityBuilder.
 */
package cz.msebera.android.httpclient.entity.mime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;

public class MultipartEntity implements HttpEntity {

    private final MultipartEntityBuilder builder;
    private HttpEntity entity;

    /**
     * httpmime's class also has a constructor with no arguments, one that adds a boundary and a
     * charset, and addPart(FormBodyPart); this stub offers only the mode constructor and addPart
     * with a name.
     */
    public MultipartEntity(HttpMultipartMode mode) {
        builder = MultipartEntityBuilder.create().setMode(mode);
    }

    public void addPart(String name, ContentBody contentBody) {
        builder.addPart(name, contentBody);
        entity = null;
    }

    private HttpEntity entity() {
        if (entity == null) {
            entity = builder.build();
        }
        return entity;
    }

    @Override
    public boolean isRepeatable() {
        return entity().isRepeatable();
    }

    @Override
    public boolean isChunked() {
        return entity().isChunked();
    }

    @Override
    public long getContentLength() {
        return entity().getContentLength();
    }

    @Override
    public Header getContentType() {
        return entity().getContentType();
    }

    @Override
    public Header getContentEncoding() {
        return entity().getContentEncoding();
    }

    @Override
    public InputStream getContent() throws IOException, UnsupportedOperationException {
        return entity().getContent();
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        entity().writeTo(outstream);
    }

    @Override
    public boolean isStreaming() {
        return entity().isStreaming();
    }

    @Override
    @Deprecated
    public void consumeContent() throws IOException {
        entity().consumeContent();
    }
}
