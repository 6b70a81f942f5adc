package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The media server hands renderers proxy paths made by its StringCodec and maps them back when
 * they are requested.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StringCodecTest {

    private static final String URL = "http://radio.example.org/stream?id=42&format=mp3";

    @Test
    public void rememberedTokenLeadsBackToTheUrlAndType() throws Exception {
        StringCodec codec = new StringCodec();

        // as the cloud servlets forward "/<token>" to the proxy, and ExternalProxyServlet looks it up
        String token = codec.encodeUrl(URL, "audio/mpeg", true);
        StringTransformer.Mapping mapping = codec.findMapping(token, true);

        assertEquals(URL, mapping.getUrl());
        assertEquals("audio/mpeg", mapping.getMimeType());
    }

    @Test
    public void encodedPathWithExtensionLeadsBackToTheUrl() throws Exception {
        StringCodec codec = new StringCodec();

        // a self-contained path, as the shoutcast proxy gets it: the file extension gives the type
        StringTransformer.Mapping mapping = codec.findMapping(codec.encodeUrl(URL, null, false) + ".mp3", false);

        assertEquals(URL, mapping.getUrl());
        assertEquals("audio/mpeg", mapping.getMimeType());
    }

    @Test
    public void unknownTokenHasNoMapping() {
        StringCodec codec = new StringCodec();

        assertNull(codec.findMapping("0123456789abcdef0123456789abcdef", true));
        assertNull(codec.findMapping("not*base64!", false));
    }
}
