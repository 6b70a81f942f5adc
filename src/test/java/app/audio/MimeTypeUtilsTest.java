/*
 * Tests MimeTypeUtils in three directions: a file path to a MIME type by its extension, a MIME
 * type to a file extension, and a type to its set of equivalent types. The tests also cover the
 * null or empty results for names and types it does not know.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The media server types its files by name and names downloads by type.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MimeTypeUtilsTest {

    @Test
    public void typeOfAudioVideoAndPictureFiles() {
        assertEquals("audio/mpeg", MimeTypeUtils.getMimeType("/sdcard/Music/01 Intro.mp3"));
        // The uppercase ".MP4" must still map to video/mp4, so the extension lookup has to ignore
        // case.
        assertEquals("video/mp4", MimeTypeUtils.getMimeType("/sdcard/Movies/clip.MP4"));
        assertEquals("image/jpeg", MimeTypeUtils.getMimeType("/sdcard/DCIM/IMG_0001.jpeg"));
    }

    @Test
    public void unknownOrMissingExtensionHasNoType() {
        assertNull(MimeTypeUtils.getMimeType("/sdcard/notes.xyz"));
        // Here the only dot is in the folder name; README has no extension, so the result must be
        // null and not a type guessed from "v2".
        assertNull(MimeTypeUtils.getMimeType("/sdcard/folder.v2/README"));
    }

    @Test
    public void extensionOfAudioVideoAndPictureTypes() {
        assertEquals("mp3", MimeTypeUtils.getExtension("audio/mpeg"));
        assertEquals("mkv", MimeTypeUtils.getExtension("video/x-matroska"));
        assertEquals("png", MimeTypeUtils.getExtension("image/png"));
        assertNull(MimeTypeUtils.getExtension("application/x-unknown"));
    }

    @Test
    public void equivalentTypesOfAVideoTypeIncludeItself() {
        assertTrue(MimeTypeUtils.getEquivalentMimeTypes("video/avi").contains("video/x-msvideo"));
        // An unknown type must give an empty collection rather than null, so callers can call
        // contains on the result without a null check.
        assertTrue(MimeTypeUtils.getEquivalentMimeTypes("application/x-unknown").isEmpty());
    }
}
