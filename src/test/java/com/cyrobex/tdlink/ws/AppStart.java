package com.cyrobex.tdlink.ws;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under its host and keeps it running (app.seconds, 5 by default): a measurement
 * appended to the scale file meanwhile is imported. Then the screen shown goes to
 * target/screen.png. mvn -B test -Dtest=AppStart [-Dapp.seconds=N] [-Dpclink.scale.file=PATH]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = { RealTabHost.class, RealTabHost.Spec.class })
public class AppStart {
	@Test
	public void start() throws Exception {
		Host host = new Host();
		host.launch();
		host.run(Long.getLong("app.seconds", 5) * 1000);
		System.out.println("The screen shown: " + host.screenshot("screen.png"));
		host.close();
	}
}
