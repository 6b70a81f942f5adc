package app.image.exif;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The media server turns a photo upright by its EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
public class ExifOrientationTest {

    /** 5 mirrors the picture along its main diagonal (the top row becomes the left column), 7 along the other one. */
    @Test
    public void transposeAndTransverseMirrorAlongTheirOwnDiagonals() {
        float[] transposed = {1, 0};
        ExifOrientation.matrixForOrientation(5).mapPoints(transposed);
        assertArrayEquals(new float[]{0, 1}, transposed, 1e-4f);
        float[] transversed = {1, 0};
        ExifOrientation.matrixForOrientation(7).mapPoints(transversed);
        assertArrayEquals(new float[]{0, -1}, transversed, 1e-4f);
    }
}
