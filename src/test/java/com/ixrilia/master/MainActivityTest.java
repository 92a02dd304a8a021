/*
 * Launches against the local server and expects the page to receive xviewInitSuccess(), the splash
 * to be hidden, and a GET of /splash?count=0.
 */
package com.ixrilia.master;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchLoadsTheSiteAndFetchesTheAd() throws Exception {
        Host.serve();
        Host host = Host.started();
        assertEquals("xviewInitSuccess()", Host.js("xviewInitSuccess"));
        assertEquals(View.GONE, host.activity.findViewById(R.id.layout_splash).getVisibility());
        // The trailing space is the empty body in Host's "METHOD uri body" format.
        Host.await(() -> Host.requests.contains("GET /splash?count=0 "));
    }
}
