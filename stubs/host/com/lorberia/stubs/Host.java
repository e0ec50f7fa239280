/*
 * Stand-in for the app's host, Android's system side, under Robolectric (not project code). It points the
 * device's DNS name at this machine (the jdk.net.hosts.file setting), runs the device stand-in over a card
 * folder on 127.0.0.1:80, sets up Wi-Fi (WifiStandIn), creates and binds the app's services as Android would,
 * and plays the activity manager: it launches the activities the app starts, pauses and resumes them, and
 * hands results back to their callers. The app's own classes do everything else.
 */
package com.lorberia.stubs;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.ValtaLix.AirCruzer.AirCruzerApplication;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.services.AudioService;
import com.lorberia.sdk.services.ConnectivityService;

public final class Host {

	private static final class Entry {
		ActivityController<? extends Activity> controller;
		Intent intent;
		int requestCode;
	}

	private static final ArrayList<Entry> stack = new ArrayList<Entry>();
	public static DeviceStandIn device;
	/** Any activity: its shadow reads the instrumentation's list of started activities. */
	private static Activity last;
	public static File card;

	private Host() {
	}

	/** Sets the host up: hosts file, device stand-in over a card with sample files, Wi-Fi, services. */
	public static void begin() throws Exception {
		if (Boolean.getBoolean("start.log")) {
			org.robolectric.shadows.ShadowLog.stream = System.out;
		}
		stack.clear();
		others.clear();
		last = null;
		observer = null;
		Application app = RuntimeEnvironment.getApplication();
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts != null) {
			String name = ((AirCruzerApplication) app).getDeviceRootDNSName();
			String address = System.getProperty("device.address", "127.0.0.1");
			Files.write(new File(hosts).toPath(), ("127.0.0.1 localhost\n" + address + " " + name + "\n").getBytes(StandardCharsets.US_ASCII));
		}
		card = Files.createTempDirectory("card").toFile();
		sampleFiles(card);
		StorageStandIn.begin();
		PlayerStandIn.begin();
		String mac = acceptedMac();
		device = new DeviceStandIn(card, 80);
		device.setSerial(mac);
		device.start();

		WifiStandIn.deviceSsid = device.getName();
		device.renamed = name -> WifiStandIn.deviceSsid = name;
		WifiStandIn.devicePsk = null;
		device.rekeyed = psk -> {
			WifiStandIn.deviceKey = null;
			WifiStandIn.devicePsk = psk;
		};
		WifiStandIn.deviceBssid = mac;
		WifiStandIn.deviceKey = null;
		WifiStandIn.deviceVisible = true;
		WifiStandIn.moreAps.clear();
		WifiStandIn wifi = org.robolectric.shadow.api.Shadow.extract(app.getSystemService(Context.WIFI_SERVICE));
		wifi.joinHome();

