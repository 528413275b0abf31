package com.cyrobex.tdlink.ws.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import com.cyrobex.tdlink.ws.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareUtils {

	/**
	 * Draws the laid-out view into a new bitmap, which the caller recycles.
	 */
	public static Bitmap ConverViewToBitmap(View view) {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		return bmp;
	}

	/**
	 * Writes the bitmap as cache/share/fileName before returning, so the caller may recycle it, and
	 * offers the PNG to a mail app through the chooser. The file goes out through the app's
	 * FileProvider (authority <package>.fileprovider). Returns false when nothing was sent.
	 */
	public static boolean sendBmpToMail(Context context, Bitmap bmp, String fileName) {
		File dir = new File(context.getCacheDir(), "share");
		File file = new File(dir, fileName);
		try {
			if (!dir.isDirectory() && !dir.mkdirs())
				throw new IOException("cannot create " + dir);
			FileOutputStream out = new FileOutputStream(file);
			try {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			return false;
		}

		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("image/png");
		send.putExtra(Intent.EXTRA_STREAM, uri);
		send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Intent chooser = Intent.createChooser(send, context.getString(R.string.actionsheet_email));
		try {
			context.startActivity(chooser);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.actionsheet_device_not_config_to_send_mail, Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}
}
