/*
 * Checks that the FAQ dialog opens over the main screen and points its WebView at the URL it was
 * given.
 */
package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.DialogFragment;
import android.webkit.WebView;

import com.cyrobex.tdlink.ws.fragment.FAQDialogFragmet;

import org.junit.Test;

public class FaqTest extends AppTest {
	@Test
	public void showsThePageAtItsUrl() {
		launch();
		FAQDialogFragmet.newInstance("http://127.0.0.1:8000/faq.html").show(main.getSupportFragmentManager(), "FAQ");
		host.run();
		assertTrue(((DialogFragment) fragment("FAQ")).getDialog().isShowing());
		WebView page = view(R.id.wv_faq_content);
		// Robolectric's WebView shadow records the URLs it is asked to load, so the test checks
		// the request, not a fetched page.
		assertEquals("http://127.0.0.1:8000/faq.html", shadowOf(page).getLastLoadedUrl());
	}
}