		bind(app, ConnectivityService.class, new Intent().setComponent(new ComponentName(app, ConnectivityService.class)));
		bind(app, AudioService.class, new Intent(app, AudioService.class));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, ConnectivityService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
	}

	/**
	 * Points one more name at the device stand-in's address, for a name the caller takes at run time from the
	 * app's own code (its internet checks): the stand-in on this machine answers them; no other name resolves.
	 */
	public static void addHost(String name) throws IOException {
		String hosts = System.getProperty("jdk.net.hosts.file");
		if (hosts != null) {
			Files.write(new File(hosts).toPath(), (System.getProperty("device.address", "127.0.0.1") + " " + name + "\n")
				.getBytes(StandardCharsets.US_ASCII), java.nio.file.StandardOpenOption.APPEND);
		}
	}

	public static void end() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			try {
				stack.get(i).controller.pause().stop().destroy();
			} catch (RuntimeException ignored) {
				// already gone
			}
		}
		stack.clear();
		if (device != null) {
			device.stop();
		}
		if (mdns != null) {
			try {
				mdns.close();
			} catch (IOException ignored) {
				// already closed
			}
			mdns = null;
		}
	}

	/** Gives the device's access point a WPA key (null: open), in Android's Wi-Fi and in the device's settings alike. */
	public static void setWifiKey(String key) throws Exception {
		WifiStandIn.deviceKey = key;
		device.setWifiKey(key);
	}

	/** A card with two files and a folder holding a file. */
	private static void sampleFiles(File root) throws IOException {
		Files.write(new File(root, "notes.txt").toPath(), "Notes on the card\n".getBytes(StandardCharsets.US_ASCII));
		Files.write(new File(root, "readme.txt").toPath(), "Read me\n".getBytes(StandardCharsets.US_ASCII));
		File folder = new File(root, "Documents");
		folder.mkdir();
		Files.write(new File(folder, "letter.txt").toPath(), "A letter\n".getBytes(StandardCharsets.US_ASCII));
	}

	/** A device MAC that the app's own device filter accepts, found by asking the filter. */
	public static String acceptedMac() {
		return deviceMac(SettingsManager::isA02S);
	}

	/** The first device MAC that the app's own model test accepts. */
	public static String deviceMac(java.util.function.Predicate<String> model) {
		for (int i = 0; i < (1 << 24); i += 256) {
			String mac = String.format("D0:E4:0B:%02X:%02X:%02X", (i >> 16) & 0xff, (i >> 8) & 0xff, i & 0xff);
			if (model.test(mac)) {
				return mac;
			}
		}
		throw new IllegalStateException("no device address passes the app's model test");
	}

	/** Android creates a bound service and hands its binder to whoever binds it. */
	private static void bind(Application app, Class<? extends Service> cls, Intent intent) {
		Service service = Robolectric.buildService(cls, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
	}

	/** Launches an activity as Android does for the launcher or another app. */
	public static Activity launch(Intent intent) {
		start(intent, -1);
		return top();
	}

	/** The user goes to the home screen: the app's top activity pauses and stops. */
	public static void home() {
		stack.get(stack.size() - 1).controller.pause().stop();
	}

	/** The user comes back to the app from the home screen: its top activity restarts and resumes. */
	public static void comeBack() {
		stack.get(stack.size() - 1).controller.restart().resume();
	}

	public static Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
	}

	/** Runs the main looper in real time until the condition holds; false when the time runs out. */
	public static boolean runUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			step();
			if (condition.call()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given real time. */
	public static void run(long ms) throws Exception {
		runUntil(() -> false, ms);
	}

	/** Waits until an activity of the given class is on top. */
	public static <T extends Activity> T await(Class<T> cls, long timeoutMs) throws Exception {
		if (!runUntil(() -> cls.isInstance(top()), timeoutMs)) {
			throw new AssertionError("expected " + cls.getSimpleName() + " on top, found " + (top() == null ? "none" : top().getClass().getSimpleName()));
		}
		return cls.cast(top());
	}

	/** One turn of the host: due main-looper tasks, then started and finished activities. */
	public static void step() {
		ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
		if (observer != null) {
			observer.run();
		}
		boolean changed = true;
		while (changed) {
			changed = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				Entry entry = stack.get(i);
				if (entry.controller.get().isFinishing()) {
					finish(i);
					changed = true;
					break;
				}
			}
			ShadowActivity.IntentForResult next = (last == null) ? null : shadowOf(last).getNextStartedActivityForResult();
			if (next != null) {
				if (next.intent.getComponent() != null && !next.intent.getComponent().getPackageName().isEmpty()
						&& isAppActivity(next.intent)) {
					start(next.intent, next.requestCode);
				} else {
					others.add(next.intent);
				}
				changed = true;
			}
			ShadowLooper.idleMainLooper();
		}
	}

	/** Called on each turn of the host (the start writes screenshots from it). */
	public static Runnable observer;

	/** Intents for other apps (choosers, the browser, system settings): the host only records them. */
	public static final ArrayList<Intent> others = new ArrayList<Intent>();

	private static boolean isAppActivity(Intent intent) {
		try {
			Class.forName(intent.getComponent().getClassName());
			return Activity.class.isAssignableFrom(Class.forName(intent.getComponent().getClassName()));
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	private static void start(Intent intent, int requestCode) {
		String cls = intent.getComponent().getClassName();
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < stack.size(); i++) {
				if (stack.get(i).intent.getComponent().getClassName().equals(cls)) {
					while (stack.size() > i) {
						Entry gone = stack.remove(stack.size() - 1);
						gone.controller.get().finish();
						gone.controller.pause().stop().destroy();
					}
					break;
				}
			}
		}
		Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		if (below != null) {
			below.controller.pause();
		}
		Entry entry = new Entry();
		entry.intent = intent;
		entry.requestCode = requestCode;
		try {
			entry.controller = Robolectric.buildActivity(Class.forName(cls).asSubclass(Activity.class), intent);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		stack.add(entry);
		last = entry.controller.get();
		entry.controller.setup();
		if (below != null && !below.controller.get().isFinishing()) {
			below.controller.stop();
		}
	}

	private static void finish(int index) {
		Entry gone = stack.remove(index);
		boolean wasTop = index == stack.size();
		ShadowActivity shadow = shadowOf(gone.controller.get());
		gone.controller.pause();
		if (wasTop && !stack.isEmpty()) {
			Entry back = stack.get(stack.size() - 1);
			Activity caller = back.controller.get();
			back.controller.restart();
			if (gone.requestCode >= 0) {
				ReflectionHelpers.callInstanceMethod(Activity.class, caller, "onActivityResult",
					ClassParameter.from(int.class, gone.requestCode),
					ClassParameter.from(int.class, shadow.getResultCode()),
					ClassParameter.from(Intent.class, shadow.getResultIntent()));
			}
			if (!caller.isFinishing()) {
				back.controller.resume();
			}
		}
		gone.controller.stop().destroy();
	}

	public static WifiStandIn wifi() {
		return org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE));
	}

	static WifiManager wifiManager() {
		return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	private static javax.jmdns.JmDNS mdns;

	/**
	 * The device on the phone's network (side link) announces itself over mDNS there, as when it joins the
	 * network: a new JmDNS on its address registers the app's own service type with the device's name and port.
	 * On loopback a JmDNS that starts listening later does not resolve a service it only queries for, so call
	 * this while the app looks (the picker is up), and again once the app's listener has restarted.
	 */
	public static void advertise() throws IOException {
		if (mdns != null) {
			mdns.close();
		}
		mdns = javax.jmdns.JmDNS.create(java.net.InetAddress.getByName(System.getProperty("device.address", "127.0.0.1")), "standin");
		mdns.registerService(javax.jmdns.ServiceInfo.create(
			(String) ReflectionHelpers.getStaticField(ConnectivityService.class, "_bonjourType"), device.getName(), 80, ""));
	}
}
