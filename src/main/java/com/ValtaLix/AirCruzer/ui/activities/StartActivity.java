/*
 * Start screen that takes the user from picking a device to the main screen. It opens the device
 * picker, then either joins the device's Wi-Fi (asking for a network password when needed) or, for
 * a device that is already connected over a side link, checks the owner password. It then loads
 * device settings and the root file list in background tasks and opens MainActivity once the
 * memory-card check passes. Lifecycle callbacks, task callbacks, connectivity notifications and
 * dialog buttons all chain into one another, and the shared flags below decide which step runs
 * next. Launch extras can instead make it disconnect and close, or go straight to the picker.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.whatsnew.WhatsNewFragmentActivity;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.IWearableApplication;
import com.lorberia.sdk.data.CardStatus;
import com.lorberia.sdk.data.DeviceFeatures;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.FileEntry;
import com.lorberia.sdk.data.LastDevice;
import com.lorberia.sdk.data.SecuritySettings;
import com.lorberia.sdk.impl.WearableApplication;
import com.lorberia.sdk.tasks.FileListTask;
import com.lorberia.sdk.tasks.IFileListTaskHandler;
import com.lorberia.sdk.tasks.ISaveSettingsTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SaveSettingsTask;
import com.lorberia.sdk.tasks.SettingsTask;

import java.util.List;

public class StartActivity extends SherlockActivity implements
		ISettingsTaskHandler, IFileListTaskHandler, ISaveSettingsTaskHandler,
		IConnectionNotificationHandler {

	/**
	 * Holds the settings load that is in flight. connectionStatusChanged treats a non-null value
	 * as "a load is already pending", and onBackPressed cancels it.
	 */
	private SettingsTask _settingsTask = null;
	/**
	 * Holds the root file-list load that is in flight, so onBackPressed can cancel it. The list
	 * callbacks clear it.
	 */
	private FileListTask _fileListTask = null;
	/**
	 * Set by the back button. While it is true, loadSettings and loadFileList do nothing, so late
	 * callbacks cannot restart loading. It is cleared in onCreate and when the picker returns
	 * RESULT_OK.
	 */
	private boolean _cancelled = false;
	/**
	 * Set just before a load that follows a password entry. If that load fails, settingsFailed
	 * shows the bad-password dialog instead of the generic one. settingsSuccessful clears it.
	 */
	private boolean _justSetPassword = false;
	/**
	 * Gates the options menu: items are only added once settings have loaded successfully. It goes
	 * back to false whenever a new device is picked.
	 */
	private boolean _okayForSettings = false;
	/**
	 * Makes onResume open the picker. Every onActivityResult clears it, so later resumes register
	 * for connection notifications instead.
	 */
	private boolean _needsToPickADevice = false;
	/**
	 * Set when the stored what's-new flag is below 2. onResume shows that screen once and stores
	 * 2, so it does not appear again.
	 */
	private boolean _needsToShowWhatsNew = false;
	/**
	 * Counts file-list failures since the last successful settings load. Failures 1 to 5 each
	 * retry, and the sixth shows the connection-failed box, so six failed loads happen in all.
	 */
	private int _loadFileCount = 0;

	/**
	 * Each dialog is kept as a single instance: the show methods skip it while it is non-null, and
	 * the hide methods dismiss it and set it back to null.
	 */
	private AlertDialog _connectionFailedBadPasswordBox, _connectionFailedBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup closes the activity rather than leaving a half-built screen.
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.start);
			setTitle("");

			getSupportActionBar().setBackgroundDrawable(
					new ColorDrawable(Color.parseColor("#333333")));

			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

			Log.d("Air Cruzer", "StartActivity::onCreate() - Initialized.");

			// Only onCreate registers this activity as current; onStop, onRestart and the close
			// paths clear it again.
			app.setCurrentActivity(this);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// A "flag" extra equal to "2" (case-insensitive) asks the activity to disconnect
				// from the device and close.
				String value = extras.getString("flag");
				if (value != null && value.equalsIgnoreCase("2")) {
					// flag 2: disconnect from the device and close.
					if (app.getCurrentDevice() != null || app.getConnectivityProxy().isConnectedToDevice()) {
						boolean shouldDisableWifi = app.getConnectivityProxy().shouldDisableWifi();
						// The task is moved to the back unless the Wi-Fi prompt is about to be
						// shown. That prompt appears exactly when shouldDisableWifi and the
						// show-message setting are both true, and it needs the activity to stay
						// visible.
						if (!shouldDisableWifi || !app.getClientSettings().getShowWifiDisconnectMessage()) {
							moveTaskToBack(true);						
						}

						String message = getResources().getString(R.string.wifiServiceDisconnect);

						// Builds the toast text from the disconnect message plus the device name.
						// If the name is null, empty, or reading it throws, the app name is used
						// instead.
						String deviceName = null;
						try {
							DeviceResult result = app.getCurrentDevice();
							if (result != null)
								deviceName = result.getName();

							if (deviceName != null && deviceName.length() != 0) {
								message += " ";
								message += deviceName;
							} else {
								message += " " + getResources().getString(R.string.app_name);
							}
						} catch (Exception ignore) {
							message += " " + getResources().getString(R.string.app_name);
						}

						Toast toast = Toast.makeText(
								getApplication().getApplicationContext(), 
								message, Toast.LENGTH_LONG);
						toast.show();

						// When restoring the earlier Wi-Fi state fails (revertWifi returns false),
						// the code at least drops the device's network.
						if (!app.getConnectivityProxy().revertWifi()) {
							app.getConnectivityProxy().disableCurrentDeviceNetwork();
						}

						// If the user still wants the message, the dialog takes over: its OK
						// button turns off Wi-Fi and finishes the activity, so this returns early
						// and keeps the activity alive. Otherwise Wi-Fi is turned off directly.
						if (shouldDisableWifi) {
							if (app.getClientSettings().getShowWifiDisconnectMessage()) {
								showDisableWifiMessage();
								return;
							}

							app.getConnectivityProxy().disableWifi();
						}

						app.setCurrentDevice(null);
						app.setCurrentActivity(null);
						finish();
						return;
					}
				}

				// A "SHOW_AP_LIST" extra equal to "1" opens the picker at once with request code
				// 1. _needsToPickADevice stays false, so onResume does not open a second picker.
				String showAPList = extras.getString("SHOW_AP_LIST");
				if (showAPList != null && showAPList.equals("1")) {
					updateControls(true);
					Intent intent = new Intent(getBaseContext(), AirCruzerPickerActivity.class);
					startActivityForResult(intent, 1);
					return;
				}
			}

			_okayForSettings = false;
			_cancelled = false;

			app.updatePromptCount();

			updateControls(true);

			_needsToPickADevice = true;
			// For example, a stored flag of 0 or 1 shows the what's-new screen; once onResume has
			// stored 2 it is skipped.
			_needsToShowWhatsNew = (app.getClientSettings().getWhatsNewFlag() < 2);
		}
		catch (Exception e) {
			finish();
		}
	}

	@Override
	public void onStop() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setCurrentActivity(null);
		System.gc();

		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// The current activity stays cleared after a restart, because only onCreate sets it.
		app.setCurrentActivity(null);
	}

	@Override
	public void onBackPressed() {
		// The cancelled flag is set first so that any queued loadSettings or loadFileList call
		// becomes a no-op. It stays set until the picker next returns RESULT_OK.
		_cancelled = true;
		if (_settingsTask != null) {
			_settingsTask.cancel(true);
		}
		if (_fileListTask != null) {
			_fileListTask.cancel(true);
		}
		hideConnectionFailedBox();
		hideConnectionFailedBadPasswordBox();
		_settingsTask = null;
		_fileListTask = null;
		updateControls(true);

		// disconnect from the device - go back to device selection.
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Drops the device network and restores the earlier Wi-Fi before returning to the picker;
		// a cancelled picker then closes the activity through onActivityResult.
		app.getConnectivityProxy().disableCurrentDeviceNetwork();
		app.getConnectivityProxy().revertWifi();

		Intent intent = new Intent(getBaseContext(), AirCruzerPickerActivity.class);
		startActivityForResult(intent, 1);
	}

	protected void onResume() {
		super.onResume();

		// When an activity launched from here returns, onActivityResult runs before onResume. The
		// what's-new result reopens the picker, and the picker result clears _needsToPickADevice,
		// so a later resume takes the last branch and registers for connection events.
		if (_needsToShowWhatsNew) {
			_needsToShowWhatsNew = false;
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			app.getClientSettings().setWhatsNewFlag(2);
			
			Intent intent = new Intent(getBaseContext(), WhatsNewFragmentActivity.class);
			startActivityForResult(intent, 2);
		} else if (_needsToPickADevice) {
			Intent intent = new Intent(getBaseContext(), AirCruzerPickerActivity.class);
			startActivityForResult(intent, 1);
		} else {
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			// Registration happens only here and onPause removes it, so connectionStatusChanged
			// fires only while the screen is in front.
			app.getConnectivityProxy().addHandler(this);
		}
	}

	protected void onPause() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.getConnectivityProxy().removeHandler(this);
		super.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		// Nothing is added until settings have loaded. Below API 11 the items are flat; on 11 to
		// 13 they sit in an action-bar submenu; from 14 up they are flat only on devices with a
		// hardware menu key. For example, API 16 without a menu key gets the submenu.
		if (_okayForSettings) {
			if (Build.VERSION.SDK_INT >= 11) {
				if (Build.VERSION.SDK_INT >= 14) {
					if (ViewConfiguration.get(this).hasPermanentMenuKey())
						createV7SettingsMenu(menu);
					else
						createV11SettingsMenu(menu);
				} else
					createV11SettingsMenu(menu);
			} else
				createV7SettingsMenu(menu);
		}

		return true;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void createV11SettingsMenu(Menu menu) {
		// The submenu uses group 1 and is shown as an always-visible action-bar icon; its children
		// are the settings and disconnect entries.
		SubMenu settingsMenu = menu.addSubMenu(1, 5, 5, "");
		if (!_okayForSettings) {
			settingsMenu.setIcon(R.drawable.settings_dark);
			settingsMenu.setGroupEnabled(1, false);
		} else {
			settingsMenu.setIcon(R.drawable.settings);
			settingsMenu.setGroupEnabled(1, true);
		}

		settingsMenu.getItem().setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		if (_okayForSettings) {
			MenuItem octSettings = settingsMenu.add(
					1, 2, 3, getResources().getString(
							R.string.menuSettings));
			octSettings
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(
						com.actionbarsherlock.view.MenuItem arg0) {
					switchToSettings();
					return true;
				}
			});
			octSettings.setIcon(R.drawable.settings);

			MenuItem octDisconnect = settingsMenu
					.add(1, 3, 4, getResources().getString(
							R.string.menuDisconnect));
			octDisconnect
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(
						com.actionbarsherlock.view.MenuItem item) {
					// Disconnect only shows the spinner and reopens the picker. The picker's
					// result (request 1) then decides whether to connect elsewhere or close.
					updateControls(true);

					Intent intent = new Intent(getBaseContext(),
							AirCruzerPickerActivity.class);
					startActivityForResult(intent, 1);
					return true;
				}
			});

			octDisconnect.setIcon(R.drawable.device_grey);
		}
	}

	private void createV7SettingsMenu(Menu menu) {
		// These are the same two actions as the submenu version, added straight to the menu with
		// item ids 6 and 7.
		MenuItem octSettings = menu.add(1, 6, 6, getResources()
				.getString(R.string.menuSettings));
		octSettings
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem arg0) {
				switchToSettings();
				return true;
			}
		});
		octSettings.setIcon(R.drawable.settings);

		MenuItem octDisconnect = menu.add(1, 7, 7, getResources()
				.getString(R.string.menuDisconnect));
		octDisconnect
		.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(com.actionbarsherlock.view.MenuItem item) {
				updateControls(true);

				Intent intent = new Intent(getBaseContext(),
						AirCruzerPickerActivity.class);
				startActivityForResult(intent, 1);
				return true;
			}
		});

		octDisconnect.setIcon(R.drawable.device_grey);
	}

	private void switchToSettings() {
		Log.d("Air Cruzer",
				"StartActivity::switchToSettings() - Switching to settings view.");
		Intent intent = new Intent();
		intent.setClass(this, SettingsActivity.class);

		// Uses request code 0. On return, onActivityResult clears the firmware-update flag and
		// saves the settings if they changed.
		startActivityForResult(intent, 0);
	}

	/**
	 * icon, title and message are resource ids. A null listener gives an OK button that only
	 * dismisses. The dialog cannot be cancelled by back or an outside touch, so OK is the only way
	 * out.
	 */
	private void showMessageBox(int icon, int title, int message,
			DialogInterface.OnClickListener listener) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(icon);
		ad.setTitle(getResources().getString(title));
		ad.setMessage(getResources().getString(message));
		if (listener == null) {
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
					.getString(R.string.okay),
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		} else {
			ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources()
					.getString(R.string.okay), listener);
		}

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"StartActivity::showMessageBox() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	/**
	 * Needs a current device. The result comes back through settingsSavedSuccessful or
	 * settingsSavedFailed.
	 */
	private void saveSettings() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

		SaveSettingsTask task = new SaveSettingsTask(this);
		task.execute(app.getCurrentDevice().getHardwareManager());
	}

	@Override
	public void settingsSavedSuccessful(final boolean updateWiFi) {
		// Switches to the UI thread before building any dialog, because dialogs must be created
		// there.
		runOnUiThread(new Runnable() {
			public void run() {
				doSettingsSavedSuccess(updateWiFi);
			}
		});
	}

	private void doSettingsSavedSuccess(final boolean updateWiFi) {
		showMessageBox(
				android.R.drawable.ic_dialog_info,
				R.string.settingsSave,
				updateWiFi ? R.string.settingsSaveWiFiUpdate
						: R.string.settingsSaveComplete,
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						dialog.dismiss();
						// When the save changed Wi-Fi settings, the stored password for this MAC
						// is cleared and the device network dropped. The next connect through the
						// picker then finds no saved password and calls getPasswordForAP.
						if (updateWiFi) {
							IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
							IClientSettingsManager clientSettings = app
									.getClientSettings();
							if (clientSettings != null) {
								String mac = app.getCurrentDevice().getMAC();
								if (mac != null) {
									clientSettings
									.setWifiPassword(mac, null);
								}
							}
							app.getConnectivityProxy()
							.disableCurrentDeviceNetwork();
						}

						// Whether or not Wi-Fi changed, the user returns to the picker after a
						// save.
						Intent intent = new Intent(getBaseContext(),
								AirCruzerPickerActivity.class);
						startActivityForResult(intent, 1);
					}
				});
	}

	@Override
	public void settingsSavedFailed() {
		runOnUiThread(new Runnable() {
			public void run() {
				doSettingsSavedFailed();
			}
		});
	}

	private void doSettingsSavedFailed() {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.settingsSave));
		ad.setMessage(getResources().getString(R.string.settingsSaveError));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(
				R.string.retry),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Retry runs the same save again, which can bring back this dialog if it
						// fails again.
						saveSettings();
					}
				});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE,
				getResources().getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
						// Cancel asks the current device's settings to revert, then leaves the
						// user on this screen.
						app.getCurrentDevice().getDeviceSettings().revert();
					}
				});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"StartActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	/**
	 * The dialog carries a "don't show again" box. If it is ticked, later disconnects in onCreate
	 * and onActivityResult skip this dialog and turn off Wi-Fi directly.
	 */
	private void showDisableWifiMessage() {
		AlertDialog ad = new AlertDialog.Builder(this).create();

		LayoutInflater factory = LayoutInflater.from(this);
		final View dontShowAgainLayout = factory.inflate(
				R.layout.wifi_disable_alert, null);
		final CheckBox dontShowAgainBox = (CheckBox) dontShowAgainLayout
				.findViewById(R.id.dontshow);

		ad.setView(dontShowAgainLayout);
		ad.setCancelable(false);
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.disableWifiTitle));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(
				R.string.okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				if (dontShowAgainBox.isChecked())
					app.getClientSettings().setShowWifiDisconnectMessage(false);

				app.getConnectivityProxy().disableWifi();
				app.getConnectivityProxy().disableCurrentDeviceNetwork();
				app.setCurrentActivity(null);

				finish();
			}
		});
		// Hides the connecting spinner and label so they do not remain behind a dialog that ends
		// the activity.
		getConnectingProgress().setVisibility(View.GONE);
		getConnectingText().setVisibility(View.GONE);

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"StartActivity::showDisableWifiMessage() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	@Override
	public synchronized void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any returning activity means the forced picker on resume is no longer needed.
		_needsToPickADevice = false;

		// Closes any failure dialog still open before the new result is handled.
		hideConnectionFailedBox();
		hideConnectionFailedBadPasswordBox();

		// The settings screen is matched by request code alone, whatever its result code. This
		// branch assumes a current device.
		if (requestCode == 0) {
			// Returning from settings view
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			app.setUpdatingFirmware(false);

			IHardwareManager hardware = app.getCurrentDevice()
					.getHardwareManager();

			if (hardware.getDeviceSettings().hasChanged()) {
				saveSettings();
			}
		} else if (resultCode == Activity.RESULT_OK && requestCode == 1) {
			_cancelled = false;

			// Hides the settings menu until settings are loaded again for the newly picked device.
			_okayForSettings = false;
			supportInvalidateOptionsMenu();

			// Any non-null "RESULT_FORCE_PASS" value sends the Wi-Fi path through the password
			// step, even for a device not reported as secure.
			String forcePassword = data.getStringExtra("RESULT_FORCE_PASS");

			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			// The picker returned OK without a device, so the spinner is simply hidden.
			if (app.getCurrentDevice() == null) {
				updateControls(false);
			} else {
				String ssid = app.getCurrentDevice().getName();

				if (app.getCurrentDevice().isConnected()) {
					// Settings are loaded directly when none are cached yet or when the device is
					// not on a side link. settingsSuccessful repeats the password check once
					// settings exist.
					if ((app.getCurrentDevice().getDeviceSettings() == null) ||
							!(app.getCurrentDevice())
							.isConnectedViaSideLink()) {
						loadSettings();
					} else {
						SecuritySettings security = app.getCurrentDevice()
								.getDeviceSettings().getSecurity();
						DeviceFeatures features = app.getCurrentDevice()
								.getDeviceSettings().getFeatures();
						if (!features.hasSecurity()
								|| !security.securityMayRequirePassword()) {
							loadSettings();
						} else {
							// With no stored owner password for this name and MAC, the user is
							// asked for one.
							if (!security.hasSecurityForAirStash(ssid,
									app.getCurrentDevice().getMAC(), "owner")) {
								updateControls(false);
								getPasswordForSideLink(ssid);
							} else {
								// A stored password exists, so a hash is built from it and
								// compared with the device's auth hash. A mismatch means the
								// stored password is out of date and the prompt is shown; a null
								// or empty device hash skips the comparison.
								String mac = app.getCurrentDevice().getMAC();
								String hash = app.getCurrentDevice()
										.getDeviceSettings().getSecurity()
										.getAuthHash();
								String myHash = SecuritySettings
										.generateAuthHash("owner", ssid, app
												.getCurrentDevice()
												.getDeviceSettings()
												.getSecurity()
												.securityPasswordForAirStash(
														ssid, mac, "owner"),
														true);

								if (hash != null && hash.length() > 0
										&& !hash.equals(myHash)) {
									updateControls(false);
									getPasswordForSideLink(ssid);
								} else {
									loadSettings();
								}
							}
						}
					}
				} else {
					// The device is not connected yet, so this is the Wi-Fi path. A secure or
					// forced network uses the password saved for its MAC, or prompts when none is
					// saved; an open network connects with a null password.
					if (app.getCurrentDevice().isSecure()
							|| forcePassword != null) {
						String mac = app.getCurrentDevice().getMAC();
						String password = app.getClientSettings()
								.getWifiPassword(mac);
						if (password == null) {
							updateControls(true);
							getPasswordForAP(ssid);
						} else {
							switchWifi(ssid, password);
						}
					} else {
						switchWifi(ssid, null);
					}
				}
			}
		} else if (requestCode == 1) {
			// The picker was left without RESULT_OK, so the activity shuts down the same way flag
			// 2 does. When the Wi-Fi dialog is shown, it does the teardown itself, which is why
			// this returns early.
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			if (app.getConnectivityProxy().shouldDisableWifi()) {
				if (app.getClientSettings().getShowWifiDisconnectMessage()) {
					showDisableWifiMessage();
					return;
				}
				app.getConnectivityProxy().disableWifi();
			} else if (app.getConnectivityProxy().isConnectedToDevice()) {
				app.getConnectivityProxy().revertWifi();
			}
			app.getConnectivityProxy().disableCurrentDeviceNetwork();

			finish();
		} else if (requestCode == 2) {
			// Request 2 covers both the what's-new screen and MainActivity; either one returns the
			// user to the picker.
			Intent intent = new Intent(getBaseContext(), AirCruzerPickerActivity.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Asks for the owner password of a side-linked device. "Remember" starts ticked, and the
	 * show-password box switches the field between masked and visible input.
	 */
	private void getPasswordForSideLink(final String ssid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View wepPasswordLayout = factory.inflate(
				R.layout.wifi_password_alert, null);
		final CheckBox showPasswordBox = (CheckBox) wepPasswordLayout
				.findViewById(R.id.showPassword);
		final CheckBox rememberPasswordBox = (CheckBox) wepPasswordLayout
				.findViewById(R.id.savePassword);
		final EditText input = (EditText) wepPasswordLayout
				.findViewById(R.id.passwordField);

		alert.setView(wepPasswordLayout);
		showPasswordBox.setText(R.string.showPassword);
		rememberPasswordBox.setChecked(true);

		alert.setTitle(R.string.settingsEncryptionPassTitle);
		alert.setMessage(getResources().getString(
				R.string.settingsEncryptionDialogMessageSideLink)
				+ " (" + ssid + ")");

		input.setHint(R.string.password);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
				if (isChecked) {
					input.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				} else {
					input.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
		});

		alert.setPositiveButton(R.string.connect,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				String value = input.getText().toString();
				// A valid password is hashed and checked against the device's auth hash. A
				// mismatch reopens this prompt with no error message; a match, or no hash on the
				// device, stores the password and loads settings.
				if (SecuritySettings.validateWPAPassword(value)) {
					IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
					String mac = app.getCurrentDevice().getMAC();
					String ssid = app.getCurrentDevice().getName();

					String hash = app.getCurrentDevice().getDeviceSettings()
							.getSecurity().getAuthHash();
					String myHash = SecuritySettings.generateAuthHash("owner",
							ssid, value, true);

					if (hash != null && hash.length() > 0
							&& !hash.equals(myHash)) {
						getPasswordForSideLink(ssid);
					} else {
						// The last argument is the inverse of the remember box.
						app.getCurrentDevice()
						.getDeviceSettings()
						.getSecurity()
						.setSecurityForAirStash(ssid, mac, "owner",
								value, !rememberPasswordBox.isChecked());

						// If the load that follows fails, settingsFailed shows the bad-password
						// dialog.
						_justSetPassword = true;
						loadSettings();
					}
				} else {
					showBadSideLinkPassword(ssid);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// Cancel disconnects and forgets the current device before going back to the
				// picker.
				DeviceResult oldAp = app.getCurrentDevice();
				if (oldAp != null) {
					oldAp.disconnect();
					app.setCurrentDevice(null);
				}

				dialog.dismiss();

				Intent intent = new Intent(getBaseContext(), AirCruzerPickerActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		alert.show();
	}

	/**
	 * The OK button leads straight back to the side-link prompt, so the user can retry as often as
	 * needed.
	 */
	private void showBadSideLinkPassword(final String ssid) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(
				R.string.settingsEncryptionBadPassTitle));
		ad.setMessage(getResources().getString(
				R.string.settingsErrorBadEncryptionPassSideLink));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(
				R.string.okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getPasswordForSideLink(ssid);
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"StartActivity::showBadSideLinkPassword() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	/**
	 * Asks for the access point's Wi-Fi password. The layout and the show-password behaviour are
	 * the same as in the side-link prompt.
	 */
	private void getPasswordForAP(final String ssid) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		LayoutInflater factory = LayoutInflater.from(this);
		final View wepPasswordLayout = factory.inflate(
				R.layout.wifi_password_alert, null);
		final CheckBox showPasswordBox = (CheckBox) wepPasswordLayout
				.findViewById(R.id.showPassword);
		final CheckBox rememberPasswordBox = (CheckBox) wepPasswordLayout
				.findViewById(R.id.savePassword);
		final EditText input = (EditText) wepPasswordLayout
				.findViewById(R.id.passwordField);

		alert.setView(wepPasswordLayout);
		showPasswordBox.setText(R.string.showPassword);
		rememberPasswordBox.setChecked(true);

		alert.setTitle(R.string.settingsEncryptionPassTitle);
		alert.setMessage(getResources().getString(
				R.string.settingsEncryptionDialogMessageWPA)
				+ " (" + ssid + ")");

		input.setHint(R.string.password);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD
				| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		showPasswordBox
		.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton checkbox,
					boolean isChecked) {
				if (isChecked) {
					input.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				} else {
					input.setInputType(InputType.TYPE_CLASS_TEXT
							| InputType.TYPE_TEXT_VARIATION_PASSWORD
							| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
				}
			}
		});

		alert.setPositiveButton(R.string.connect,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();

				String value = input.getText().toString();
				// A valid password is saved for this MAC only when "remember" is ticked; otherwise
				// it is used for this connection alone.
				if (isValidPassword(value)) {
					if (rememberPasswordBox.isChecked()) {
						IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
						String mac = app.getCurrentDevice().getMAC();
						app.getClientSettings().setWifiPassword(mac,
								value);
					}

					// If the load that follows fails, the bad-password dialog appears, and its OK
					// button reopens this prompt.
					_justSetPassword = true;
					switchWifi(ssid, value);
				} else {
					showBadPassword(ssid);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// Cancel disconnects and forgets the current device before going back to the
				// picker.
				DeviceResult oldAp = app.getCurrentDevice();
				if (oldAp != null) {
					oldAp.disconnect();
					app.setCurrentDevice(null);
				}

				dialog.dismiss();

				Intent intent = new Intent(getBaseContext(),
						AirCruzerPickerActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		alert.show();
	}

	private void showBadPassword(final String ssid) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(
				R.string.settingsEncryptionBadPassTitle));
		ad.setMessage(getResources().getString(
				R.string.settingsErrorBadEncryptionPassWPA));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(
				R.string.okay), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// OK reopens the access-point prompt for the same network name.
				getPasswordForAP(ssid);
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"StartActivity::showBadWEPPassword() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	/**
	 * Accepts only lengths from 8 to 63 inclusive, the WPA passphrase range. For example, "abc"
	 * (3) fails, an 8-character string passes, 64 characters fail, and null fails.
	 */
	private boolean isValidPassword(String pass) {
		boolean valid = false;
		if (pass != null) {
			int length = pass.length();
			if (length >= 8 && length <= 63)
				valid = true;
		}
		return (valid);
	}

	private void switchWifi(String ssid, String password) {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Selects the network and then connects. The outcome arrives later through
		// connectionStatusChanged, which starts the settings load.
		app.getConnectivityProxy().selectNetwork(ssid, password);
		app.getConnectivityProxy().connect(true);
		// Clears the application's file data before joining the new network.
		app.resetFileData();

		updateControls(true);
	}

	private TextView getConnectingText() {
		// The view is looked up on every call rather than cached.
		return (TextView) findViewById(R.id.connectingLabel);
	}

	private ProgressBar getConnectingProgress() {
		return (ProgressBar) findViewById(R.id.connectingProgress);
	}

	/**
	 * Does nothing after a back press. The task is stored so that connectionStatusChanged will not
	 * start a duplicate and the back button can cancel it. Needs a current device; the result
	 * comes back through settingsSuccessful or settingsFailed.
	 */
	private void loadSettings() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

		if (!_cancelled) {
			updateControls(true);
			_settingsTask = new SettingsTask(
					app.getCurrentDevice().getAddress(), app.getCurrentDevice()
					.getPort(), true, this);
			_settingsTask.execute(app.getCurrentDevice().getHardwareManager());
		}
	}

	/**
	 * Lists the root folder "/" of the current device; the result comes back through
	 * fileListSuccessful or fileListFailed. Does nothing after a back press.
	 */
	private void loadFileList() {
		if (!_cancelled) {
			getConnectingText().setText(R.string.loadingFoldersData);
			IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			_fileListTask = new FileListTask(this, this, "/", true);
			_fileListTask.execute(app.getCurrentDevice().getHardwareManager());
		}
	}

	@Override
	public void settingsSuccessful(ISettingsManager settings) {
		_justSetPassword = false;

		// Settings are now known, so the menu may show its items.
		_okayForSettings = true;
		_settingsTask = null;

		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

		boolean requiresPassword = false;

		// Repeats the side-link password check from onActivityResult, because that check could not
		// run before settings were loaded. When a password is needed, the prompt takes over and
		// this load goes no further.
		if (app.getCurrentDevice().getDeviceSettings() != null) {
			if (app.getCurrentDevice().isConnectedViaSideLink()) {
				String ssid = app.getCurrentDevice().getName();
				SecuritySettings security = app.getCurrentDevice()
						.getDeviceSettings().getSecurity();
				DeviceFeatures features = app.getCurrentDevice()
						.getDeviceSettings().getFeatures();
				if (features.hasSecurity()
						&& security.securityMayRequirePassword()) {
					if (!security.hasSecurityForAirStash(ssid, app
							.getCurrentDevice().getMAC(), "owner")) {
						requiresPassword = true;
						updateControls(false);
						getPasswordForSideLink(ssid);
					} else {
						String mac = app.getCurrentDevice().getMAC();
						String hash = app.getCurrentDevice()
								.getDeviceSettings().getSecurity()
								.getAuthHash();
						String myHash = SecuritySettings.generateAuthHash(
								"owner", ssid, app.getCurrentDevice()
								.getDeviceSettings().getSecurity()
								.securityPasswordForAirStash(ssid, mac,
										"owner"), true);

						if (hash != null && hash.length() > 0
								&& !hash.equals(myHash)) {
							requiresPassword = true;
							updateControls(false);
							getPasswordForSideLink(ssid);
						}
					}
				}
			}
		}

		// The device is recorded as the last device, the retry counter is reset, and the file list
		// is loaded, but only when no password prompt was opened.
		if (!requiresPassword) {
			LastDevice device = app.getCurrentDevice().asLastDevice();
			if (device != null) {
				app.getClientSettings().setLastDevice(device);
			}

			app.currentDeviceUpdated();

			_loadFileCount = 0;
			loadFileList();
		}
	}

	@Override
	public void settingsFailed() {
		_settingsTask = null;
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// While the proxy still reports a connection, the load is retried straight away; this
		// method keeps no retry count.
		if (app.getConnectivityProxy().isConnectedToDevice()) {
			Log.e("Wearable",
					"StartActivity::settingsFailed() - Settings Request Failed, yet device is connected..retrying.");
			loadSettings();
			return;
		}

		// Which dialog appears depends on whether this load followed a password entry.
		if (_justSetPassword) {
			showConnectionFailedBadPasswordBox();
		} else {
			showConnectionFailedBox();
		}
	}

	/**
	 * Only one instance is shown at a time. Its OK button sets the show-Wi-Fi-settings flag in
	 * client settings and returns the user to the picker.
	 */
	private void showConnectionFailedBox() {
		if (_connectionFailedBox == null) {
			_connectionFailedBox = new AlertDialog.Builder(this).create();
			_connectionFailedBox.setCancelable(false);
			_connectionFailedBox.setIcon(android.R.drawable.ic_dialog_alert);
			_connectionFailedBox.setTitle(getResources().getString(
					R.string.connectionErrorTitle));
			_connectionFailedBox.setMessage(getResources().getString(
					R.string.connectionErrorMessage));
			_connectionFailedBox.setButton(DialogInterface.BUTTON_POSITIVE,
					getResources().getString(R.string.okay),
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
					updateControls(true);
					_connectionFailedBox = null;

					IWearableApplication app = WearableApplication
							.getApplication();
					app.getClientSettings().setShowWifiSettingsMessage(true);

					Intent intent = new Intent(getBaseContext(),
							AirCruzerPickerActivity.class);
					startActivityForResult(intent, 1);
				}
			});

			try {
				_connectionFailedBox.show();
			} catch (WindowManager.BadTokenException ex) {
				Log.e("Air Cruzer",
						"StartActivity::showConnectionFailedBox() - Bad window handle showing dialog -->"
								+ ex);
			}
		}
	}

	/**
	 * Dismissing can throw IllegalArgumentException, which is logged and ignored; the reference is
	 * cleared either way.
	 */
	private void hideConnectionFailedBox() {
		if (_connectionFailedBox != null) {
			try {
				_connectionFailedBox.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e("Air Cruzer",
						"MainActivity::hideConnectionFailedBox() - Exception closing loading update progress box: "
								+ e.toString());
			}
			_connectionFailedBox = null;
		}
	}

	/**
	 * Only one instance is shown at a time. Its OK button reopens the access-point prompt for the
	 * current device's name.
	 */
	private void showConnectionFailedBadPasswordBox() {
		if (_connectionFailedBadPasswordBox == null) {
			_connectionFailedBadPasswordBox = new AlertDialog.Builder(this)
			.create();
			_connectionFailedBadPasswordBox.setCancelable(false);
			_connectionFailedBadPasswordBox
			.setIcon(android.R.drawable.ic_dialog_alert);
			_connectionFailedBadPasswordBox.setTitle(getResources()
					.getString(R.string.connectionErrorBadPasswordTitle));
			_connectionFailedBadPasswordBox.setMessage(getResources()
					.getString(R.string.connectionErrorBadPasswordMessage));
			_connectionFailedBadPasswordBox.setButton(
					DialogInterface.BUTTON_POSITIVE, getResources().getString(
							R.string.okay),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							_connectionFailedBadPasswordBox = null;

							IWearableApplication app = WearableApplication
									.getApplication();
							String ssid = app.getCurrentDevice().getName();
							getPasswordForAP(ssid);
						}
					});

			try {
				_connectionFailedBadPasswordBox.show();
			} catch (WindowManager.BadTokenException ex) {
				Log.e("Air Cruzer",
						"StartActivity::showConnectionFailedBadPasswordBox() - Bad window handle showing dialog -->"
								+ ex);
			}
		}
	}

	/**
	 * Dismissing can throw IllegalArgumentException, which is logged and ignored; the reference is
	 * cleared either way.
	 */
	private void hideConnectionFailedBadPasswordBox() {
		if (_connectionFailedBadPasswordBox != null) {
			try {
				_connectionFailedBadPasswordBox.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e("Air Cruzer",
						"MainActivity::hideConnectionFailedBadPasswordBox() - Exception closing loading update progress box: "
								+ e.toString());
			}
			_connectionFailedBadPasswordBox = null;
		}
	}

	@Override
	public void fileListSuccessful(List<FileEntry> entries, boolean isCurrent) {
		_fileListTask = null;
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

		// The card check runs first. A missing hardware manager, client settings or device
		// settings then only hides the spinner. Otherwise MainActivity opens with request code 2,
		// and its return brings the user back to the picker.
		String error = isCardStatusOK(app.getCurrentDevice()
				.getHardwareManager());
		if (error == null) {
			if (app.getCurrentDevice().getHardwareManager() == null
					|| app.getClientSettings() == null
					|| app.getCurrentDevice().getDeviceSettings() == null) {
				updateControls(false);
			} else {
				app.currentDeviceUpdated();
				Intent intent = new Intent();
				intent.setClass(this, MainActivity.class);

				startActivityForResult(intent, 2);
			}
		} else {
			// A card error replaces the spinner with the error text. The menu is refreshed so the
			// settings items, already allowed, become reachable.
			supportInvalidateOptionsMenu();
			getConnectingText().setText(error);
			getConnectingProgress().setVisibility(View.GONE);
		}
	}

	@Override
	public void fileListFailed(boolean isCurrent) {
		_fileListTask = null;
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Card errors are shown rather than retried. Other failures retry: counts 1 to 5 call
		// loadFileList again, and count 6 shows the connection-failed box.
		String error = isCardStatusOK(app.getCurrentDevice()
				.getHardwareManager());
		if (error != null) {
			supportInvalidateOptionsMenu();
			getConnectingText().setText(error);
			getConnectingProgress().setVisibility(View.GONE);
		} else {
			_loadFileCount++;
			if (_loadFileCount > 5) {
				showConnectionFailedBox();
			} else {
				Log.e("Air Cruzer",
						"StartActivity::fileListFailed() - MISSED ATTEMPT...RETRYING "
								+ _loadFileCount + " of 5");
				loadFileList();
			}
		}
	}

	/**
	 * Returns null when the card looks fine or cannot be judged; otherwise it returns the message
	 * to show. The check only runs when the version code is at least 648 and the card count is not
	 * -1, and it looks only at card 0. For example, version 650 with one card in status 1 and
	 * format 2 gives cardCheckBadFormat.
	 */
	private String isCardStatusOK(IHardwareManager mgr) {
		String error = null;
		ISettingsManager settings = mgr.getDeviceSettings();
		if (settings != null) {
			if (settings.getVersionCode() >= 648) {
				if (settings.getNumberOfCards() != -1) {
					if (settings.getNumberOfCards() == 0) {
						error = getString(R.string.cardCheckNoSD);
					} else {
						CardStatus card = settings.getCard(0);

						switch (card.getStatus()) {
						case 3:
							// Status 3 passes only when the root listing is non-null; a null
							// listing gives cardCheckEmpty.
							List<FileEntry> files = mgr.getFileEntries("/");
							if (files == null) {
								// Device card drive is empty
								error = getString(R.string.cardCheckEmpty);
							} else {
								error = null;
							}

							break;
						case 1:
							if (card.getFormat() == 1) {
								error = getString(R.string.cardCheckUnknownFormat);
							} else {
								error = getString(R.string.cardCheckBadFormat);
							}

							break;
						case 4:
							error = getString(R.string.cardCheckFormatError);
							break;
						default:
							error = getString(R.string.cardCheckError);
							break;
						}
					}
				}
			}
		}

		return (error);
	}

	/**
	 * Always resets the label to "connecting", replacing any card error text. true shows the label
	 * and spinner; false hides both.
	 */
	public void updateControls(boolean loading) {
		getConnectingText().setText(R.string.connecting);
		getConnectingText().setVisibility(loading ? View.VISIBLE : View.GONE);
		getConnectingProgress().setVisibility(
				loading ? View.VISIBLE : View.GONE);
	}

	@Override
	public void connectionStatusChanged(boolean isConnectedToDevice,
			boolean isTimeout) {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// On connect, a settings load starts only if none is already in flight. It starts at once
		// when waitForDNS returns true, and after 500 ms otherwise. The delayed call uses the
		// looper of the calling thread, and loadSettings still checks the cancelled flag when it
		// runs.
		if (isConnectedToDevice) {
			if (_settingsTask == null) {
				if (!app.getConnectivityProxy().waitForDNS()) {
					(new Handler())
					.postDelayed(new Runnable() {

						@Override
						public void run() {
							loadSettings();
						}
					}, 500);
				} else {
					loadSettings();
				}
			}
		} else {
			// Losing the connection during a load drops the device network and counts as a
			// failure. Without a load in flight, only a timeout counts; a plain disconnect is
			// ignored.
			if (_settingsTask != null) {
				app.getConnectivityProxy().disableCurrentDeviceNetwork();
				settingsFailed();
			} else {
				if (isTimeout) {
					settingsFailed();
				}
			}
		}
	}
}
