package com.cyrobex.tdlink.ws;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Robolectric's own TabHost shadow keeps tabs apart from the view; this one leaves TabHost real. */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
	/** and its TabSpec */
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
