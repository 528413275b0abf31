/*
 * A stand-in here for the Facebook service (a sign-in service) that FBLoginActivity shares the
 * home screen's image to. It is not the Facebook SDK and talks to no server: signing in opens a
 * session, a post needs one and a PNG, and each post is kept in memory and written as
 * files/facebook/<id>.png in the app's files dir, where a run can see it.
 */
package facebook;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class FacebookService {

	private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' };

	public static class Post {
		public final String id;
		public final String caption;
		public final byte[] image;
		public final File file;

		Post(String id, String caption, byte[] image, File file) {
			this.id = id;
			this.caption = caption;
			this.image = image;
			this.file = file;
		}
	}

	private static String sSession;
	private static final List<Post> sPosts = new ArrayList<Post>();

	public static synchronized boolean isSignedIn() {
		return sSession != null;
	}

	public static synchronized void signIn() {
		if (sSession == null)
			sSession = UUID.randomUUID().toString();
	}

	public static synchronized void signOut() {
		sSession = null;
	}

	/**
	 * Posts a PNG image with its caption. Throws IllegalStateException when signed out and
	 * IllegalArgumentException when the bytes are not a PNG.
	 */
	public static synchronized Post post(Context context, byte[] png, String caption) throws IOException {
		if (sSession == null)
			throw new IllegalStateException("not signed in");
		if (png == null || png.length <= PNG_SIGNATURE.length
				|| !Arrays.equals(Arrays.copyOf(png, PNG_SIGNATURE.length), PNG_SIGNATURE))
			throw new IllegalArgumentException("not a PNG image");

		String id = UUID.randomUUID().toString();
		File dir = new File(context.getFilesDir(), "facebook");
		if (!dir.isDirectory() && !dir.mkdirs())
			throw new IOException("cannot create " + dir);
		File file = new File(dir, id + ".png");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(png);
		} finally {
			out.close();
		}
		Post post = new Post(id, caption, png.clone(), file);
		sPosts.add(post);
		return post;
	}

	public static synchronized List<Post> getPosts() {
		return new ArrayList<Post>(sPosts);
	}
}
