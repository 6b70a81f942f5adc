/*
 * Extracts one subtitle stream from a media URL as SRT and streams it to the HTTP response by
 * running ffmpeg. The url parameter is resolved and rewritten through Config with the injected
 * StringTransformer, then must pass the HTTP check before the command is built.
 */
package com.evvera.upnp.servlets;

import com.evvera.upnp.bubbleupnpserver.BubbleUPnPServer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import app.audio.CommonUtils;
import app.audio.StringTransformer;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtractSubtitleServlet extends HttpServlet {
    private static final Logger log = Logger.getLogger(ExtractSubtitleServlet.class.getName());
    public final static String SERVLET_PATH = "/extractsub";
    /**
     * Given to fixNatLoopbackURL on each request.
     */
    StringTransformer _urlEncoder;

    public ExtractSubtitleServlet(StringTransformer urlEncoder) {
        _urlEncoder = urlEncoder;
    }
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        String url = req.getParameter("url");
        // A non-numeric index counts as missing and gets the not-found answer.
        Integer streamIndex = CommonUtils.parseIntOrNull(req.getParameter("index"));
        if (url == null || streamIndex == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }

        url = Config.INSTANCE.fixNatLoopbackURL(BubbleUPnPServer.resolveUrl(url), _urlEncoder);
        if (!JettyUtils.requireHttpUrl(resp, url))
            return;

        List<String> args = new ArrayList<String>();

        // transfer timeout: 10 sec
        args.addAll(Arrays.asList("ffmpeg", "-timeout", "10000000", "-i", url, "-map", String.format(Locale.ROOT, "0:%d", streamIndex), "-c:0", "srt", "-f", "srt", "-"));

        log.info("extracting subtitles from: " + url);
        // The response output stream is handed to runFFMPEG as the target for ffmpeg's output.
        FFMpegUtils.runFFMPEG(args, resp.getOutputStream());
    }
}
