/*
 * Stand-in for Robolectric's ShadowTabHost, which keeps its own tab list and makes no tab views:
 * with this empty shadow the real TabHost runs.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.class)
public class RealTabHost {

    /** The same for TabHost.TabSpec, so that the real class builds the indicator views. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
