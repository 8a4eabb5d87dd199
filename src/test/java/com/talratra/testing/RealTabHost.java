package com.talratra.testing;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets TabHost run its own code (Robolectric's ShadowTabHost keeps the tabs to itself, so the tab
 * bar stays empty and every tab's content hidden). Use with
 * @Config(shadows = { RealTabHost.class, RealTabHost.Spec.class }).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
