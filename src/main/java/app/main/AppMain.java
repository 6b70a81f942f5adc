package app.main;

import com.evvera.upnp.utils.didl.DIDLLite;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Command-line check of a DIDL-Lite document: reads it from standard input, parses it and prints
 * the objects found and the document serialized again.
 */
public class AppMain implements Runnable {

    private final InputStream in;

    public AppMain() {
        this(System.in);
    }

    public AppMain(InputStream in) {
        this.in = in;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            DIDLLite didl = DIDLLite.create(buf.toString("UTF-8"));
            System.out.println(didl.getCount() + " objects");
            System.out.println(didl.serialize(null));
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
