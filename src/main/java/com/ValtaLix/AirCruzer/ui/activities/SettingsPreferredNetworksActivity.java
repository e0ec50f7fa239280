/*
 * Shows and edits the sidelink settings of the app's current device: a sidelink on/off checkbox,
 * an "add network" button that opens NetworkPickerActivity, up to twenty preferred-network rows
 * that can be tapped to delete, and a switch entry that turns sidelink off and moves the phone's
 * wifi back to the device. Device work runs in asynchronous tasks that report back through the
 * handler methods this activity implements. resumeCore starts a SettingsTask whose result goes to
 * settingsSuccessful, which calls updateCore, which in turn starts a PreferredNetworkTask that
 * fills rows in handlePreferredNetworks. The activity's fields carry state between these callbacks
 * and dialogs: _settings, the picked network in _network, the single progress box in
 * _connectingBox, and the _stopSettings flag.
 */
package com.ValtaLix.AirCruzer.ui.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.ValtaLix.AirCruzer.IAirCruzerApplication;
import com.ValtaLix.AirCruzer.R;
import com.ValtaLix.AirCruzer.ui.ConnectivityHelper;
import com.ValtaLix.AirCruzer.ui.IConnectivityHandler;
import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lorberia.sdk.IConnectionNotificationHandler;
import com.lorberia.sdk.IDeviceNotificationHandler;
import com.lorberia.sdk.IHardwareManager;
import com.lorberia.sdk.ISettingsManager;
import com.lorberia.sdk.data.DeviceResult;
import com.lorberia.sdk.data.NetworkResult;
import com.lorberia.sdk.data.SmartDeviceList;
import com.lorberia.sdk.tasks.APEnableTask;
import com.lorberia.sdk.tasks.ConnectPreferredNetworkTask;
import com.lorberia.sdk.tasks.DeletePreferredNetworkTask;
import com.lorberia.sdk.tasks.IConnectPreferredNetworkTaskHandler;
import com.lorberia.sdk.tasks.IDeletePreferredNetworkTaskHandler;
import com.lorberia.sdk.tasks.IPreferredNetworkTaskHandler;
import com.lorberia.sdk.tasks.ISavePreferredNetworkTaskHandler;
import com.lorberia.sdk.tasks.ISettingsTaskHandler;
import com.lorberia.sdk.tasks.ISideLinkEnableTaskHandler;
import com.lorberia.sdk.tasks.PreferredNetworkTask;
import com.lorberia.sdk.tasks.SavePreferredNetworkTask;
import com.lorberia.sdk.tasks.SettingsTask;
import com.lorberia.sdk.tasks.SideLinkEnableTask;

import java.util.List;

/**
 * The same instance is passed as the handler to nearly every task it starts, so each result comes
 * back into one of the methods below; several of them post their work through runOnUiThread before
 * touching dialogs or preferences.
 */
