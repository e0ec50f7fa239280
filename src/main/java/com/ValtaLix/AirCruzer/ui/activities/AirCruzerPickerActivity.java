package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.AirCruzerListAdapter;
import com.ValtaLix.AirCruzer.ui.dialogs.DirectConnectWarningDialog;
import com.ValtaLix.AirCruzer.ui.dialogs.PrompterDialog;
import com.ValtaLix.AirCruzer.ui.dialogs.SettingsWarningDialog;
import com.ValtaLix.AirCruzer.ui.dialogs.v2Dialog;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IClientSettingsManager;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceFilter;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.DirectoryItem;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.impl.SettingsManager;
import com.lorberia.sdk.tasks.ISaveSettingsTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.SaveSettingsTask;
import com.lorberia.sdk.tasks.SettingsTask;

import java.util.List;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * The AirCruzerPickerActivity class is the picker activity for browsing and
 * connecting to Air Stash access points as well as a link to browse the local
 * phone/tablet storage. This is the main app window of the embedded local
 * storage APIs.
 */
public class AirCruzerPickerActivity extends SherlockListActivity implements
		IDeviceNotificationHandler, ISaveSettingsTaskHandler,
		ISettingsTaskHandler, IConnectionNotificationHandler {
	/** A hint to retry a browse automatically using the secure password */
	public static final String RESULT_FORCE_PASS = "RESULT_FORCE_PASS";

	/** The internal adapter for creating the list of devices */
	private AirCruzerListAdapter _adapter;

	/** The internal instance of the wifi enable dialog */
	private AlertDialog _wifiDialog;

	/** The internal instance of the direct link warning dialog. */
	private DirectConnectWarningDialog _warningDialog;

	/** The internal instance of the wifi settings warning dialog */
	private SettingsWarningDialog _wifiSettingsWarningDialog;

	/** Flag used to prevent popping up more than one v2 device alert box */
	private boolean showedV2Alert;

	/** Token of the current resume; cleared in onPause */
	private Object _resumeToken;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_wifiDialog = null;
		_warningDialog = null;
		_wifiSettingsWarningDialog = null;
		showedV2Alert = false;

		setContentView(R.layout.aircruzer_picker);
		getSupportActionBar().setBackgroundDrawable(
				new ColorDrawable(Color.parseColor("#333333")));

		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setCurrentActivity(this);

		Log.d("Air Cruzer",
				"AirStashPickerActivity::onCreate() - Initialized.");

		IClientSettingsManager settings = app.getClientSettings();
		if (settings != null) {
			if (settings.isDebugMode()) {
				getSupportActionBar().setTitle(
						"Debug Build - " + app.getAppVersionName() + " ("
								+ app.getAppVersionCode() + ")");
			} else {
				getSupportActionBar().setTitle(null);
			}

			_adapter = new AirCruzerListAdapter(this, settings.getLastDevice());
		} else {
			_adapter = new AirCruzerListAdapter(this, null);
		}

		setListAdapter(_adapter);
		registerForContextMenu(getListView());

		// Only one of the two start-up dialogs is scheduled here. When the prompter path is taken,
		// the settings warning waits until the network probe finishes.
		if (app.shouldShowPrompter()) {
			// Important: Check for connectivity so that we don't get out of
			// network churn errors in the logger
			// Because we are using a simple timeout and not asynchronous
			// callbacks, delay setting up to 2 seconds
			showPrompterIfHasNetwork(2000);
		} else if (app.needToWarnAboutConnectivitySettings() == true) {
			showSettingsWarning();
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		((IAirCruzerApplication) getApplication()).setCurrentActivity(null);
		// The activity unregisters itself as current before stopping; onRestart registers it
		// again.
		System.gc();

		super.onStop();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setCurrentActivity(this);
	}

	/**
	 * Starts a wait thread to see if there is a active network connection. If
	 * so, the local prompter dialog will appear asking the user if they need
	 * an Air Cruzer card. If not network connection is detected, then nothing
	 * appears.
	 * 
	 * @param timeoutMS
	 *            the number of milliseconds to timeout
	 */
	public void showPrompterIfHasNetwork(final int timeoutMS) {
		// The outer thread polls for up to timeoutMS while an inner thread makes one HTTP request;
		// the outer thread never blocks on the request itself, so a hung request cannot delay the
		// UI beyond the timeout.
		new Thread() {
			private volatile boolean responded;

			public void run() {
				responded = false;
				// A request that throws is swallowed and leaves responded false, so any failure
				// counts as "no network" and the prompter is not shown.
				new Thread() {
					public void run() {
						HttpGet requestForTest = new HttpGet(
								"http://m.google.com");

						DefaultHttpClient client = new DefaultHttpClient();
						try {
							client.execute(requestForTest);
							responded = true;
						} catch (Exception ex) {
						} finally {
							client.getConnectionManager().shutdown();
						}
					}
				}.start();

				long sleepTime;
				try {
					// 0.1 second
					sleepTime = 100;
					int elapsedTime = 0;
					// The poll ends as soon as responded turns true or the time runs out. With
					// timeoutMS of 2000 and 100 ms steps, that is at most 20 sleeps, about 2
					// seconds.
					while (responded == false && elapsedTime < timeoutMS) {
						sleep(sleepTime); // 100ms (e.g., 0.1 seconds)
						// Time is only added while no reply has come, so a reply during the last
						// sleep still ends the loop without counting that step.
						if (responded == false) {
							elapsedTime += sleepTime;
						}
					}
				} catch (InterruptedException e) {
					// The finally block still runs after this return, so the UI step is posted
					// even when the wait is interrupted. In that case responded is normally false
					// and only the settings warning check happens.
					return;
				} finally {
					// Dialogs must be created on the UI thread, so the result is handed back
					// there. The prompter is shown first and the settings warning is checked
					// second; in the prompter path of onCreate this is the only place the warning
					// is checked.
					AirCruzerPickerActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (responded == true) {
								// Show a prompter
								final PrompterDialog dlg = new PrompterDialog(
										AirCruzerPickerActivity.this);
								try {
									dlg.show();
								} catch (WindowManager.BadTokenException ex) {
									Log.e("Air Cruzer",
											"AirStashPickerActivity::showPrompterIfHasNetwork() - Bad window handle showing dialog -->"
													+ ex);
								}
							}

							IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
							if (app.needToWarnAboutConnectivitySettings() == true) {
								showSettingsWarning();
							}
						}
					});
				}
			}
		}.start();
	}

	@Override
	public void onResume() {
		super.onResume();

		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

		IClientSettingsManager settings = app.getClientSettings();
		if (settings != null) {
			if (settings.isDebugMode()) {
				getSupportActionBar().setTitle(
						"Debug Build - " + app.getAppVersionName() + " ("
								+ app.getAppVersionCode() + ")");
			} else {
				getSupportActionBar().setTitle(null);
			}
		}

		// waitForServiceConnection blocks, so the proxy setup runs off the UI thread. Every proxy
		// call below depends on that wait having returned first.
		final Object token = new Object();
		_resumeToken = token;
		Thread task = new Thread(new Runnable() {
			@Override
			public void run() {
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				app.getConnectivityProxy().waitForServiceConnection();

				int apiVersion = app.getConnectivityProxy().getAPIVersion();
				Log.d("Air Cruzer",
						"AirCruzerPickerActivity::onResume() - Using Connectivity service version: "
								+ apiVersion);

				// If we have WiFi disabled, then enable it
				if (!app.getConnectivityProxy().isWifiEnabled()) {
					checkForAndEnableWiFi();
				}

				// These registrations are undone in onPause; each resume adds them again, so the
				// two methods must stay paired.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (_resumeToken != token) {
							return;
						}
						IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
						app.getConnectivityProxy().addDeviceListHandler(
								AirCruzerPickerActivity.this);
						app.getConnectivityProxy().addHandler(
								AirCruzerPickerActivity.this);
					}
				});

				// A remembered device that is no longer connected is dropped before its settings
				// are checked, so the save below only runs for a live connection.
				if (app.getCurrentDevice() != null
						&& !app.getConnectivityProxy().isConnectedToDevice()) {
					app.setCurrentDevice(null);
				}

				if (app.getCurrentDevice() != null) {
					IHardwareManager hardwareManager = app.getCurrentDevice()
							.getHardwareManager();
					if (hardwareManager != null) {
						if (hardwareManager.getDeviceSettings() != null
								&& hardwareManager.getDeviceSettings()
										.hasChanged()) {
							// Changed settings are saved from the UI thread because saveSettings
							// and its result dialogs belong to the activity window.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									saveSettings();
								}
							});
						}
					}
				}
			}
		});

		task.start();

		// This runs right away on the UI thread, before the background task above has finished.
		_adapter.updateAirStashAPs(null);
	}

	@Override
	public void onPause() {
		super.onPause();

		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Handlers are removed and every open dialog is dismissed and nulled, so the show methods
		// build fresh dialogs after the next resume instead of reusing ones tied to a paused
		// window.
		_resumeToken = null;
		app.getConnectivityProxy().removeDeviceListHandler(this);
		app.getConnectivityProxy().removeHandler(this);

		if (_wifiDialog != null) {
			_wifiDialog.dismiss();
			_wifiDialog = null;
		}

		if (_warningDialog != null) {
			_warningDialog.dismiss();
			_warningDialog = null;
		}

		if (_wifiSettingsWarningDialog != null) {
			_wifiSettingsWarningDialog.dismiss();
			_wifiSettingsWarningDialog = null;
		}
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuItem helpMenuItem = menu.add(1, Menu.FIRST,
				Menu.FIRST, getResources().getString(R.string.menuHelp));
		helpMenuItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						showHelp();
						return true;
					}
				});
		// setShowAsAction is only called on API 11 and later, which is why the NewApi lint warning
		// is suppressed here.
		if (Build.VERSION.SDK_INT >= 11) {
			helpMenuItem
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		final MenuItem settingsItem = menu.add(1, Menu.FIRST + 2,
				Menu.FIRST + 2,
				getResources().getString(R.string.menuSettings));
		settingsItem
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switchToSettings();
						return true;
					}
				});
		if (Build.VERSION.SDK_INT >= 11) {
			settingsItem
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		return true;
	}

	/** Make the settings activity visible */
	private void switchToSettings() {
		Log.d("Air Cruzer",
				"AirCruzerPickerActivity::switchToSettings() - Switching to settings view.");
		Intent settingsActivity = new Intent();
		settingsActivity.setClass(this, SettingsActivity.class);
		startActivityForResult(settingsActivity, 0);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		if (v.getId() == android.R.id.list) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			DeviceResult ap = (DeviceResult) _adapter.getItem(info.position);
			if (ap != null) {
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

				menu.setHeaderTitle(ap.getName());
				// Item ids 1 to 6 must match the branches in onContextItemSelected. Id 1 has no
				// branch of its own and falls through to a normal connect.
				menu.add(Menu.NONE, 1, 1,
						R.string.airCruzerPickerConnect);
				if (ap.isDirectLinkSupported() && ap.isSideLinkSupported()) {
					menu.add(Menu.NONE, 2, 2,
							R.string.airCruzerPickerConnectDirect);
				}

				// A browser link is offered only for side-link or connected devices whose address
				// is not "airstash.".
				if ((ap.isSideLinkSupported() == true || ap.isConnected() == true) &&
					  ap.getAddress().equals("airstash.") == false) {
					menu.add(Menu.NONE, 3, 3,
							String.format(
									getString(R.string.connectBrowser),
									ap.getAddress()));
				}

				if (ap.isConnected() == true) {
					menu.add(Menu.NONE, 4, 4,
							R.string.airCruzerPickerDisconnect);
				}

				// Id 5 appears only when a password is already stored for this MAC and direct link
				// is supported; the text differs when side link is also supported.
				if (app.getClientSettings().getWifiPassword(ap.getMAC()) != null) {
					if (ap.isDirectLinkSupported()) {
						if (ap.isSideLinkSupported()) {
							menu.add(Menu.NONE, 5, 5,
									R.string.airCruzerPickerChangePasswordDirect);
						} else {
							menu.add(Menu.NONE, 5, 5,
									R.string.airCruzerPickerChangePassword);
						}
					}
				}

				if (ap.isSideLinkSupported() == true
						&& ap.getDeviceSettings() != null
						&& ap.getDeviceSettings().getFeatures().hasSecurity()
						&& ap.getDeviceSettings().getSecurity()
								.securityMayRequirePassword()) {
					menu.add(Menu.NONE, 6, 6,
							R.string.airCruzerPickerChangePasswordSideLink);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		DeviceResult ap = (DeviceResult) _adapter.getItem(info.position);
		if (ap != null) {
			if (item.getItemId() == 2) {
				onSelected(ap, true);
			} else if (item.getItemId() == 3) {
				Intent _browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse("http://" + ap.getAddress() + ":80/"));
				startActivity(_browserIntent);
			} else if (item.getItemId() == 4) {
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// Side-link connections are closed on the device itself. Otherwise the phone's
				// link to the device network is dropped and the previous WiFi is restored.
				if (ap.isConnectedViaSideLink() == true) {
					ap.disconnect();
				} else {
					app.getConnectivityProxy().disableCurrentDeviceNetwork();
					app.getConnectivityProxy().revertWifi();
				}
				app.setCurrentDevice(null);
				_adapter.notifyDataSetChanged();
			} else if (item.getItemId() == 5) {
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// The stored password is cleared and RESULT_FORCE_PASS is put on this activity's
				// own intent. onSelected hands that intent back through setResult, so the caller
				// sees the hint.
				app.getClientSettings().setWifiPassword(ap.getMAC(), null);
				getIntent().putExtra(AirCruzerPickerActivity.RESULT_FORCE_PASS,
						"1");
				onSelected(ap, true);
			} else if (item.getItemId() == 6) {
				if (ap.getDeviceSettings() != null) {
					// Security for the device is cleared before reconnecting. The connect uses
					// forceDirectLink false, so side link is used whenever the device supports it.
					ap.getDeviceSettings()
							.getSecurity()
							.clearSecurityForAirStash(ap.getName(),
									ap.getMAC(),
									"owner");
				}
				getIntent().putExtra(AirCruzerPickerActivity.RESULT_FORCE_PASS,
						"1");
				onSelected(ap, false);
			} else {
				onSelected(ap, false);
			}
		}

		return true;
	}

	/** Enables WiFi, closing the activity if that fails. */
	private void doWifiEnable() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		boolean enabled = app.getConnectivityProxy().enableWifi();
		// If WiFi cannot be turned on, nothing in the picker can work, so the activity closes.
		if (enabled == false) {
			// If we can't enable wifi, just close our activity
			finish();
		}
	}

	/**
	 * Checks to see if we have WiFi enabled. If not, then we will prompt the
	 * user. When the pop-up is dismissed, we enable Wifi.
	 */
	private void checkForAndEnableWiFi() {
		// This is called from the background thread in onResume. The WiFi state is checked again
		// on the UI thread because it may have changed in the meantime.
		AirCruzerPickerActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				if (!app.getConnectivityProxy().isWifiEnabled()) {
					if (app.getClientSettings().getShowWifiConnectMessage() == true) {
						showWifiConnectionMessage();
					} else {
						doWifiEnable();
					}
				}
			}

		});
	}

	/**
	 * Displays an alert dialog to the user, indicating they need to select
	 * enable WiFi to use the Air Stash. When the pop-up is dismissed, we enable
	 * Wifi.
	 */
	private void showWifiConnectionMessage() {
		_wifiDialog = new AlertDialog.Builder(this).create();
		LayoutInflater inflater = LayoutInflater.from(this);
		View dontShowAgainLayout = inflater.inflate(
				R.layout.wifi_enable_alert, null);
		final CheckBox dontShowAgainBox = (CheckBox) dontShowAgainLayout
				.findViewById(R.id.dontshow);
		_wifiDialog.setView(dontShowAgainLayout);
		// Touching outside does not close the dialog, so only OK (which enables WiFi) or back
		// (which finishes the activity) ends it.
		_wifiDialog.setCanceledOnTouchOutside(false);

		_wifiDialog.setIcon(android.R.drawable.ic_dialog_alert);
		_wifiDialog.setTitle(getResources().getString(R.string.enableWifiTitle));
		_wifiDialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
				.getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_wifiDialog = null;

				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// When the box is checked, the message is switched off for later resumes.
				if (dontShowAgainBox.isChecked() == true) {
					app.getClientSettings().setShowWifiConnectMessage(false);
				}

				doWifiEnable();
			}
		});

		_wifiDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				_wifiDialog = null;

				finish();
			}

		});

		try {
			_wifiDialog.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"AirStashPickerActivity::showWifiConnectionMessage() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	/**
	 * Displays a warning dialog to the user that they are connecting directly
	 * to the Air Stash. With this connection is is impossible to access the
	 * Internet over WiFi.
	 */
	@SuppressLint("NewApi")
	private void showDirectLinkConnectionWarning() {
		if (_warningDialog == null) {
			// The null check keeps at most one warning dialog open. Cancel forgets the chosen
			// device and keeps the picker open; connect stores the show-again choice and returns
			// RESULT_OK.
			_warningDialog = new DirectConnectWarningDialog(this, true);

			_warningDialog.getCancelText().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							_warningDialog.dismiss();
							_warningDialog = null;

							IAirCruzerApplication app = ((IAirCruzerApplication) getApplication());
							app.setCurrentDevice(null);
						}
					});

			_warningDialog.getConnectText().setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							IAirCruzerApplication app = ((IAirCruzerApplication) getApplication());
							app.getClientSettings()
									.setShowDirectLinkConnectionWarning(
											_warningDialog.showAgain());

							_warningDialog.dismiss();
							_warningDialog = null;

							setResult(RESULT_OK, getIntent());
							finish();
						}
					});

			try {
				_warningDialog.show();
			} catch (WindowManager.BadTokenException ex) {
				Log.e("Air Cruzer",
						"AirStashPickerActivity::showDirectLinkConnectionWarning() - Bad window handle showing dialog -->"
								+ ex);
			}
		}
	}

	/**
	 * Displays a warning dialog about the WiFi settings, offering to open the
	 * WiFi IP settings screen.
	 */
	@SuppressLint("NewApi")
	private void showSettingsWarning() {
		// The dialog appears only if none is already open and the stored setting still allows it.
		// Both buttons save the dialog's show-again choice before closing it.
		if (_wifiSettingsWarningDialog == null) {
			IAirCruzerApplication app = ((IAirCruzerApplication) getApplication());
			if (app.getClientSettings().getShowWifiSettingsMessage()) {
				_wifiSettingsWarningDialog = new SettingsWarningDialog(this,
						true);

				_wifiSettingsWarningDialog.getCancelText().setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								IAirCruzerApplication app = ((IAirCruzerApplication) getApplication());
								app.getClientSettings()
										.setShowWifiSettingsMessage(
												_wifiSettingsWarningDialog
														.showAgain());

								_wifiSettingsWarningDialog.dismiss();
								_wifiSettingsWarningDialog = null;
							}
						});

				_wifiSettingsWarningDialog.getConnectText()
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								IAirCruzerApplication app = ((IAirCruzerApplication) getApplication());
								app.getClientSettings()
										.setShowWifiSettingsMessage(
												_wifiSettingsWarningDialog
														.showAgain());

								_wifiSettingsWarningDialog.dismiss();
								_wifiSettingsWarningDialog = null;

								Intent i = new Intent(
										android.provider.Settings.ACTION_WIFI_IP_SETTINGS);
								// Notice that dialog does not return a result
								AirCruzerPickerActivity.this.startActivity(i);
							}
						});

				try {
					_wifiSettingsWarningDialog.show();
				} catch (WindowManager.BadTokenException ex) {
					Log.e("Air Cruzer",
							"AirStashPickerActivity::showSettingsWarning() - Bad window handle showing dialog -->"
									+ ex);
				}
			}
		}
	}

	/** Called when the user has selected an Air Stash to connect with */
	public void onSelected(DeviceResult ap, boolean forceDirectLink) {
		// connect receives true to use side link. Devices without side-link support always connect
		// with false, whatever forceDirectLink says.
		if (ap.isSideLinkSupported()) {
			ap.connect(!forceDirectLink);
		} else {
			ap.connect(false);
		}

		// Reenable the firmware check
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.setFirmwareCheck(false);
		app.setCurrentDevice(ap);

		// The warning is shown only while the device is not yet connected and the user has not
		// turned it off. In every other case the result goes back at once.
		if (app.getClientSettings().getShowDirectLinkConnectionWarning()
				&& !ap.isConnected()) {
			showDirectLinkConnectionWarning();
		} else {
			setResult(RESULT_OK, getIntent());

			finish();
		}
	}

	/** Make the settings description activity visible */
	void showHelp() {
		final Dialog helpDialog = new Dialog(AirCruzerPickerActivity.this);
		helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		helpDialog.setContentView(R.layout.aircruzer_picker_help_dialog);
		helpDialog.setCancelable(true);
		helpDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));

		final Button cancelButton = (Button) helpDialog
				.findViewById(R.id.cancelButton);
		cancelButton.setBackgroundResource(R.drawable.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				helpDialog.dismiss();
			}
		});

		final TextView moreInfo = (TextView) helpDialog
				.findViewById(R.id.helpQuickStartText);
		moreInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showQuickStartGuide();
			}
		});

		helpDialog.show();
	}

	/**
	 * Displays an alert dialog to the user, indicating that we have detected a
	 * version 2 Air Card. With at version of the firmware, the configuration of
	 * the device may be locked. In addition, access to the SD card may be
	 * restricted.
	 */
	private void showV2Alert() {
		// Sometimes opening V2 box after another dialog throws a bad window
		// handle
		// exception, so suppress the V2 pop-up if the wifi settings dialog is
		// showing
		if (_wifiSettingsWarningDialog != null) {
			// Resetting the flag lets the next device list update try the v2 alert again once the
			// settings dialog is gone.
			showedV2Alert = false;
		} else {
			final v2Dialog dlg = new v2Dialog(this);
			try {
				dlg.show();
			} catch (WindowManager.BadTokenException ex) {
				Log.e("Air Cruzer",
						"AirStashPickerActivity::showV2Alert() - Bad window handle showing dialog --> "
								+ ex);
			}
		}
	}

	/** Switch to quick start help information */
	private void showQuickStartGuide() {
		Log.d("Air Cruzer",
				"AirCruzerPickerActivity::showQuickStartGuide() - Switching to quick start guide view.");
		Intent quickStartActivity = new Intent();
		quickStartActivity.setClass(this, SettingsQuickStartActivity.class);
		startActivityForResult(quickStartActivity, 0);
	}

	/**
	 * Opens a file browser in the phone's downloads directory. From here, the
	 * user can share files with other NFC, QR-code, or Bluetooth devices
	 */
	public void switchToLocalStorage() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// The starting directory is pushed onto the application's stack before
		// LocalStorageActivity is started.
		app.pushCurrentLocalDirectory(new DirectoryItem(app.getClientSettings()
				.getLocalDownloadsFolder()));

		Intent intent = new Intent(getBaseContext(), LocalStorageActivity.class);
		startActivity(intent);
	}

	/**
	 * Opens a file browser in the phone's local file system. From here, the
	 * user can share files with other NFC, QR-code, or Bluetooth devices
	 */
	public void switchToLocalStorageRoot() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.pushCurrentLocalDirectory(new DirectoryItem("/"));

		Intent intent = new Intent(getBaseContext(), LocalStorageActivity.class);
		startActivity(intent);
	}

	/** Make the local gallery activity visible */
	public void switchToLocalGallery() {
		Intent galleryActivity = new Intent(getBaseContext(),
				GalleryPickerActivity.class);
		startActivity(galleryActivity);
	}

	@Override
	public void deviceListChanged(final SmartDeviceList smartList) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_adapter.updateAirStashAPs(smartList);

				// Only devices whose MAC can be read are tested with isA03S. A device whose MAC
				// cannot be read never triggers the alert.
				List<DeviceResult> v2Devices = smartList.getDeviceResults(true,
						new IDeviceFilter() {
							@Override
							public boolean allowDevice(DeviceResult device) {
								return (device.canGetMAC() && SettingsManager
										.isA03S(device.getMAC()));
							}
						});

				// The flag limits the alert to once per activity instance, since it is cleared
				// only in onCreate or by showV2Alert when it had to skip.
				if (v2Devices.size() > 0 && showedV2Alert == false) {
					showedV2Alert = true;
					showV2Alert();
				}
			}
		});
	}

	/** Save the current Air Card settings. This may take a few seconds */
	private void saveSettings() {
		IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		// Any exception from building or starting the task is dropped, so no saved or failed
		// callback arrives in that case.
		try {
			SaveSettingsTask task = new SaveSettingsTask(this);
			task.execute(app.getCurrentDevice().getHardwareManager());
		} catch (Exception ex) {

		}
	}

	@Override
	public void settingsSavedSuccessful(final boolean updateWiFi) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doSettingsSavedSuccess(updateWiFi);
			}
		});
	}

	/** If the settings save is successful, make sure to clear the old password */
	private void doSettingsSavedSuccess(final boolean updateWiFi) {
		showMessageBox(
				android.R.drawable.ic_dialog_info,
				R.string.settingsSave,
				updateWiFi ? R.string.settingsSaveWiFiUpdate : R.string.settingsSaveComplete,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
						// After a save that changes WiFi, the stored password for the device MAC
						// is cleared and the device network is dropped. Each null check skips only
						// the password step; the disconnect still happens.
						if (updateWiFi) {
							IClientSettingsManager clientSettings = app
									.getClientSettings();
							if (clientSettings != null) {
								DeviceResult currentDevice = app
										.getCurrentDevice();
								if (currentDevice != null) {
									ISettingsManager deviceSettings = currentDevice
											.getDeviceSettings();
									if (deviceSettings != null) {
										String deviceMac = deviceSettings
												.getMACAddress();
										if (deviceMac != null) {
											clientSettings.setWifiPassword(
													deviceMac, null);
										}
									}
								}
							}

							// Disconnect from the current device
							app.getConnectivityProxy()
									.disableCurrentDeviceNetwork();
						}

						// Update device settings
						if (app.getCurrentDevice() != null) {
							// The settings are read back from the device with this activity as the
							// handler. settingsSuccessful and settingsFailed do nothing, so the
							// result is not shown to the user.
							SettingsTask task = new SettingsTask(app
									.getCurrentDevice().getAddress(), app
									.getCurrentDevice().getPort(), true,
									AirCruzerPickerActivity.this);
							task.execute(app.getCurrentDevice()
									.getHardwareManager());
						}
					}
				});
	}

	@Override
	public void settingsSavedFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				doSettingsSavedFailed();
			}
		});
	}

	/**
	 * If the settings failed to get updated, we need to get information before
	 * restoring the originals
	 */
	private void doSettingsSavedFailed() {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		// With back and outside touch blocked, the user must pick retry or cancel. Retry calls
		// saveSettings again, which can end up back in this dialog; cancel reverts the device
		// settings.
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(getResources().getString(R.string.settingsSave));
		ad.setMessage(getResources().getString(R.string.settingsSaveError));
		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(
				R.string.retry), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				saveSettings();
			}

		});

		ad.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(
				R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				app.getCurrentDevice().getDeviceSettings().revert();
			}

		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"AirCruzerPickerActivity::doSettingsSavedFailed() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	/**
	 * Utility method to show a message to the user. This alert dialog is not
	 * cancelable. If the user presses 'BACK', the dialog will remain.
	 * 
	 * @param iconId
	 *            the icon resource drawable ID to display
	 * @param titleId
	 *            the title resource ID to display
	 * @param msgId
	 *            the message resource ID to display
	 * @param clickListener
	 *            the handler for user presses 'OK'
	 */
	private void showMessageBox(int iconId, int titleId, int msgId,
			DialogInterface.OnClickListener clickListener) {
		AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false); // This blocks the 'BACK' button
		ad.setCanceledOnTouchOutside(false);
		ad.setIcon(iconId);
		ad.setTitle(getResources().getString(titleId));
		ad.setMessage(getResources().getString(msgId));

		// A null listener is replaced so that OK always closes the dialog.
		if (clickListener == null) {
			// By default, this click listener dismisses the dialog
			clickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			};
		}

		ad.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(
				R.string.okay), clickListener);

		// show can throw BadTokenException when the activity window is already gone, for example
		// while finishing. That case is logged and the dialog is skipped.
		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer",
					"AirCruzerPickerActivity::showMessageBox() - Bad window handle showing dialog -->"
							+ ex);
		}
	}

	@Override
	public void settingsSuccessful(ISettingsManager settings) {
		// Do nothing
	}

	@Override
	public void settingsFailed() {
		// Do nothing
	}

	@Override
	public void connectionStatusChanged(boolean isConnectedToDevice,
			boolean isTimeout) {
		// Connection callbacks may arrive off the UI thread, and the adapter's views may only be
		// refreshed on it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_adapter.notifyDataSetChanged();
			}
		});
	}
}
