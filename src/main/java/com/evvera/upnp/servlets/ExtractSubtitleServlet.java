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

import n.a.m_2;
import n.a.z.b;
import n.a.z.c;
import n.a.z.e;

public class ExtractSubtitleServlet extends b {
    private static final Logger log = Logger.getLogger(ExtractSubtitleServlet.class.getName());
    public final static String SERVLET_PATH = "/extractsub";
    StringTransformer _urlEncoder;

    public ExtractSubtitleServlet(StringTransformer urlEncoder) {
        _urlEncoder = urlEncoder;
    }
    @Override
    public void doGet(c req, e resp) throws m_2, IOException {

        String url = req.c("url");
        Integer streamIndex = CommonUtils.parseIntOrNull(req.c("index"));
        if (url == null || streamIndex == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }

        url = Config.INSTANCE.fixNatLoopbackURL(BubbleUPnPServer.resolveUrl(url), _urlEncoder);

        List<String> args = new ArrayList<String>();

        // transfer timeout: 10 sec
        args.addAll(Arrays.asList("ffmpeg", "-timeout", "10000000", "-i", url, "-map", String.format(Locale.ROOT, "0:%d", streamIndex), "-c:0", "srt", "-f", "srt", "-"));

        log.info("extracting subtitles from: " + url);
        FFMpegUtils.runFFMPEG(args, resp.b());
    }
}
