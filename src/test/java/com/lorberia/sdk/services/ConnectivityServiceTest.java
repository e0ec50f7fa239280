/*
 * Reaches the connectivity service the way other apps do. One test resolves the service's action
 * to the single matching service, binds to it, and checks its reported state. It then starts a
 * device search and waits until the registered device-list handler lists exactly the host's device
 * and a WIFI_UPDATE broadcast has named it. The other test sends the boot-completed broadcast and
 * checks that ConnectivityService is the service that gets started.
 */
package com.lorberia.sdk.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.services.aidl.ConnectivityServiceInterface;
import com.lorberia.stubs.Host;
import com.lorberia.stubs.OnHost;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityServiceTest extends OnHost {

	/**
	 * The action the manifest declares for the service; the broadcast action and its extra are
	 * built on it as prefixes.
	 */
	private static final String ACTION = "com.lorberia.sdk.services.ConnectivityService";

	/** J42: a caller bound by the service's action is answered by the service; searching lists the device. */
	@Test
	public void boundByAction() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		List<ResolveInfo> found = app.getPackageManager().queryIntentServices(new Intent(ACTION), 0);
		assertEquals(1, found.size());
		// The action is resolved to a package and class first, because Android rejects bindService
		// with an implicit intent from Lollipop on.
		Intent explicit = new Intent().setComponent(new ComponentName(found.get(0).serviceInfo.packageName, found.get(0).serviceInfo.name));
		// A one-element array lets the anonymous connection hand the binder proxy back to the test
		// method.
		ConnectivityServiceInterface[] bound = new ConnectivityServiceInterface[1];
		app.bindService(explicit, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				bound[0] = ConnectivityServiceInterface.Stub.asInterface(service);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		Host.runUntil(() -> bound[0] != null, 5000);
		ConnectivityServiceInterface service = bound[0];
		assertNotNull(service);
		assertEquals(ConnectivityService.API_VERSION, service.APIVersion());
		assertTrue(service.isWifiEnabled());
		assertTrue("on the home network", service.isConnected());
		// With no device given, the service reports no device connection.
		assertFalse(service.isConnectedToDevice(null));

		ArrayList<String> seen = new ArrayList<String>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each WIFI_UPDATE carries a list of strings; all of them are collected so the
				// later check can search every update seen.
				seen.addAll(intent.getStringArrayListExtra(ACTION + ".WIFI_DATA"));
			}
		}, new IntentFilter(ACTION + ".action.WIFI_UPDATE"));
		List<DeviceResult> listed = new ArrayList<DeviceResult>();
		IDeviceNotificationHandler picker = new IDeviceNotificationHandler() {
			@Override
			public void deviceListChanged(SmartDeviceList list) {
				// Each change replaces the whole list, so listed holds only the latest device
				// results.
				listed.clear();
				listed.addAll(list.getDeviceResults(true, WearableApplication.getApplication()));
			}
		};
		WearableApplication.getApplication().getConnectivityProxy().addDeviceListHandler(picker);
		service.startSearchingForDevices();
		assertTrue("device listed", Host.runUntil(() -> listed.size() == 1 && listed.get(0).getName().equals(Host.device.getName()), 20000));
		// A device entry starts with D, a tab, the device name and another tab.
		assertTrue("WIFI_UPDATE names the device", seen.stream().anyMatch(s -> s.startsWith("D\t" + Host.device.getName() + "\t")));
		// The handler is removed and the search is stopped so that neither keeps acting after the
		// test.
		WearableApplication.getApplication().getConnectivityProxy().removeDeviceListHandler(picker);
		service.stopSearchingForDevices();
	}

	/** J42: the boot broadcast starts the service. */
	@Test
	public void startedAtBoot() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.step();
		// getNextStartedService gives the earliest service start Robolectric recorded and has not
		// yet handed out, and that start must be ConnectivityService.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull("a service was started", started);
		assertEquals(ConnectivityService.class.getName(), started.getComponent().getClassName());
	}
}
