/*
 * Stand-in for Robolectric's ShadowTabHost, which keeps its own tab list and makes no tab views:
 * with this empty shadow the real TabHost runs.
 */
package com.android.cellbroadcastreceiver.stubs;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    /** The same for TabHost.TabSpec, so that the real class builds the indicator views. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
