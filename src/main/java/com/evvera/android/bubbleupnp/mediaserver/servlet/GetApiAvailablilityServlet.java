/*
 * Answers a GET with the device's Google Play services availability code as plain text.
 */
package com.evvera.android.bubbleupnp.mediaserver.servlet;

import com.evvera.android.bubbleupnp.BubbleUpnpApp;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * "/getapiavailability": the Google Play services availability code of this device
 * (ConnectionResult: 0 = available), as plain text.
 */
public class GetApiAvailablilityServlet extends HttpServlet {

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(BubbleUpnpApp.getInstance2());
        response.setContentType("text/plain");
        // print(int) writes the code as decimal digits, so the whole body is just the number, for
        // example "0".
        response.getWriter().print(code);
    }
}
