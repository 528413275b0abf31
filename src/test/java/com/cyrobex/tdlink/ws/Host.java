package com.cyrobex.tdlink.ws;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.velveria.pclinklibrary.meter.ScaleFile;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * The app's host under Robolectric, doing what Android and the phone do and no more: a fresh
 * process (the app's statics as loaded), Bluetooth on and the phone paired with the stand-in scale
 * (name and address from the scale file), the app launched by its launcher intent, the services
 * it starts created and started, the ones it binds bound (Robolectric's real binding for services
 * only bound), the activities it starts opened and stacked by their launch modes, the main looper
 * run with the clock following real time, and the screen shown drawn to a PNG. Intents for
 * activities outside the app (enable Bluetooth, send mail) are kept in {@link #outside}.
 */
public class Host {
	private static Map<Field, Object> sLoadedStatics;

	public final Application app = RuntimeEnvironment.getApplication();
	public final List<Intent> outside = new ArrayList<Intent>();
	private final List<ActivityController<? extends Activity>> mStack = new ArrayList<ActivityController<? extends Activity>>();
	private final Set<Activity> mResumed = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
	private final Map<String, ServiceController<? extends Service>> mServices = new LinkedHashMap<String, ServiceController<? extends Service>>();
	private Set<ServiceConnection> mBindings = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
	private final List<ServiceController<? extends Service>> mStarts = new ArrayList<ServiceController<? extends Service>>();
	private boolean mLaunching;
	private Bitmap mFrame;
	private int mStartId;

	/** A fresh process on a phone with Bluetooth on, paired with the scale in the scale file. */
	public Host() {
		freshProcess();
		System.setProperty("robolectric.bindRealServices", "true");
		// as on Android, unbinding never calls onServiceDisconnected (only the service's process dying does)
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// view animations run as the display draws them (see frame)
		ShadowView.setUseRealViewAnimations(true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null) {
			ScaleFile scale = ScaleFile.read();
			BluetoothDevice device = adapter.getRemoteDevice(scale.address);
			shadowOf(device).setName(scale.name);
			shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
			shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Collections.singleton(device)));
			shadowOf(adapter).setEnabled(true);
		}
	}

	/** A phone without Bluetooth. */
	public static void noBluetooth() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
	}

	public void bluetooth(boolean on) {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
	}

	/** Starts the app as the launcher does and runs it until it is idle. */
	public MainActivity launch() {
		open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		run();
		return (MainActivity) top();
	}

	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
	}

	/** Runs the main looper's due tasks one by one, serving the app's requests after each. */
	public void run() {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		serve();
		while (!looper.isIdle()) {
			looper.runOneTask();
			serve();
		}
	}

	/** Runs the app for ms of real time, the clock following. */
	public void run(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			step();
		}
	}

	/** Runs the app until done holds, for at most 20 s of real time. */
	public void runUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		run();
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			step();
		}
	}

	/** 16 ms pass: a frame is drawn, as a display would, and the app runs. */
	private void step() {
		long start = System.currentTimeMillis();
		frame();
		long rest = 16 - (System.currentTimeMillis() - start);
		if (rest > 0) {
			try {
				Thread.sleep(rest);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		ShadowSystemClock.advanceBy(Duration.ofMillis(16));
		run();
	}

	/** The user presses Home: the app's top activity is paused and stopped. */
	public void home() {
		ActivityController<? extends Activity> c = mStack.get(mStack.size() - 1);
		if (mResumed.remove(c.get())) c.pause();
		c.stop();
		run();
	}

	/** The user opens the app again from the launcher: its task comes back as it was left. */
	public void reopen() {
		ActivityController<? extends Activity> c = mStack.get(mStack.size() - 1);
		c.restart().resume();
		mResumed.add(c.get());
		run();
	}

	/** Closes the activities, top first, as the user leaving the app; then the process ends. */
	public void close() {
		while (!mStack.isEmpty()) {
			ActivityController<? extends Activity> c = mStack.remove(mStack.size() - 1);
			if (mResumed.remove(c.get())) c.pause();
			c.stop().destroy();
		}
		freshProcess();
		System.clearProperty("robolectric.bindRealServices");
		ShadowView.setUseRealViewAnimations(false);
	}

	/** Saves the screen shown, as last drawn, to target/name. */
	public File screenshot(String name) throws IOException {
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** The display: draws the top activity's window, and a dialog shown over it. */
	private Bitmap frame() {
		Activity top = top();
		View root = top == null ? null : top.getWindow().getDecorView();
		if (root == null || root.getWidth() == 0) return mFrame;
		if (mFrame == null || mFrame.getWidth() != root.getWidth() || mFrame.getHeight() != root.getHeight()) {
			mFrame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(mFrame);
		drawingTime(root);
		root.draw(canvas);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			View d = dialog.getWindow().getDecorView();
			drawingTime(d);
			canvas.save();
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
			canvas.restore();
		}
		return mFrame;
	}

	/** The frame's time, which the window's animations follow; ViewRootImpl sets it when it draws. */
	private static void drawingTime(View root) {
		try {
			Field attachInfo = View.class.getDeclaredField("mAttachInfo");
			attachInfo.setAccessible(true);
			Object info = attachInfo.get(root);
			Field time = info.getClass().getDeclaredField("mDrawingTime");
			time.setAccessible(true);
			time.setLong(info, SystemClock.uptimeMillis());
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Serves what the app asked for since the last call: services, then activities. */
	private void serve() {
		ShadowApplication shadowApp = shadowOf(app);
		List<Intent> requests = new ArrayList<Intent>();
		for (Intent i; (i = shadowApp.getNextStartedService()) != null;) requests.add(i);
		Set<ServiceConnection> bindings = Collections.newSetFromMap(new IdentityHashMap<ServiceConnection, Boolean>());
		bindings.addAll(shadowApp.getBoundServiceConnections());
		int newBindings = 0;
		for (ServiceConnection c : bindings) if (!mBindings.contains(c)) newBindings++;
		mBindings = bindings;
		// bindService and startService both leave a request; the new bindings are the later ones
		for (int n = 0; n < requests.size() - newBindings; n++) startService(requests.get(n));
		// a start request is delivered once the activity being launched is up, as the system does
		while (!mLaunching && !mStarts.isEmpty()) mStarts.remove(0).startCommand(0, ++mStartId);

		// what the activity being launched starts or finishes waits until it is up
		if (mLaunching) return;
		for (Intent i; (i = shadowApp.getNextStartedActivity()) != null;) open(i);
		for (int n = mStack.size() - 1; n >= 0; n--) {
			ActivityController<? extends Activity> c = mStack.get(n);
			if (c.get().isFinishing()) {
				mStack.remove(n);
				if (mResumed.remove(c.get())) c.pause();
				c.stop().destroy();
				ActivityController<? extends Activity> below = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
				if (below != null && !mResumed.contains(below.get())) {
					below.restart().resume();
					mResumed.add(below.get());
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		ServiceController<? extends Service> s = mServices.get(intent.getComponent().getClassName());
		if (s == null) {
			Class<? extends Service> cls;
			try {
				cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
			s = Robolectric.buildService(cls, intent).create();
			mServices.put(cls.getName(), s);
			// a started service is bound as the same instance
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, cls), intent.getComponent(),
					s.get().onBind(intent));
		}
		mStarts.add(s);
	}

	/** Opens an activity the app started, as its launch mode says. */
	private void open(Intent intent) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName())) {
			outside.add(intent);
			return;
		}
		Class<? extends Activity> cls;
		ActivityInfo info;
		try {
			cls = Class.forName(cn.getClassName()).asSubclass(Activity.class);
			info = app.getPackageManager().getActivityInfo(cn, 0);
		} catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		ActivityController<? extends Activity> previous = mStack.isEmpty() ? null : mStack.get(mStack.size() - 1);
		ActivityController<? extends Activity> existing = null;
		for (ActivityController<? extends Activity> c : mStack) if (c.get().getClass() == cls && !c.get().isFinishing()) existing = c;
		boolean reuse = existing != null && (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
				|| info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP && existing == previous);
		if (previous != null && mResumed.remove(previous.get())) previous.pause();
		if (reuse) {
			// singleTask clears what is above it
			while (mStack.get(mStack.size() - 1) != existing) {
				ActivityController<? extends Activity> c = mStack.remove(mStack.size() - 1);
				c.stop().destroy();
			}
			existing.newIntent(intent);
			if (existing != previous) existing.restart();
			existing.resume();
			mResumed.add(existing.get());
		} else {
			ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
			mStack.add(c);
			mLaunching = true;
			c.create();
			serve();
			c.start().postCreate(null).resume().visible();
			mLaunching = false;
			mResumed.add(c.get());
			if (previous != null && mStack.contains(previous)) previous.stop();
		}
	}

	/**
	 * Puts every static field of the app's classes (src/main and stubs) back to the value it had
	 * when first loaded, as a new process would have it.
	 */
	/** The app's static fields put back as first loaded, as in a new process. */
	public static void freshProcess() {
		try {
			if (sLoadedStatics == null) {
				sLoadedStatics = new LinkedHashMap<Field, Object>();
				Path classes = Paths.get("target/classes");
				try (Stream<Path> files = Files.walk(classes)) {
					for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
						String name = classes.relativize(p).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
						for (Field f : Class.forName(name).getDeclaredFields()) {
							if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
								f.setAccessible(true);
								sLoadedStatics.put(f, f.get(null));
							}
						}
					}
				}
			}
			for (Map.Entry<Field, Object> e : sLoadedStatics.entrySet()) e.getKey().set(null, e.getValue());
		} catch (IOException | ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
