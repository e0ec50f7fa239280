/*
 * The start (not project code): runs the app in its host, Robolectric, with the device and Wi-Fi stand-ins.
 * `mvn test -Dtest=AppStart` launches SplashActivity from the manifest's launcher intent and lets the app go on:
 * splash, what's new (swiped through and closed), the device picker, a tap on the stand-in device, the
 * connection, and the file browser on the card's root. Each screen reached is written as a PNG under target/.
 */
package com.lorberia.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	private final ArrayList<Activity> seen = new ArrayList<Activity>();

	@Before
	public void setUp() throws Exception {
		Host.begin();
	}

	@After
	public void tearDown() {
		Host.end();
	}

	@Test
	public void start() throws Exception {
		Host.observer = this::shoot;
		User.startAndConnect();
		shoot();
	}

	/** Writes a PNG of the top screen the first time it shows. */
	private void shoot() {
		Activity top = Host.top();
		if (top == null || seen.contains(top) || !top.hasWindowFocus() && top.getWindow().getDecorView().getWidth() == 0) {
			return;
		}
		seen.add(top);
		View root = top.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/screens/" + seen.size() + "-" + top.getClass().getSimpleName() + ".png");
		out.getParentFile().mkdirs();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
		System.out.println("screen: " + top.getClass().getSimpleName() + " -> " + out);
	}
}
