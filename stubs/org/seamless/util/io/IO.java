/*
 * Stand-in for the stream helpers of the seamless library that the app's build carried (jUPnP keeps
 * readLines/readAllBytes, inherited here from org.jupnp.util.io.IO).
 */
package org.seamless.util.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO extends org.jupnp.util.io.IO {

    /** Copies the rest of the input to the output; returns the number of bytes copied. */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        return input.transferTo(output);
    }

    public static void writeBytes(OutputStream output, byte[] data) throws IOException {
        output.write(data);
        output.flush();
    }

    public static void closeQuietly(OutputStream output) {
        if (output == null) {
            return;
        }
        try {
            output.close();
        } catch (IOException e) {
            // nothing to do: closing is all that was asked
        }
    }
}
