/*
 * Checks the two ways GuiUtils shares a view. Mail sharing must start a chooser that wraps an
 * ACTION_SEND of a PNG rendered from the view. Facebook sharing must hand the image to
 * FBLoginActivity, which posts it through FacebookService once its login button is clicked. Logout
 * also goes through FBLoginActivity. Every intent is started from the one activity and read back
 * from it.
 */
package com.cyrobex.tdlink.ws.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.cyrobex.tdlink.ws.FBLoginActivity;
import com.cyrobex.tdlink.ws.R;
import com.cyrobex.tdlink.ws.constant.TDLinkConst;

import facebook.FacebookService;

import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sharing the home view as HomeFragmentBase does it, through GuiUtils. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

	/**
	 * A fully set-up plain Activity serves as the context, and Robolectric records each activity
	 * it starts so the tests can read them with getNextStartedActivity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * A 60x40 view filled green and laid out by hand, since it is never attached to a window; the
	 * mail test checks the PNG's width and centre pixel against these numbers.
	 */
	private View homeView() {
		View root = new View(activity);
		root.setBackgroundColor(Color.GREEN);
		root.layout(0, 0, 60, 40);
		return root;
	}

	@Test
	public void mailShareSendsThePngOfTheView() throws Exception {
		assertTrue(GuiUtils.shareToMail(activity, homeView(), TDLinkConst.SINGLERECORD_PNG));

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI's path must end in the file name constant, which shows the PNG was saved
		// under that name.
		assertTrue(png.getPath().endsWith("/" + TDLinkConst.SINGLERECORD_PNG));
		// left open: closing a provider's stream needs java.io opened to Robolectric
		Bitmap bmp = BitmapFactory.decodeStream(activity.getContentResolver().openInputStream(png));
		// Reading back the pixel at (30, 20), the centre of the 60x40 view, confirms that the view
		// was drawn and not just sized.
		assertEquals(60, bmp.getWidth());
		assertEquals(Color.GREEN, bmp.getPixel(30, 20));
	}

	@Test
	public void facebookShareSignsInToTheStandInAndPostsTheImage() throws Exception {
		// Posts are counted first because FacebookService is used statically and may still hold
		// posts from earlier tests.
		int before = FacebookService.getPosts().size();
		GuiUtils.shareToFacebook(activity, homeView());
		Intent share = shadowOf(activity).getNextStartedActivity();
		// Robolectric does not launch the started intent itself, so it is passed to
		// FBLoginActivity by hand.
		FBLoginActivity fb = Robolectric.buildActivity(FBLoginActivity.class, share).setup().get();
		fb.findViewById(R.id.login_button).performClick();

		List<FacebookService.Post> posts = FacebookService.getPosts();
		assertEquals(before + 1, posts.size());
		FacebookService.Post post = posts.get(before);
		// The posted file's bytes must equal the image bytes carried in the FB_SEND_IMG extra.
		assertArrayEquals(share.getByteArrayExtra(TDLinkConst.FB_SEND_IMG), Files.readAllBytes(post.file.toPath()));
		assertEquals(activity.getString(R.string.actionsheet_post_facebook_success), ShadowToast.getTextOfLatestToast());
		// After posting, FBLoginActivity must show the success toast and finish itself.
		assertTrue(fb.isFinishing());

		// MainActivity.onDestroy signs out this way
		GuiUtils.logoutFacebook(activity);
		// The logout intent also opens FBLoginActivity, which must sign out and finish straight
		// away.
		FBLoginActivity out = Robolectric.buildActivity(FBLoginActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(out.isFinishing());
		assertFalse(FacebookService.isSignedIn());
	}
}
