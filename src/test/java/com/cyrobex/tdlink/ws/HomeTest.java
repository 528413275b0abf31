package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyrobex.tdlink.ws.service.DataService;
import com.cyrobex.tdlink.ws.widget.edittext.AEditText;

import org.junit.Test;

import facebook.FacebookService;

public class HomeTest extends AppTest {
	@Test
	public void profileNoteAndSharing() throws Exception {
		launch();
		importByScale("2024-05-03 07:20, 80.0, 20.0, 24.7, 2, 1, 180, 41, 1700, 50.0, 36.0, 3.2");

		// the scale's profile differs from the one saved: taken on yes
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(180, pref("HEIGHT", 0));
		assertEquals(2, pref("USER_NO", 0));
		assertEquals(41, pref("AGE", 0));

		// a note typed is kept with the record when the field is left
		AEditText note = view(R.id.et_note);
		note.requestFocus();
		note.setText("after a run");
		note.clearFocus();
		host.run();
		assertEquals("after a run", new DataService(db(), false).findMedicalRecordNoteToString(records().get(0).getId(), false));

		// share: the mail app is offered the screen
		click(R.id.ib_share);
		pick(1);
		Intent send = host.outside.get(host.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());

		// share to Facebook, signing in on its page
		int posts = FacebookService.getPosts().size();
		click(R.id.ib_share);
		pick(0);
		host.runUntil("the Facebook page", () -> host.top() instanceof FBLoginActivity);
		click(R.id.login_button);
		host.runUntil("home again", () -> host.top() == main);
		assertEquals(posts + 1, FacebookService.getPosts().size());

		// back on home the app listens again: a step on the scale is imported
		importByScale("2024-05-04 07:15, 79.4, 19.8, 24.5, 2, 1, 180, 41, 1695, 50.2, 36.1, 3.2");
		assertEquals("79.4", text(R.id.tv_record));
	}
}
