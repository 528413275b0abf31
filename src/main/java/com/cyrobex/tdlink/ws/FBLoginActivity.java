package com.cyrobex.tdlink.ws;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cyrobex.tdlink.ws.constant.TDLinkConst;

import facebook.FacebookService;

import java.io.IOException;

/**
 * Shares the PNG in FB_SEND_IMG to Facebook (the FacebookService stand-in): once signed in, by
 * login_button or from before, it posts the image, tells the outcome and finishes. With FB_LOGOUT
 * it signs out and finishes at once, showing nothing.
 */
public class FBLoginActivity extends Activity {

	private byte[] mImage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getIntent().getStringExtra(TDLinkConst.FB_LOGOUT) != null) {
			FacebookService.signOut();
			finish();
			return;
		}
		if (!"Image".equals(getIntent().getStringExtra(TDLinkConst.FB_SEND_MSG))) {
			finish();
			return;
		}
		mImage = getIntent().getByteArrayExtra(TDLinkConst.FB_SEND_IMG);

		setContentView(R.layout.fblogin);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FacebookService.signIn();
				postImage();
			}
		});
		if (FacebookService.isSignedIn())
			postImage();
	}

	private void postImage() {
		int message;
		try {
			FacebookService.post(this, mImage, getString(R.string.actionsheet_post_facebook_subject));
			message = R.string.actionsheet_post_facebook_success;
		} catch (IOException e) {
			message = R.string.actionsheet_post_facebook_fail;
		} catch (IllegalArgumentException e) {
			message = R.string.actionsheet_post_facebook_fail;
		}
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
		finish();
	}
}