public class SettingsPreferredNetworksActivity extends SherlockPreferenceActivity implements IConnectivityHandler,
                                                                                             IPreferredNetworkTaskHandler,
                                                                                             IDeletePreferredNetworkTaskHandler,
                                                                                             ISavePreferredNetworkTaskHandler,
                                                                                             IConnectPreferredNetworkTaskHandler,
                                                                                             ISettingsTaskHandler,
                                                                                             ISideLinkEnableTaskHandler,
                                                                                             IDeviceNotificationHandler,
                                                                                             IConnectionNotificationHandler {
	/**
	 * Number of row slots, keyed preferred0Pref through preferred19Pref; handlePreferredNetworks
	 * and enableSideLinkSettings both walk exactly these keys, so a device list longer than twenty
	 * shows only its first twenty entries.
	 */
	private final static int       MAX_PREFERRED_NETWORKS     = 20;

	/**
	 * Null until the first resumeCore, which fills it from the current device; settingsSuccessful
	 * re-reads it and loadSettings replaces it with the settings returned after switching back to
	 * the device's own network.
	 */
	private ISettingsManager       _settings                  = null;

	private ConnectivityHelper     _connectivity              = null; // Host to do important connectivity
	/**
	 * Set by onActivityResult from the picker's extras and cleared by most dialog OK or cancel
	 * buttons; getPassword, isValidPassword and the no-argument showBadPassword read it, so they
	 * need it to be non-null when they run.
	 */
	private NetworkResult          _network                   = null; // Currently in view network.
	/**
	 * Recomputed by updateConnectionFlag each time a row slot is updated, and read by saveNetwork
	 * to decide whether to ask for confirmation first.
	 */
	private boolean                _needsConnectionLostWarning= false; // Warn if new/replace would kill sidelink in progress.

	/**
	 * Shared by showConnectingBox and showConnectingDialog; each creates a box only while this is
	 * null, so at most one of the two progress boxes is tracked at a time.
	 */
	private ProgressDialog         _connectingBox             = null; // Progress box in making connections.
	private ConnectPreferredNetworkTask _connectTask             = null; // Connection task if we need to kill the progress bar/network connect.

	/**
	 * Set true by onPause and disableAndSwitch and cleared by resumeCore; while it is true,
	 * settingsSuccessful drops its result, so a settings load that completes after the screen
	 * paused or during a switch does not redraw the screen.
	 */
	private volatile boolean       _stopSettings              = false;

	/* Life cycle management */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflates the preference screen that every findPreference key below comes from;
		// sideLinkStatusChanged and updateAfterSwitch inflate it again to restore entries that the
		// update methods removed.
		addPreferencesFromResource(R.xml.settings_preferred_networks);

		((IAirCruzerApplication) this.getApplication()).setCurrentActivity(this);

		// The connectivity helper is kept in a field because pause and resume of its checks are
		// driven from lifecycle methods and from several task callbacks below.
		_connectivity = new ConnectivityHelper(((IAirCruzerApplication) this.getApplication()), this, this);

		this.getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onStop() {
		((IAirCruzerApplication) this.getApplication()).setCurrentActivity(null);
		System.gc();
		super.onStop();
	}

	@Override
	public void onRestart() {
		super.onRestart();

		// Update current activity
		final IAirCruzerApplication app = (IAirCruzerApplication) this.getApplication();
		app.setCurrentActivity(this);
	}

	@Override
	protected void onPause() {
		// The flag is set before the helper pauses so that a SettingsTask still running when the
		// screen leaves will not rebuild preferences afterward.
		_stopSettings = true;
		if (_connectivity != null) {
			_connectivity.onPause();
		}
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (_connectivity != null) {
			_connectivity.onResume();
		}
		// Runs on every resume, including the return from NetworkPickerActivity, so each resume
		// starts a fresh SettingsTask against the device.
		resumeCore(false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		switch (item.getItemId()) {
		case android.R.id.home:
			// The action bar's home button behaves exactly like the back key.
			onBackPressed();
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}

		return ret;
	}

	@Override
	/** Ignored. */
	public void disconnected() {
	}

	@Override
	public void resumeCore(boolean isReconnect) {
		_stopSettings = false;

		final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

		// See if we need to reload settings...
		if (_settings == null) {
			_settings = app.getCurrentDevice().getDeviceSettings();
			updateCore(); // Show the current device settings right away.
		}

		// The result arrives in settingsSuccessful or settingsFailed; the third argument is false
		// here, where loadSettings passes true.
		final SettingsTask st = new SettingsTask(app.getCurrentDevice().getAddress(), app.getCurrentDevice().getPort(), false, this);
		st.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
	}

	/**
	 * Reads the settings from the current device and updates the screen, or goes back to the start activity if there are none.
	 * 
	 * @param settings
	 *            - Not used; the current device's settings are read instead.
	 */
	@Override
	public void settingsSuccessful(ISettingsManager settings) {
		// Results that arrive while paused or during disableAndSwitch are ignored.
		if (!_stopSettings) {
			final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			// The settings are read from the current device rather than from the parameter, which
			// is why settingsFailed can reuse this method with null. If the device has no
			// settings, the user is sent to StartActivity with CLEAR_TOP and this activity
			// finishes.
			_settings = app.getCurrentDevice().getDeviceSettings();
			if (_settings == null) {
				Intent mainIntent = new Intent(SettingsPreferredNetworksActivity.this, StartActivity.class);
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				finish();
			} else {
				updateCore(); // Once we have settings make sure the display follows.
				// Tells the application the current device changed, after the screen already shows
				// the new values.
				app.currentDeviceUpdated();
			}
		}
	}

	/** Handled the same way as a successful load. */
	@Override
	public void settingsFailed() {
		// Null is acceptable because settingsSuccessful never reads its parameter.
		settingsSuccessful(null);
	}

	/* Settings update */
	private void updateCore() {
		// The three update methods run before enableSideLinkSettings so that it sees the entries
		// they kept. Preferred rows are added later and asynchronously by handlePreferredNetworks,
		// so at this point it only reaches rows left from an earlier load; new rows take their
		// enabled state from _settings inside updatePreferredNetwork.
		updateEnable();
		updateNetwork();
		updatePreferredNetworks();

		enableSideLinkSettings(_settings.getSideLink()); // Enable network and status if sidelink is on.
		updateMessage(); // Removes the message unless connected via sidelink.
		updateSwitchMessage();
	}

	/* White spannables for content */
	private Spannable createWhiteSpanForSettingsText(CharSequence text) {
		// Colour and bold cover the whole text from index 0 to its length; INCLUSIVE_INCLUSIVE
		// lets the spans also cover text inserted at either end.
		Spannable span = new SpannableString(text);

		span.setSpan(new ForegroundColorSpan(android.graphics.Color.WHITE), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return span;
	}

	/* Grey spannables for content */
	private Spannable createGreySpanForSettingsText(CharSequence text) {
		// Same as the white variant but grey, used for entries shown as unavailable.
		Spannable span = new SpannableString(text);

		span.setSpan(new ForegroundColorSpan(android.graphics.Color.GRAY), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, span.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		return span;
	}

	/** Styles messagePref and removes it unless connected via sidelink. */
	private void updateMessage() {
		// The message entry is only informational, so it is made unselectable and shown only while
		// the phone reaches the device through sidelink.
		final Preference statusPref = findPreference("messagePref");

		if (statusPref != null) {
			final IAirCruzerApplication app = (IAirCruzerApplication) this.getApplication();

			statusPref.setSelectable(false); // Message only
			statusPref.setSummary(createWhiteSpanForSettingsText(statusPref.getSummary()));

			// Removal is not undone by later updateCore calls, because settingsSuccessful does not
			// re-inflate the screen; the entry only returns when sideLinkStatusChanged or
			// updateAfterSwitch reload the XML.
			if (!app.getCurrentDevice().isConnectedViaSideLink()) {
				getPreferenceScreen().removePreference(statusPref);
			}
		} else {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::updateMessage() - Can't find messagePref");
		}
	}

	/** Sets up switchPref, which turns sidelink off and switches back to the device's own network. */
	private void updateSwitchMessage() {
		// The switch entry stays selectable; when the phone is not connected via sidelink, the
		// preferredCategoryMessage entry is removed from the screen.
		final Preference switchPref = findPreference("switchPref");

		if (switchPref != null) {
			final IAirCruzerApplication app = (IAirCruzerApplication) this.getApplication();

			switchPref.setSelectable(true);
			switchPref.setSummary(createWhiteSpanForSettingsText(switchPref.getSummary()));

			if (!app.getCurrentDevice().isConnectedViaSideLink()) {
				Preference catPref = findPreference("preferredCategoryMessage");
				if (catPref != null) {
					getPreferenceScreen().removePreference(catPref);
				}
			}
			// A new click listener is attached on every updateCore call, replacing the previous
			// one.
			switchPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Starts the sequence that turns sidelink off on the device and moves the
					// phone's wifi back to it.
					disableAndSwitch();
					return true;
				}
			});

		} else {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::updateSwitchMessage() - Can't find messagePref");
		}

	}

	/** Sets the enable pref status. */
	private void updateEnable() {
		// setChecked does not go through the change listener, so setting the initial value here
		// starts no task; only a user tap reaches the listener below.
		final CheckBoxPreference enablePref = (CheckBoxPreference) findPreference("enablePref");

		if (enablePref != null) {
			// Set initial.
			enablePref.setChecked(_settings.getSideLink());

			enablePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					// Returning true in every case lets the checkbox keep the tapped value.
					boolean newSideLinkValue = ((Boolean) newValue).booleanValue();

					// Tasks start only when the tapped value differs from what _settings holds; a
					// tap that matches it only refreshes which entries are enabled.
					if (newSideLinkValue != _settings.getSideLink()) {
						// Note: AP mode is turned off when sidelink goes on, and back on when it goes off.
						IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
						// The local copy is changed before the tasks start, so any updateCore that
						// runs before the device answers already reflects the new value.
						_settings.setSideLink(newSideLinkValue);
						// Pause connectivity checks while sidelink changes.
						_connectivity.onPause();

						// This activity is the handler, so when the task finishes
						// sideLinkStatusChanged rebuilds the whole screen.
						final SideLinkEnableTask st = new SideLinkEnableTask(SettingsPreferredNetworksActivity.this, newSideLinkValue);
						st.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });

						// AP mode is set to the opposite of sidelink: turning sidelink on sends AP
						// off and turning it off sends AP on. Both tasks are started back to back
						// and nothing here orders them.
						if (newSideLinkValue) {
							final APEnableTask apt = new APEnableTask(false);
							apt.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
						} else {
							final APEnableTask apt = new APEnableTask(true);
							apt.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
						}
					} else {
						enableSideLinkSettings(newSideLinkValue); // Just redisplay
					}

					return true;
				}
			});

			// Only enable enablePref if we're not connected via sidelink.
			final IAirCruzerApplication app = (IAirCruzerApplication) this.getApplication();
			// While the phone reaches the device through sidelink the checkbox is greyed and
			// disabled, so sidelink cannot be switched from here; the switch entry is the way out
			// in that state.
			if (app.getCurrentDevice().isConnectedViaSideLink()) {
				enablePref.setTitle(createGreySpanForSettingsText(enablePref.getTitle()));
				enablePref.setEnabled(false);
			} else {
				enablePref.setTitle(createWhiteSpanForSettingsText(enablePref.getTitle()));
				enablePref.setEnabled(true);
			}
		} else {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::updateEnable() - Can't find enablePref");
		}
	}

	/** Updates the network picker button. */
	@SuppressLint("NewApi")
	private void updateNetwork() {
		// setIcon on a Preference exists only from API level 11, hence the version check and the
		// lint suppression.
		final Preference networkPref = findPreference("networkPref");
		if (networkPref != null) {
			if (Build.VERSION.SDK_INT >= 11) {
				networkPref.setIcon(R.drawable.settings_add_sidelink);
			}
			// Show "Add network" button if:
			// NOT connected via sidelink AND sidelink is enabled.
			final IAirCruzerApplication app = (IAirCruzerApplication) this.getApplication();
			// Example: sidelink on and phone connected directly gives a white, clickable entry;
			// the same device reached through sidelink, or sidelink off, removes the entry from
			// the screen.
			boolean showButton = !app.getCurrentDevice().isConnectedViaSideLink();
			if (showButton && _settings.getSideLink()) {
				networkPref.setTitle(createWhiteSpanForSettingsText(networkPref.getTitle()));

				networkPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Opens the picker; its result is handled in onActivityResult.
						switchToNetworkPicker();
						return true;
					}
				});

				networkPref.setSelectable(true);
				networkPref.setEnabled(true);
			} else {
				final PreferenceScreen mainScreen = this.getPreferenceScreen();
				mainScreen.removePreference(networkPref);
			}
		} else {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::updateNetwork() - Can't find networkPref");
		}
	}

	/**
	 * Handles displaying 'preferred networks' in settings.
	 * Loads the preferred networks, or removes the category.
	 */
	private void updatePreferredNetworks() {
		// Rows are fetched from the device asynchronously when sidelink is on and the phone is not
		// connected through it; otherwise the category is removed. If the category is already
		// gone, nothing is fetched.
		final PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");

		// Get preferred networks settings and add them to the screen.
		// Remove preferredCategory if connected via sidelink or sidelink is off.
		if (cat != null) {
			final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

			if ((!app.getCurrentDevice().isConnectedViaSideLink()) && _settings.getSideLink()) {
				// The task calls handlePreferredNetworks with the device's list.
				final PreferredNetworkTask pnt = new PreferredNetworkTask(this);
				pnt.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
			} else {
				getPreferenceScreen().removePreference(cat);
			}
		}
	}

	/**
	 * Adds preferred network settings to screen. (Called by PreferredNetworkTask.)
	 * If updatePreferredNetworks already removed the category, this does nothing.
	 * 
	 * @param networks
	 *            - A list of all the currently give preferred networks on the device.
	 */
	@Override
	public void handlePreferredNetworks(List<NetworkResult> networks) {
		// findPreference returns null once the category has been removed from the screen, which
		// turns this callback into a no-op.
		final PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");
		if (cat != null) {
			// Clearing first means repeated loads never leave two rows under the same key.
			cat.removeAll();

			final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

			// If the phone moved onto sidelink while the task ran, the category is removed; the
			// loop below still runs, but updatePreferredNetwork then finds no category, so no rows
			// are added and only the warning flag is recomputed.
			if (app.getCurrentDevice().isConnectedViaSideLink()) {
				getPreferenceScreen().removePreference(cat);
			}

			// Example: with three networks, slots 0 to 2 add rows keyed preferred0Pref to
			// preferred2Pref and slots 3 to 19 take the removal branch.
			for (int i = 0; i < MAX_PREFERRED_NETWORKS; i++) {
				updatePreferredNetwork(("preferred" + i + "Pref"), networks, i);
			}
		}
	}

	/**
	 * Fills or clears one slot. A slot is filled only when the list has more than index entries.
	 * Each call also ends by recomputing _needsConnectionLostWarning from the whole list, so the
	 * same result is computed once per slot.
	 */
	private void updatePreferredNetwork(String pref, List<NetworkResult> networks, int index) {
		final PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");

		if ((networks != null) && (networks.size() > index)) {
			final Preference prePref = new Preference(this);
			// bind this preference to related data

			prePref.setKey(pref);

			final NetworkResult ap = networks.get(index);

			prePref.setSummary(R.string.settingsSideLinkTapToDelete);

			// Handle selecting this AP
			prePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				// Each listener keeps its own row's network in a field that hides the activity's
				// _network, so a tap deletes that row's network and not the last picker choice.
				final NetworkResult _network = ap;

				@Override
				public boolean onPreferenceClick(Preference preference) {
					showDeleteNetworkBox(_network);
					return true;
				};
			});

			// Rows are white and enabled only while sidelink is on in the local settings.
			if (_settings.getSideLink()) {
				prePref.setTitle(createWhiteSpanForSettingsText(ap.getName()));
				prePref.setEnabled(true);
			} else {
				prePref.setEnabled(false);
				prePref.setTitle(createGreySpanForSettingsText(ap.getName()));
			}

			if (cat != null) {
				cat.addPreference(prePref);
			}
		} else {
			// After handlePreferredNetworks has cleared the category this finds nothing; it
			// matters only when the category still holds an old row with this key.
			final Preference prePref = findPreference(pref);
			if ((cat != null) && (prePref != null)) {
				cat.removePreference(prePref);
			}
		}
		
		// Update if we need to show a warning box.
		updateConnectionFlag(networks); // Sets _needsConnectionLostWarning if a preferred network is currently connected.
	}

	/* Handles savePreferredNetwork callbacks */

	/**
	 * Saves new preferred network. If a preferred network is currently connected, ask for confirmation first.
	 * 
	 * @param ap
	 *            - AP to add.
	 */
	private void saveNetwork(final NetworkResult ap) {
		// When a listed network is reported as connected, the user confirms first through
		// showConnectWarningBox, whose Yes button calls doSaveNetwork directly.
		if (_needsConnectionLostWarning) {
			showConnectWarningBox(ap);
		} else {
			doSaveNetwork(ap);
		}
	}

	/* Really saves a new network. */
	private void doSaveNetwork(final NetworkResult ap) {
		// The progress box, which also keeps the screen on, is shown before the task starts; the
		// outcome arrives in savePreferredNetworkSuccess, savePreferredNetworkFull or
		// savePreferredNetworkFailure.
		showConnectingBox(ap);

		final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		final SavePreferredNetworkTask task = new SavePreferredNetworkTask(this, ap);
		task.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
	}

	@Override
	public void savePreferredNetworkSuccess(final NetworkResult ap) {
		// On success the progress box stays up; it is hidden only when the connect task reports
		// success or failure.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::savePreferredNetworkSuccess() - Reloading settings.");
				// Clears the rows now and reloads the settings, so the new network shows up in the
				// list.
				reloadPreferences();

				// Try to connect to new network or show error (if that new network is bad).
				IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// Kept in _connectTask so the progress box's cancel listener can stop it.
				_connectTask = new ConnectPreferredNetworkTask(SettingsPreferredNetworksActivity.this, ap);
				_connectTask.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });

				// Pause connectivity checks while the device switches networks.
				if (_connectivity != null) {
					// The device is about to change networks, so connectivity checks are paused to
					// avoid treating the expected drop as a disconnect.
					_connectivity.onPause();
				}
			}
		});
	}

	@Override
	public void connectPreferredNetworkFailure(final NetworkResult ap) {
		Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::connectPreferredNetworkFailure() - Error connecting to preferred network: "
				+ ap.getName());
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideConnectingBox();

				final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// If the phone can still reach the device, the failure is shown as an error; if
				// the phone has lost the device, the completion box is shown instead and leads to
				// StartActivity.
				if (app.getConnectivityProxy().isConnectedToDevice()) {
					showConnectionErrorBox(ap);
				} else {
					showConnectionCompleteBox(ap);
				}
			}
		});
	}

	@Override
	public void connectPreferredNetworkSuccess(final NetworkResult ap) {
		Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::connectPreferredNetworkSuccess() - Connected to preferred network: "
				+ ap.getName());
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideConnectingBox();
				// Success always ends with the completion box, which sends the user back to
				// StartActivity.
				showConnectionCompleteBox(ap);
			}
		});
	}

	@Override
	public void savePreferredNetworkFull(NetworkResult ap) {
		Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::savePreferredNetworkFull() - Reloading settings.");
		// Called outside runOnUiThread because reloadPreferences posts its own work to the UI
		// thread.
		reloadPreferences();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideConnectingBox();
				showFullNetworkBox();
			}
		});
	}

	@Override
	public void savePreferredNetworkFailure(NetworkResult ap) {
		Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::savePreferredNetworkFailure() - Reloading settings.");
		// The list is reloaded even on failure so it matches whatever the device actually kept.
		reloadPreferences();
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideConnectingBox();
				showSaveErrorBox();
			}
		});
	}

	// Handle delete preferred networks callbacks.

	/**
	 * Remove a preferred network.
	 * 
	 * @param ap
	 *            - Network to remove.
	 */
	private void removeNetwork(NetworkResult ap) {
		// Both outcomes, deletePreferredNetworkSuccess and deletePreferredNetworkFailure, reload
		// the list from the device.
		final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		final DeletePreferredNetworkTask task = new DeletePreferredNetworkTask(this, ap);
		task.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
	}

	@Override
	public void deletePreferredNetworkFailure() {
		Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::deletePreferredNetworksFailed() - Reloading settings.");
		reloadPreferences();
	}

	@Override
	public void deletePreferredNetworkSuccess() {
		Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::deletePreferredNetworkSuccess() - Reloading settings.");
		reloadPreferences();
	}

	/** Clears the preferred networks and reloads the settings from the device. */
	private void reloadPreferences() {
		// Rows are cleared at once so stale entries disappear, then resumeCore starts
		// SettingsTask, and settingsSuccessful, updateCore and PreferredNetworkTask refill the
		// category. resumeCore also clears _stopSettings.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final PreferenceCategory cat = (PreferenceCategory) findPreference("preferredCategory");
				if (cat != null) {
					cat.removeAll();
				}
				resumeCore(false);
			}
		});
	}

	/*
	 * Enable/Disable stuff if sidelink setting is enabled or disabled:
	 * networkPref - If enabled, choose other networks (by clicking add network).
	 * statusPref - If enabled, show how we're doing.
	 * preferred networks - If enabled, tap to delete.
	 */
	private void enableSideLinkSettings(boolean enabled) {
		// A missing named entry is logged; the row keys are skipped without logging because unused
		// slots have no row.
		final String[] prefs = { "networkPref", "statusPref" };
		for (String pref : prefs) {
			final Preference networkPref = findPreference(pref);
			if (networkPref != null) {
				networkPref.setEnabled(enabled);
			} else {
				Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::enableSideLinkSettings() - Can't find " + pref);
			}
		}

		for (int i = 0; i < MAX_PREFERRED_NETWORKS; i++) {
			final Preference networkPref = findPreference(("preferred" + i + "Pref"));
			if (networkPref != null) {
				networkPref.setEnabled(enabled);
			}
		}
	}

	/* Shows the network picker activity on a network */
	private void switchToNetworkPicker() {
		Log.d("Air Cruzer", "SettingsPerferredNetworksActivity::switchToNetworkPicker() - Switching to network picker.");
		Intent intent = new Intent();
		intent.setClass(this, NetworkPickerActivity.class);
		// Request code 1 selects the case in onActivityResult; AirCruzerPickerActivity is also
		// started with code 1 in loadSettings and getPasswordForAP, so a RESULT_OK from it lands
		// in the same case.
		startActivityForResult(intent, 1);
	}

	@Override
	public synchronized void onActivityResult(final int requestCode, int resultCode, final Intent data) {
		// Anything other than RESULT_OK, such as backing out of the picker, is ignored and leaves
		// _network unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case (1):
				// Get results from NetworkPickerActivity.
				String ssid = data.getStringExtra("RESULT_SSID");
				byte[] ssidRaw = data.getByteArrayExtra("RESULT_SSID_RAW");
				int snr = data.getIntExtra("RESULT_SNR", 0);
				boolean connected = data.getBooleanExtra("RESULT_CONNECTED", false);
				int security = data.getIntExtra("RESULT_SECURITY", 0);
				String password = data.getStringExtra("RESULT_PASSWORD");
				// Missing extras fall back to 0, false or null, so a result without
				// RESULT_SECURITY is treated as an open network.
				_network = new NetworkResult(ssid, ssidRaw, snr, connected, security, password);

				// -1: unsupported security, 0: open network.
				if (security == -1) {
					showSecurityNotSupportedBox();
				} else if ((security != 0) && ((password == null) || (password.length() == 0))) {
					// Secured network without a password: ask for one
					getPassword();
				} else {
					saveNetwork(_network);
				}
				break;
			default:
				break;
			}
		}
	}

	/* Asks for the password of the selected network. */
	private void getPassword() {
		// Prompts for _network's password, so _network must be set. The remember-password box is
		// hidden here because the password is stored on the device as part of the preferred
		// network and not in the client settings.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater li = LayoutInflater.from(this);
		View wepPasswordLayout = li.inflate(R.layout.wifi_password_alert, null);
		final CheckBox showPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.showPassword);
		final CheckBox rememberPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.savePassword);
		final EditText input = (EditText) wepPasswordLayout.findViewById(R.id.passwordField);

		alert.setView(wepPasswordLayout);

		showPasswordBox.setText(R.string.showPassword);
		rememberPasswordBox.setVisibility(View.GONE);

		alert.setTitle(R.string.settingsEncryptionPassTitle);

		// Security 1 gets the WEP message; every other value gets the WPA one.
		if (_network.getSecurity() == 1) {
			alert.setMessage(getResources().getString(R.string.settingsEncryptionDialogMessageWEPNetwork) + " (" + _network.getName() + ")");
		} else {
			alert.setMessage(getResources().getString(R.string.settingsEncryptionDialogMessageWPANetwork) + " (" + _network.getName() + ")");
		}

		input.setHint(R.string.password);
		// The field starts masked; the checkbox listener switches between the NORMAL and PASSWORD
		// variations.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // Default to hidden.

		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
				if (isChecked) {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL); // Show password
				} else {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // Hide password
				}
			}
		});

		alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// A password that fails isValidPassword opens showBadPassword, whose OK button
				// reopens this dialog, so the prompt repeats until a valid password is given or
				// the user cancels.
				dialog.dismiss();
				// Okay exit
				String value = input.getText().toString();
				if (isValidPassword(value)) {
					_network.setPassword(value);
					saveNetwork(_network);
				} else {
					showBadPassword();
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Cancelling drops the picked network, so a later dialog that reads _network needs
				// a new pick first.
				_network = null; // Toss info
			}
		});

		// show throws BadTokenException when the activity's window is gone, for example after it
		// finished; the exception is logged and the dialog is skipped.
		try {
			alert.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::getPassword() - Bad window handle showing dialog -->" + ex);
		}
	}

	/* Shows when device doesn't support a security type. */
	private void showSecurityNotSupportedBox() {
		// Reads _network's name for the message, so _network must still be set when this is
		// called; OK clears it.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsSideLinkBadSecurityTitle));
		ad.setMessage(this.getResources().getString(R.string.settingsSideLinkBadSecurityMessage, _network.getName()));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_network = null;
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/* Shows when device's preferred network bank is full. */
	private void showFullNetworkBox() {
		// Shown after savePreferredNetworkFull, when the device has no room for another preferred
		// network.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksFullTitle));
		ad.setMessage(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksFullMessage));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_network = null;
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/* Shows when saving a preferred network has an unknown error. */
	private void showSaveErrorBox() {
		// Shown after savePreferredNetworkFailure; OK discards the picked network.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksErrorTitle));
		ad.setMessage(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksErrorMessage));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_network = null;
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/**
	 * Shows when the device has moved to the saved preferred network, then goes back to the start activity.
	 * 
	 * @param network
	 *            - Network just saved.
	 */
	private void showConnectionCompleteBox(final NetworkResult network) {
		// Used both after a successful connect and after a failed connect that left the phone
		// without the device; OK sends the user to the start screen.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksCompleteTitle));
		ad.setMessage(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksCompleteMessage, network.getName()));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Kill dialog, cleanup, then bail to Start Activity
				dialog.dismiss();
				_network = null;

				final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// Pops the app's directory stack until the path is "/", so StartActivity starts
				// from the root.
				while (!app.getCurrentDirectory().getPath().equals("/")) {
					app.popCurrentDirectory();
				}

				final Intent mainIntent = new Intent(SettingsPreferredNetworksActivity.this, StartActivity.class);
				// CLEAR_TOP removes the activities above an existing StartActivity in the task,
				// including this one, so finish is not called here.
				mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showConnectionCompleteBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/**
	 * Shows when the device has failed to connect to a network we just saved.
	 * 
	 * @param network
	 *            - Network just saved.
	 */
	private void showConnectionErrorBox(final NetworkResult network) {
		// The user stays on this screen; only the picked network is discarded.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksConnectionErrorTitle));
		ad.setMessage(this.getResources().getString(R.string.settingsSideLinkPreferredNetworksConnectionErrorMessage, network.getName()));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				_network = null;
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showConnectionCompleteBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/**
	 * Asks user if they want to delete a preferred network.
	 * 
	 * @param network
	 */
	private void showDeleteNetworkBox(final NetworkResult network) {
		// Yes starts DeletePreferredNetworkTask through removeNetwork; No only closes the box and
		// leaves the list as it was.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsSideLinkDeleteConnectionTitle));
		ad.setMessage(this.getResources().getString(R.string.settingsSideLinkDeleteConnectionMessage, network.getName()));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				removeNetwork(network);
			}
		});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/* Shows message if we're about to connect to a new network and lose connection and die. */
	private void showConnectWarningBox(final NetworkResult network) {
		// Yes saves without checking _needsConnectionLostWarning again; No closes the box and
		// saves nothing.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsSideLinkLostConnectionTitle));
		ad.setMessage(this.getResources().getString(R.string.settingsSideLinkLostConnectionMessage, network.getName()));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				doSaveNetwork(network);
			}
		});
		ad.setButton(DialogInterface.BUTTON_NEGATIVE, this.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showSecurityNotSupportedBox() - Bad window handle showing dialog -->" + ex);
		}
	}

	/* shows when password isn't okay. */
	private void showBadPassword() {
		// The message depends on _network's security (1 is WEP, otherwise WPA), and OK reopens
		// getPassword, which also reads _network.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsEncryptionBadPassTitle));
		if (_network.getSecurity() == 1) {
			ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassWEP));
		} else {
			ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassWPA));
		}
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getPassword(); // Go get the password again
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showBadWEPPassword() - Bad window handle showing dialog -->" + ex);
		}
	}

	/* Shows a progress box when connecting to a new network. */
	private void showConnectingBox(final NetworkResult network) {
		// Back and outside touches are turned off, so the cancel listener runs only if the dialog
		// is cancelled through code; it stops _connectTask and clears the keep-screen-on flag.
		if (_connectingBox == null) {
			_connectingBox = new ProgressDialog(this);
			_connectingBox.setTitle(R.string.pleaseWait);
			_connectingBox.setMessage(getResources().getString(R.string.connectingToNetwork, network.getName()));
			_connectingBox.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			_connectingBox.setCancelable(false);
			_connectingBox.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (_connectTask != null) {
						_connectTask.cancel(true);
					}
					getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					_connectingBox = null;
				}
			});
			_connectingBox.setCanceledOnTouchOutside(false);
			try {
				_connectingBox.show();
			} catch (WindowManager.BadTokenException ex) {
				Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::showConnectingBox() - Bad window handle showing dialog -->" + ex);
			}

			// Keeps the screen on while the device saves and connects; hideConnectingBox or the
			// cancel listener clears it.
			getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/* Kills the connecting box. */
	private void hideConnectingBox() {
		// dismiss can throw IllegalArgumentException when the dialog's window is already detached;
		// the field is nulled either way so the next show creates a fresh box.
		if (_connectingBox != null) {
			try {
				getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				_connectingBox.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e("Air Cruzer", "SettingsPerferredNetworksActivity::hideConnectingBox() - Exception closing connecting progress box: " + e.toString());
			}
			_connectingBox = null;
		}
	}

	/* Determines password validity depending on selected network (1: WEP, 2: WPA) */
	private boolean isValidPassword(String pass) {
		// Security 1 is checked as WEP and 2 as WPA; 0 and any other code return false.
		// onActivityResult never opens the password dialog for security 0.
		boolean result = false;

		switch (_network.getSecurity()) {
		case 0:
			result = false;
			break;
		case 1:
			result = isValidWepPassword(pass);
			break;
		case 2:
			result = isValidWpaPassword(pass);
			break;
		default:
			result = false;
			break;
		}

		return result;
	}

	/* Verifies validity of a WPA/WPA2 key (8-63 Ascii chars) */
	private boolean isValidWpaPassword(String pass) {
		// Only the length is checked, 8 to 63 characters inclusive: "abcdefg" (7) fails and
		// "abcdefgh" (8) passes. Null fails.
		boolean result = false;

		if (pass != null) {
			int size = pass.length();
			if ((size >= 8) && (size <= 63)) {
				result = true;
			}
		}

		return result;
	}

	/* Verifies validity of a WEP key (5/13 ascii or 10/26 hex chars) */
	private boolean isValidWepPassword(String pass) {
		// Lengths 5 or 13 pass when every char is between 0x01 and 0x7F; lengths 10 or 26 pass
		// when every char is a hex digit of either case. Example: "12345" passes, "0123456789"
		// passes, "012345678g" fails, and any length such as 6 fails.
		boolean result = false;

		if (pass != null) {
			int size = pass.length();

			if ((size == 5) || (size == 13)) {
				// ascii
				result = true;
				// Once a char outside the range sets result to false, the break ends the loop and
				// false is returned.
				for (int i = 0; i < size; i++) {
					char value = pass.charAt(i);
					if ((value >= ((char) 0x1)) && (value <= ((char) 0x7f))) {
						// Still valid. Keep going.
					} else {
						result = false;
						break;
					}
				}
			} else if ((size == 10) || (size == 26)) {
				// hex
				result = true;
				for (int i = 0; i < size; i++) {
					char value = pass.charAt(i);
					switch (value) {
					case ('0'):
					case ('1'):
					case ('2'):
					case ('3'):
					case ('4'):
					case ('5'):
					case ('6'):
					case ('7'):
					case ('8'):
					case ('9'):
					case ('a'):
					case ('b'):
					case ('c'):
					case ('d'):
					case ('e'):
					case ('f'):
					case ('A'):
					case ('B'):
					case ('C'):
					case ('D'):
					case ('E'):
					case ('F'):
						// still valid. Keep going.
						break;
					// The break here leaves only the switch, so the loop keeps going, but nothing
					// sets result back to true, so one non-hex char is enough to fail.
					default:
						// Fail out if we don't match any of these.
						result = false;
						break;
					}
				}
			}
		} // else can't be null

		return result;
	}

	/** utility to determine if we need to warn the user he'll lose sidelink if he adds/replaces a current network. */
	private void updateConnectionFlag(List<NetworkResult> networks) {
		// Reset first so a null or empty list, or a list without a connected entry, yields false;
		// the first connected entry sets it true and ends the scan.
		_needsConnectionLostWarning = false;

		if ((networks != null) && (networks.size() != 0)) {
			for (final NetworkResult res : networks) {
				if (res.isConnected()) {
					_needsConnectionLostWarning = true;
					break;
				}
			}
		}
	}

	/**
	 * The screen adjusts to the new side link setting.
	 */
	@Override
	public void sideLinkStatusChanged(boolean isEnabled) {
		// The XML is inflated again because earlier updates may have removed entries for the old
		// setting; the helper then expects the current network to drop, is reinitialised and
		// resumes, after enablePref's listener paused it.
		getPreferenceScreen().removeAll();
		this.addPreferencesFromResource(R.xml.settings_preferred_networks);
		updateCore(); // Rebuild the whole screen for the new sidelink setting.
		_connectivity.expectNetworkToDie();
		_connectivity.reInit();
		_connectivity.onResume();
	}

	/** the settings manager has updated...., repaint. */
	private void updateAfterSwitch() {
		// Re-inflates the screen for the settings loaded after the switch, then replaces the
		// connectivity helper with a new one and resumes it; the old helper was paused in
		// disableAndSwitch.
		getPreferenceScreen().removeAll();
		this.addPreferencesFromResource(R.xml.settings_preferred_networks);

		updateCore(); // Rebuild the whole screen for the new settings.
		_connectivity = new ConnectivityHelper(((IAirCruzerApplication) this.getApplication()), this, this);
		_connectivity.onResume();
	}

	/* Turns AP mode on and sidelink off on the device, then switches the wifi back to the device. */
	private void disableAndSwitch() {
		// Stops settings updates, pauses the helper and shows the progress dialog before any
		// device work. On a new thread it then sends AP on, waits one second, and sends sidelink
		// off. When the sidelink task reports back, a second thread disconnects from the device,
		// waits five seconds while scan results arrive in deviceListChanged, and then reconnects
		// the phone's wifi to the device using a stored or newly entered password.
		_stopSettings = true;
		_connectivity.onPause(); // stop the sticky
		showConnectingDialog();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
				// Changes only the local copy; the SideLinkEnableTask below carries the change to
				// the device.
				_settings.setSideLink(false);
				final APEnableTask apt = new APEnableTask(true);
				apt.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
				try {
					// A fixed one-second head start for the AP task; nothing waits for it to
					// finish before sidelink is turned off.
					Thread.sleep(1000); // wait 1 second for the other task to run.
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}

				new SideLinkEnableTask(new ISideLinkEnableTaskHandler() {
					@Override
					public void sideLinkStatusChanged(boolean isEnabled) {
						// Called on the UI thread: the waits run on their own thread, so the scan results
						// that the reconnect needs keep arriving meanwhile.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// After disconnecting, this activity registers for device-list
								// updates so deviceListChanged can swap in a fresh result for the
								// current device during the wait below.
								app.getCurrentDevice().disconnect();
								app.getConnectivityProxy().addDeviceListHandler(SettingsPreferredNetworksActivity.this);
								try {
									Thread.sleep(5000); // wait 5 seconds for the other task to run.
								} catch (InterruptedException ie) {
									ie.printStackTrace();
								}

								// The device's name is used as the SSID to join, read after the
								// wait so any replacement made by deviceListChanged is used.
								final String ssid = app.getCurrentDevice().getName(); // Assume still the current active device.
								String password = null;
								if (app.getCurrentDevice().isSecure()) {
									String mac = app.getCurrentDevice().getMAC();
									// Passwords are stored per device MAC in the client settings;
									// when none is stored, the device-list handler is removed and
									// the prompt runs on the UI thread.
									password = app.getClientSettings().getWifiPassword(mac);
									if (password == null) {
										app.getConnectivityProxy().removeDeviceListHandler(SettingsPreferredNetworksActivity.this);
										SettingsPreferredNetworksActivity.this.runOnUiThread(new Runnable() {
											public void run() {
												// No stored password, ask the user.
												getPasswordForAP(ssid);
											}
										});
									} else {
										switchWifi(ssid, password);
									}
								} else {
									switchWifi(ssid, null);
								}
							}
						}).start();
					}
				}, false).execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
			}
		}).start();
	}

	/* Switches the wireless connection. */
	private void switchWifi(String ssid, String password) {
		// Swaps the device-list handler for the connection handler, so the result of this connect
		// arrives in connectionStatusChanged.
		final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
		app.getConnectivityProxy().removeDeviceListHandler(this);
		app.getConnectivityProxy().addHandler(this);
		app.getCurrentDevice().clearSideLinkItem();
		app.getCurrentDevice().connect(false);
		// The network to join is selected on the connectivity proxy before it is told to connect.
		app.getConnectivityProxy().selectNetwork(ssid, password);
		app.getConnectivityProxy().connect(true);
	}

	/* shows a dialog */
	private void showConnectingDialog() {
		// Uses the same _connectingBox field as showConnectingBox but shows a fixed switch
		// message, has no cancel listener and does not keep the screen on. It is closed by
		// hideConnectingDialog in the loadSettings callbacks or on timeout.
		if (_connectingBox == null) {
			_connectingBox = new ProgressDialog(this);

			_connectingBox.setTitle(R.string.pleaseWait);
			_connectingBox.setMessage(getResources().getString(R.string.settingsSideLinkSwitchProgress));
			_connectingBox.setCancelable(false);
			_connectingBox.setCanceledOnTouchOutside(false);
			try {
				_connectingBox.show();
			} catch (WindowManager.BadTokenException ex) {
				Log.e("Air Cruzer", "ConnectivityHelper::showConnectingDialog() - Bad window handle to show dialog -->" + ex.getMessage());
			}
		}
	}

	/* hides a dialog */
	private void hideConnectingDialog() {
		if (_connectingBox != null) {
			try {
				_connectingBox.dismiss();
			} catch (IllegalArgumentException e) {
				Log.e("Air Cruzer", "ConnectivityHelper::hideConnectingDialog() - Exception closing connecting progress box: " + e.toString());
			}
			_connectingBox = null;
		}
	}

	/** Connection with the device has changed. After a successful reconnect, load settings; on timeout, go back to the picker. */
	@Override
	public void connectionStatusChanged(boolean isConnected, boolean timeout) {
		// Note this should only be called after we switched to the device's network.
		if (isConnected) {
			final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			app.getConnectivityProxy().removeHandler(this);
			final SideLinkEnableTask task = new SideLinkEnableTask(new ISideLinkEnableTaskHandler() {
				@Override
				public void sideLinkStatusChanged(boolean isEnabled) {
					loadSettings();
				}
			}, false);
			task.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
		} else if (timeout) {
			final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			app.getConnectivityProxy().removeHandler(this);

			/* Failed/timed out, back to picker */
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					hideConnectingDialog();
					_connectivity.goToAirStashPicker();
				}
			});
		}
	}

	/**
	 * On success the returned settings become _settings with sidelink off and AP on set locally,
	 * then the screen is rebuilt on the UI thread. On failure the user either picks a device
	 * again, when there is no current device, or the wifi switch is retried with a stored or
	 * prompted password, which registers for connectionStatusChanged again.
	 */
	private void loadSettings() {
		final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();

		final SettingsTask settingsTask = new SettingsTask(app.getCurrentDevice().getAddress(), app.getCurrentDevice().getPort(), true,
				new ISettingsTaskHandler() {
					@Override
					public void settingsSuccessful(ISettingsManager settings) {
						// The returned manager replaces the old one, so later reads of _settings
						// use it.
						_settings = settings;

						// Sidelink is now off and AP mode on.
						_settings.setSideLink(false);
						_settings.setAPMode(true);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideConnectingDialog();
								updateAfterSwitch();
							}
						});
						
						final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
						app.currentDeviceUpdated();
					}

					@Override
					public void settingsFailed() {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								hideConnectingDialog();
								if (app.getCurrentDevice() == null) {
									Intent intent = new Intent(getBaseContext(), AirCruzerPickerActivity.class);
									startActivityForResult(intent, 1);
								} else {
									String ssid = app.getCurrentDevice().getName();
									String password = null;
									if (app.getCurrentDevice().isSecure()) {
										String mac = app.getCurrentDevice().getMAC();
										password = app.getClientSettings().getWifiPassword(mac);
										if (password == null) {
											// No stored password, ask the user.
											getPasswordForAP(ssid);
										} else {
											switchWifi(ssid, password);
										}
									} else {
										switchWifi(ssid, null);
									}
								}
							}
						});
					}
				});
		settingsTask.execute(new IHardwareManager[] { app.getCurrentDevice().getHardwareManager() });
	}

	@Override
	public void deviceListChanged(SmartDeviceList smartDeviceList) {
		// Scan results are matched to the current device by MAC, ignoring case; a match replaces
		// the current device so later name and address reads use the fresh result. Entries whose
		// MAC cannot be read are skipped.
		if (smartDeviceList != null) {
			final IAirCruzerApplication app = (IAirCruzerApplication) getApplication();
			List<DeviceResult> results = smartDeviceList.getDeviceResults(true, app);
			for (DeviceResult dx : results) {
				if (dx.canGetMAC() && dx.getMAC().equalsIgnoreCase(app.getCurrentDevice().getMAC())) {
					app.setCurrentDevice(dx);
				}
			}
		}
	}
	
	/* Gets a password for the current AP. */
	private void getPasswordForAP(final String ssid) {
		// Asks for the password of the device's own network. The remember box starts checked; when
		// it is still checked on Connect, the password is saved in the client settings under the
		// device's MAC, where disableAndSwitch and loadSettings look it up next time.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		LayoutInflater li = LayoutInflater.from(this);
		View wepPasswordLayout = li.inflate(R.layout.wifi_password_alert, null);
		final CheckBox showPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.showPassword);
		final CheckBox rememberPasswordBox = (CheckBox) wepPasswordLayout.findViewById(R.id.savePassword);
		final EditText input = (EditText) wepPasswordLayout.findViewById(R.id.passwordField);

		alert.setView(wepPasswordLayout);

		showPasswordBox.setText(R.string.showPassword);
		rememberPasswordBox.setChecked(true);

		alert.setTitle(R.string.settingsEncryptionPassTitle);

		alert.setMessage(getResources().getString(R.string.settingsEncryptionDialogMessageWPA) + " (" + ssid + ")");

		input.setHint(R.string.password);
		// NO_SUGGESTIONS keeps the keyboard from offering or learning suggestions for the
		// password; showing it switches to VISIBLE_PASSWORD.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // Default to hidden.

		showPasswordBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton checkbox, boolean isChecked) {
				if (isChecked) {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // Show password
				} else {
					input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS); // Hide password
				}
			}
		});

		alert.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Okay exit
				String value = input.getText().toString();
				// Only the WPA length rule is applied here, whatever the device's security type.
				if (isValidWpaPassword(value)) {
					if (rememberPasswordBox.isChecked()) {
						final IAirCruzerApplication app = (IAirCruzerApplication) SettingsPreferredNetworksActivity.this.getApplication();
						String mac = app.getCurrentDevice().getMAC();
						app.getClientSettings().setWifiPassword(mac, value);
					}
					switchWifi(ssid, value);
				} else {
					showBadPassword(ssid);
				}
			}
		});

		alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				// Cancelling gives up on reconnecting and opens the device picker instead.
				final Intent intent = new Intent(getBaseContext(), AirCruzerPickerActivity.class);
				startActivityForResult(intent, 1);
			}
		});

		alert.show();
	}

	/* shows when password isn't okay. */
	private void showBadPassword(final String ssid) {
		// Takes the SSID instead of reading _network, always shows the WPA message, and reopens
		// getPasswordForAP for the same SSID when OK is pressed.
		final AlertDialog ad = new AlertDialog.Builder(this).create();
		ad.setCancelable(false);
		ad.setIcon(android.R.drawable.ic_dialog_alert);
		ad.setTitle(this.getResources().getString(R.string.settingsEncryptionBadPassTitle));
		ad.setMessage(getResources().getString(R.string.settingsErrorBadEncryptionPassWPA));
		ad.setButton(DialogInterface.BUTTON_POSITIVE, this.getResources().getString(R.string.okay), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getPasswordForAP(ssid);
			}
		});

		try {
			ad.show();
		} catch (WindowManager.BadTokenException ex) {
			Log.e("Air Cruzer", "StartActivity::showBadWEPPassword() - Bad window handle showing dialog -->" + ex);
		}
	}

}
