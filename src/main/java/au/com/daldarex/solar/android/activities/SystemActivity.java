/*
 * Lets the user edit one solar system's settings on a preference screen backed by the default
 * SharedPreferences. The nested fragment copies an InverterEntity from the "inverter_entity" extra
 * into those preferences, or clears the same keys when no entity is passed. It then refreshes
 * enabled states and summaries from its change listener as keys are edited. A Bluetooth picker
 * broadcast fills in the inverter address and description, bonding first when secure connect is
 * on. The action bar's done button asks for location permission before starting PersistSystemTask,
 * the menu can start DeleteSystemTask after confirmation, and onStart and onStop reattach or
 * dismiss whichever of these tasks is current.
 */
package au.com.daldarex.solar.android.activities;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import au.com.daldarex.android.BaseApplication;
import au.com.daldarex.android.BasePreferencesFragment;
import au.com.daldarex.android.PreferenceHandler;
import au.com.daldarex.android.SinglePreferencesActivity;
import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.PermissionUtils;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DeleteSystemTask;
import au.com.daldarex.solar.android.DonationRetrieveTask;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.PVOutputBatchUploadTask;
import au.com.daldarex.solar.android.PersistSystemTask;
import au.com.daldarex.solar.android.entities.InverterEntity;

import java.util.Arrays;
import java.util.List;

/**
 * Activity for editing the settings of a system.
 */
public class SystemActivity extends SinglePreferencesActivity implements
		ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * The fragment comes from a protected factory, so a subclass that overrides
	 * createSystemPreferencesFragment changes the fragment the base activity hosts without
	 * touching this method.
	 */
	@Override
	protected BasePreferencesFragment createFragment() {
		return createSystemPreferencesFragment();
	}

	/**
	 * Overriding this is the only hook for swapping the fragment type; createFragment always
	 * delegates here.
	 */
	protected SystemPreferencesFragment createSystemPreferencesFragment() {
		return new SystemPreferencesFragment();
	}

	/**
	 * The done/cancel bar is installed only when a support action bar exists. In this class the
	 * done button is the only caller of requestLocationPermission, so without an action bar the
	 * screen never starts a save.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getSupportActionBar() != null) createCustomView();
	}

	/**
	 * ProgressAsyncTask.getCurrent yields at most one task. It is tested against each task type
	 * this screen can start, and a running save, batch upload or delete is reconnected to this
	 * activity instance.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Check to see if a task is running and attach this
		ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
		// Each task type is reattached with the call matching how this class started it:
		// PersistSystemTask and DeleteSystemTask were started with this activity passed twice, and
		// the upload task only needs a context.
		if (task != null && task instanceof PersistSystemTask) {
			((PersistSystemTask) task).setActivity(this);
		}

		if (task != null && task instanceof PVOutputBatchUploadTask) {
			task.attachContext(this);
		}

		if (task != null && task instanceof DeleteSystemTask) {
			((DeleteSystemTask) task).attachActivity(this, this);
		}
	}

	/**
	 * Only the progress dialog is dismissed. The task is not cancelled here, so onStart can
	 * reattach it when the activity is visible again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Check to see if a task is running and dismiss its dialog

		ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
		if (task != null && task instanceof PersistSystemTask) {
			task.dismissDialog();
		}

		if (task != null && task instanceof PVOutputBatchUploadTask) {
			task.dismissDialog();
		}

		if (task != null && task instanceof DeleteSystemTask) {
			task.dismissDialog();
		}
	}

	/**
	 * Creates the custom view.
	 */
	public void createCustomView() {

		// The bar is never null here when called from onCreate, which checks getSupportActionBar
		// first. Other callers must make the same check.
		ActionBar bar = getSupportActionBar();

		// The inflater comes from the bar's themed context, so the inflated views take the action
		// bar's styling. The null parent leaves layout params to setCustomView at the end.
		LayoutInflater inflater = (LayoutInflater) bar.getThemedContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(
				R.layout.actionbar_custom_view_done_cancel, null);

		// The tint is found in two steps. The colour_ic_tint attribute is resolved on the theme
		// built by UiUtils.createTheme, with references followed, and the resulting resource id is
		// then turned into a colour int by ContextCompat.getColor.
		TypedValue typedValue = new TypedValue();
		Resources.Theme theme = UiUtils.createTheme((Context) this);
		theme.resolveAttribute(R.attr.colour_ic_tint, typedValue, true);
		int tint = ContextCompat.getColor(this, typedValue.resourceId);

		// Done
		TextView done = (TextView) customView
				.findViewById(R.id.done_text_view);
		// Slot 0 of getCompoundDrawables is the start (left) drawable. The tinted drawable is put
		// back in that slot and the other three slots are set to null.
		Drawable imgDone = done.getCompoundDrawables()[0];
		imgDone = UiUtils.tintDrawable(imgDone, tint);
		done.setCompoundDrawablesWithIntrinsicBounds(imgDone, null, null, null);

		// Cancel
		TextView cancel = (TextView) customView
				.findViewById(R.id.cancel_text_view);
		Drawable imgCancel = cancel.getCompoundDrawables()[0];
		imgCancel = UiUtils.tintDrawable(imgCancel, tint);
		cancel.setCompoundDrawablesWithIntrinsicBounds(imgCancel, null, null,
				null);

		// Done does not save directly. It goes through requestLocationPermission, which either
		// asks for location permission first or starts PersistSystemTask immediately.
		customView.findViewById(R.id.actionbar_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						requestLocationPermission();
					}
				}
		);

		// Cancel finishes without starting PersistSystemTask. Edits already written to the default
		// SharedPreferences stay there until the fragment's onCreate next overwrites or clears
		// them.
		customView.findViewById(R.id.actionbar_cancel).setOnClickListener(

				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						finish();
					}
				}
		);

		// The second argument is a mask. The custom-view bit is set while the home and title bits
		// are cleared, so the bar shows only the done/cancel view.
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE);

		// MATCH_PARENT in both directions lets the done and cancel halves fill the whole bar.
		bar.setCustomView(customView, new ActionBar.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Perform persistence of the system settings. first request any permissions
	 * required
	 */
	protected void requestLocationPermission() {

		// Get the preferences defined
		BaseApplication app = getBaseApplication();

		// Permission is requested only when three things hold: the device has FEATURE_LOCATION,
		// "auto_location" is on (a missing key counts as on), and the fine and coarse permissions
		// are not both held. In every other case saving starts at once. For example, on a device
		// without location hardware PersistSystemTask starts immediately, whatever the preference
		// says.
		boolean possibleLocation = app.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_LOCATION);

		// These are the same default preferences the fragment fills and edits, so "auto_location"
		// reflects the switch currently shown on screen.
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(app);

		if (possibleLocation && prefs.getBoolean("auto_location", true) && (!PermissionUtils.hasPermissions((Context) SystemActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}))) {
			// Request code 1 is the location request
			ActivityCompat.requestPermissions(
					SystemActivity.this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					1);

			// No save starts in this branch. It continues in onRequestPermissionsResult under
			// request code 1, whether the user grants or denies.
			Analytics.trackEvent(this.getScreenName(),
					"permission_requested", "location");
		} else {
			// No location permission required or have one already
			PersistSystemTask.start(this, this);
		}
	}

	/**
	 * Used as the screen label for the Analytics events recorded in this class.
	 */
	@Override
	public String getScreenName() {
		return "SystemActivity";
	}

		/*
         * (non-Javadoc)
         *
		 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
		 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The remove item is inflated every time and then hidden when no existing system was
		// passed in, since the delete path needs an InverterEntity.
		getMenuInflater().inflate(R.menu.system_menu, menu);

		Bundle extras = getIntent().getExtras();
		// Within the parentheses, extras is already known to be non-null. The test therefore
		// reduces to "no extras, or no inverter_entity key".
		if (extras == null || (extras != null && !extras.containsKey(
				"inverter_entity"))) {

			MenuItem removeSystem = menu
					.findItem(R.id.menu_remove_system);

			removeSystem.setVisible(false);
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The base class gets the first chance at every item. Only items it leaves unhandled are
		// matched here, and unknown ids keep the base result.
		boolean handled = super.onOptionsItemSelected(item);

		if (!handled) {
			switch (item.getItemId()) {
				case R.id.menu_remove_system:
					// Raise a dialog to ask if the system should be
					// removed
					TypedValue value = new TypedValue();
					// The icon is resolved from the current theme's alertDialogIcon attribute, so
					// it follows whichever theme the activity uses.
					Resources.Theme menuTheme = getTheme();

					menuTheme
							.resolveAttribute(android.R.attr.alertDialogIcon,
									value, true);
					new AlertDialog.Builder(this)
							.setIcon(
									value.resourceId)
							.setTitle(R.string.system_remove_system)
							.setMessage(R.string.are_you_sure)

							.setPositiveButton(
									R.string.yes,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												final DialogInterface dialogInterface,
												final int i) {

											// The extra is read again when Yes is pressed. If it
											// is missing, nothing is started and the dialog simply
											// closes.
											Bundle extras = getIntent()
													.getExtras();
											if (extras != null && extras.containsKey("inverter_entity")) {
												InverterEntity inverterEntity = (InverterEntity) getIntent()
														.getExtras()
														.get("inverter_entity");
												// The activity is passed twice, the same pair that
												// onStart hands to attachActivity when the task is
												// reconnected.
												DeleteSystemTask
														.startForActivity(
																SystemActivity.this,
																SystemActivity.this,
																inverterEntity);
											}
										}
									})
							.setNegativeButton(R.string.no, null)

							.show();
					// Returning true stops further handling of the remove item.
					handled = true;
					break;
				default:
					break;
			}
		}
		return handled;
	}

	/**
	 * Two request codes are handled. Code 0 opens the Bluetooth device picker when every requested
	 * permission was granted. Code 1 records the location result and then saves.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {

		// Request code 0 is the bluetooth request
		if (requestCode == 0) {
			// If any Bluetooth permission is refused, the picker is simply not opened and no
			// message is shown.
			if (PermissionUtils.allGranted(grantResults)) {
				// Start the chooser so the user can pick
				// a paired device
				SystemActivity.this.startActivity(createDevicePickerIntent());
			}
		}

		// Request code 1 is the location request
		if (requestCode == 1) {
			// Granted and denied are only logged apart; both outcomes fall through to the same
			// save below.
			if (PermissionUtils.allGranted(grantResults)) {
				Analytics.trackEvent(this.getScreenName(),
						"permission_granted", "location");
			} else {
				Analytics.trackEvent(this.getScreenName(),
						"permission_denied", "location");
			}

			// Saving proceeds whether or not location was granted, so denying the permission never
			// blocks the save that the done button began.
			PersistSystemTask.start(this, this);
		}
	}

	/**
	 * Preferences fragment for the system settings.
	 */
	public static class SystemPreferencesFragment extends
			BasePreferencesFragment implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * The inverter object, may be null
		 */
		private volatile InverterEntity inverterEntity = null;

		/**
		 * Holds the device chosen in the picker between two broadcasts: the selection and a later
		 * bond-state change. A bond broadcast leads to a save only when it names this same device.
		 * The field is null until a device is picked.
		 */
		private BluetoothDevice selectedDevice;

		/**
		 * One receiver handles both the system picker broadcast and the "bluetooth_bond_change"
		 * broadcast. onCreate registers it with both the application context and
		 * LocalBroadcastManager using the same filter, and onDestroy unregisters it from both.
		 */
		private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(SystemPreferencesFragment.this
								.getActivity());
				// The device may be null when the intent has no EXTRA_DEVICE. The selection branch
				// checks for null explicitly, and the bond branch relies on equals returning false
				// for null.
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				String action = intent.getAction();

				// When a device is picked store it, bonding first if secure
				// connect is configured and the device is not bonded
				if (action.equals("android.bluetooth.devicepicker.action.DEVICE_SELECTED")
						&& device != null) {
					// When secure connect is on and the device is not bonded, nothing is saved
					// yet. createBond starts pairing, and the save waits for the bond broadcast
					// below. An already bonded device, or secure connect off, saves at once.
					selectedDevice = device;

					if (prefs.getBoolean("os.secure_connect", false)
							&& selectedDevice.getBondState() == BluetoothDevice.BOND_NONE) {

						selectedDevice.createBond();
					} else {
						saveDeviceDetails(prefs);
					}
				}

				// When the selected device becomes bonded store it
				if (action.equals("bluetooth_bond_change")
						&& selectedDevice != null
						&& selectedDevice.equals(device)
						&& intent
						.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == BluetoothDevice.BOND_BONDED) {
					// Only a bond state of BOND_BONDED saves. The -1 default means an intent
					// without a bond state never matches, and for example a BOND_BONDING broadcast
					// is ignored while the receiver waits for the next one.
					saveDeviceDetails(prefs);
				}
			}
		};

		/**
		 * The order matters. The entity is loaded and mirrored into preferences with commit, then
		 * the XML is inflated, then the change listener is registered, and only then are summaries
		 * and enabled states set. Inflating after the commit makes the preferences show the
		 * entity's values. Registering the listener after the commit keeps these bulk writes from
		 * running onSharedPreferenceChanged.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Load the inverter settings into the preferences
			OSApplication app = (OSApplication) this
					.getBaseApplication();
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(app);

			// Null out the inverter entity if this hasn't been passed in
			this.inverterEntity = null;

			Bundle extras = getActivity().getIntent().getExtras();

			if (extras != null && extras.containsKey("inverter_entity")) {
				inverterEntity = (InverterEntity) getActivity().getIntent()
						.getExtras().get("inverter_entity");
			}

			// Check multi and if enabled allow it in preferences
			boolean multiInverterSupported = prefs.getBoolean(
					"os.experimental_multi_inverter_support", false);

			// Now set the values of the various inverters to those in the
			// entity
			String description = "";
			SharedPreferences.Editor editor = prefs.edit();

			// With no entity, every per-system key is removed, so the screen starts from XML
			// defaults rather than showing the last system edited. With an entity, the same keys
			// are all overwritten. The two key lists must stay in step, or a key set for one
			// system would carry over into a new one.
			if (inverterEntity == null) {
				editor.remove("system.name");
				// Remove inverter connection settings
				editor.remove("inverter.password");
				editor.remove("inverter.installer_password");
				editor.remove("inverter.description");
				editor.remove("inverter.address");
				editor.remove("inverter.multi");
				editor.remove("inverter.sync_time");
				editor.remove("inverter.time");

				editor.remove("pvoutput.use_master_key");
				editor.remove("pvoutput.inv_system_key");
				editor.remove("pvoutput.inv_system_id");
				editor.remove("pvoutput.inv_donation_mode");
				editor.remove("pvoutput.inv_donation_mode_timestamp");
				editor.remove("pvoutput.enabled");
				editor.remove("auto_location");
				editor.remove("latitude");
				editor.remove("longitude");

				editor.remove("pvoutput.upload_inv_temp");
				editor.remove("pvoutput.upload_energy");
				editor.remove("pvoutput.upload_donate_fields");
				editor.remove("pvoutput.upload_v6");
				editor.remove("pvoutput.upload_v7");
				editor.remove("pvoutput.upload_v8");
				editor.remove("pvoutput.upload_v9");
				editor.remove("pvoutput.upload_v10");
				editor.remove("pvoutput.upload_v11");
				editor.remove("pvoutput.upload_v12");
			} else {
				editor.putString("system.name",
						inverterEntity.getName());
				// Describe the connection only when the system has an
				// inverter address
				if (inverterEntity.getAddress() == null) {
					description = "";
				} else {
					if (inverterEntity.getDescription() == null) {
						description = inverterEntity.getInverterName();
					} else {
						description = inverterEntity.getDescription();
					}
				}

				editor.putString("inverter.password",
						inverterEntity.getPassword());
				editor.putString("inverter.installer_password",
						inverterEntity.getInstallerPassword());
				editor.putString("inverter.description", description);
				editor.putString("inverter.address",
						inverterEntity.getAddress());
				editor.putBoolean("inverter.multi",
						inverterEntity.isMultipleInverterSupport() && multiInverterSupported);
				editor.putBoolean("inverter.sync_time",
						inverterEntity.isSyncInverterTime());
				editor.putBoolean("inverter.time",
						inverterEntity.isUseInverterTime());

				editor.putBoolean("pvoutput.use_master_key",
						inverterEntity.isUseMasterKey());
				editor.putString("pvoutput.inv_system_key",
						inverterEntity.getPvoSysKey());
				editor.putString("pvoutput.inv_system_id",
						inverterEntity.getPvoSysId());
				editor.putBoolean("pvoutput.inv_donation_mode",
						inverterEntity.isDonationMode());
				editor.putString("pvoutput.inv_donation_mode_timestamp",
						inverterEntity.getDonationModeTimestamp());
				editor.putBoolean("pvoutput.enabled",
						inverterEntity.isAutoUpload());
				editor.putBoolean("auto_location",
						inverterEntity.isAutoLocation());
				// Latitude and longitude are stored as text via Double.toString, and every later
				// read uses getString, including the summaries in updateAutoLocation and the
				// change listener.
				editor.putString("latitude",
						Double.toString(inverterEntity.getLatitude()));
				editor.putString("longitude",
						Double.toString(inverterEntity.getLongitude()));

				editor.putBoolean("pvoutput.upload_inv_temp",
						inverterEntity.isV5InverterTemp());
				editor.putBoolean("pvoutput.upload_energy",
						inverterEntity.isUploadV1());
				editor.putBoolean("pvoutput.upload_donate_fields",
						inverterEntity.isDonationFields());
				// Slots 6 to 12 each get the entity's mapping, with a per-slot name passed to
				// getVMapping as its second argument. This is the same 6 to 12 range that
				// updateDonationFields enables and summarises.
				editor.putString("pvoutput.upload_v6",
						inverterEntity.getVMapping(6, "AC_VLT_1"));
				editor.putString("pvoutput.upload_v7",
						inverterEntity.getVMapping(7, "DC_PWR_1"));
				editor.putString("pvoutput.upload_v8",
						inverterEntity.getVMapping(8, "DC_VLT_1"));
				editor.putString("pvoutput.upload_v9",
						inverterEntity.getVMapping(9, "DC_PWR_2"));
				editor.putString("pvoutput.upload_v10",
						inverterEntity.getVMapping(10, "DC_VLT_2"));
				editor.putString("pvoutput.upload_v11",
						inverterEntity.getVMapping(11, "TOTAL_DC_PWR"));
				editor.putString("pvoutput.upload_v12",
						inverterEntity.getVMapping(12, "INV_TEMP"));
			}

			// commit is synchronous, so the values are already stored when the XML preferences
			// below are inflated and read them.
			editor.commit();
			addSystemPreferences();

			prefs.registerOnSharedPreferenceChangeListener(this);

			// Set the summaries to the values
			if (inverterEntity != null) {
				// The summary here uses getSystemName, while the stored value comes from getName.
				// Later edits refresh the summary from the stored "system.name" through
				// updateSystemName.
				setPreferenceSummary("system.name",
						inverterEntity.getSystemName());
			}

			// The inverter connection, upload and advanced groups all depend on Bluetooth. Without
			// it, those three groups are removed from the screen entirely rather than disabled.
			boolean possibleBluetooth = app.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);

			// If we have no Bluetooth then remove all those settings
			if (possibleBluetooth) {
				// Remove multi if not enabled
				if (!multiInverterSupported && this.findPreference("inverter") != null
						&& this.findPreference("inverter.multi") != null) {
					PreferenceCategory connection = (PreferenceCategory) this
							.findPreference("inverter");
					connection.removePreference(this
							.findPreference("inverter.multi"));
				}

				// The description is "" in both the no-entity case and the no-address case, so the
				// connection summary is left as the XML default unless a real description exists.
				if (description != null && !description.trim().equals("")) {
					// Populate description of current connection
					setPreferenceSummary("inverter_connection", description);
				}

				if (inverterEntity != null
						&& inverterEntity.getPassword() != null) {
					// Show the password
					setPreferenceSummary("inverter.password",
							inverterEntity.getPassword());
				} else {
					// When no password is known, the summary shows a fixed fallback text. The
					// change listener uses the same text as its getString default.
					setPreferenceSummary("inverter.password", "0000");
				}

				if (inverterEntity != null
						&& inverterEntity.getInstallerPassword() != null) {
					// Show the installer password
					setPreferenceSummary("inverter.installer_password",
							inverterEntity.getInstallerPassword());
				} else {
					setPreferenceSummary("inverter.installer_password", "1111");
				}

				// Setup the defaults for upload settings
				updateUploadSettings(prefs);

				// Set if we update inverter time
				updateInverterTimeSettings(prefs);
			} else {
				// remove all bluetooth settings
				if (this.findPreference("inverter") != null) {
					this.getPreferenceScreen().removePreference(
							this.findPreference("inverter"));
				}

				if (this.findPreference("pvoutput.uploads") != null) {
					this.getPreferenceScreen().removePreference(
							this.findPreference("pvoutput.uploads"));
				}

				if (this.findPreference("system.advanced") != null) {
					this.getPreferenceScreen().removePreference(
							this.findPreference("system.advanced"));
				}
			}

			// Update all the pvoutput preferences
			updatePvoutputPreferences(prefs);

			// Location fields are separate from Bluetooth, so this runs on every device.
			updateAutoLocation(prefs);

			// Find and register a broadcast receiver for this.
			if (app.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH)
					&& this.findPreference("inverter_connection") != null) {
				IntentFilter filter = new IntentFilter();

				filter.addAction("android.bluetooth.devicepicker.action.DEVICE_SELECTED");
				filter.addAction("bluetooth_bond_change");

				app.registerReceiver(deviceReceiver, filter);
				LocalBroadcastManager.getInstance(app).registerReceiver(deviceReceiver, filter);

				// Set the intent for the bluetooth chooser
				this.findPreference("inverter_connection").setIntent(
						SystemActivity.createDevicePickerIntent());
			}

			// Donation fields and donation state are computed once here. After that they are
			// recomputed only from onSharedPreferenceChanged.
			this.updateDonationFields(prefs);
			this.updateDonationState(prefs);

			// if the donation check preference exists
			if (this.findPreference("pvoutput.inv_check_donation") != null) {
				this.findPreference("pvoutput.inv_check_donation")
						.setOnPreferenceClickListener(
								new Preference.OnPreferenceClickListener() {
									@Override
									public boolean onPreferenceClick(
											Preference preference) {
										// Check the donation mode of this system
										DonationRetrieveTask task = new DonationRetrieveTask(
												getActivity(),
												"pvoutput.inv_donation_mode",
												prefs.getString(
														"pvoutput.inv_system_key",
														""),
												prefs.getString(
														"pvoutput.inv_system_id",
														""));
										task.execute();
										return true;
									}
								});
			}

			// Fill in the preferences and set the intent if there are
			// some
			if (this.findPreference("pvoutput.preferences") != null) {
				// The link opens OSPreferencesActivity showing only PVOutputPreferencesFragment,
				// with headers hidden and the title taken from a string resource.
				// updatePvoutputPreferences removes this link once an account exists.
				Intent intent = new Intent(app,
						OSPreferencesActivity.class);
				intent.putExtra(
						PreferenceActivity.EXTRA_SHOW_FRAGMENT,
						PVOutputPreferences.PVOutputPreferencesFragment.class
								.getName());
				intent.putExtra(
						PreferenceActivity.EXTRA_SHOW_FRAGMENT_TITLE,
						R.string.preferences_pvoutput_prefs);
				intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);

				this.findPreference("pvoutput.preferences").setIntent(intent);
			}
		}

		@Override
		protected String getScreenName() {
			return "SystemActivity";
		}

		/**
		 * Protected so a subclass can inflate a different XML. Every other method tolerates
		 * missing keys through findPreference checks.
		 */
		protected void addSystemPreferences() {
			addPreferencesFromResource(R.xml.system_preferences);
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see android.app.Fragment#onDestroy()
		 */
		@Override
		public void onDestroy() {
			// The listener is removed from the same default preferences it was registered on in
			// onCreate, and this happens before super.onDestroy.
			OSApplication app = (OSApplication) this
					.getBaseApplication();
			PreferenceManager.getDefaultSharedPreferences(app)
					.unregisterOnSharedPreferenceChangeListener(this);

			// Same condition as the registration in onCreate. If it differs, the receiver is
			// unregistered when it was never registered, or left registered.
			if (app.getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_BLUETOOTH)
					&& this.findPreference("inverter_connection") != null) {
				app.unregisterReceiver(deviceReceiver);
				LocalBroadcastManager.getInstance(app).unregisterReceiver(deviceReceiver);

			}

			super.onDestroy();
		}

		@Override
		protected PreferenceHandler createPresenter() {
			// This fragment uses no PreferenceHandler presenter. All reactions to edits live in
			// onSharedPreferenceChanged and the update methods below.
			return null;
		}

		/**
		 * Save device details.
		 *
		 * @param prefs the prefs
		 */
		private void saveDeviceDetails(SharedPreferences prefs) {
			// apply stores the values asynchronously but still notifies the change listener for
			// "inverter.description" and "inverter.address". That refreshes the connection
			// summary, the upload settings and the time settings.
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("inverter.description",
					selectedDevice.getName());
			prefsEditor.putString("inverter.address",
					selectedDevice.getAddress());
			prefsEditor.apply();
		}

		/**
		 * Called on change of preference refresh states.
		 *
		 * @param sharedPreferences the shared preferences
		 * @param key               the key
		 */
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
											  String key) {

			// Changing the per-system id or key makes the stored donation mode stale, so both
			// donation keys are removed when they were set. The removal re-enters this listener
			// for those keys, which refreshes the donation fields and state. The checks below are
			// independent, so one key can trigger several updates: editing the system id, for
			// example, also updates its summary, the upload settings and the donation state.
			if (key.equals("pvoutput.inv_system_id")
					|| key.equals("pvoutput.inv_system_key")) {
				sharedPreferences.edit()
						.remove("pvoutput.inv_donation_mode")
						.remove("pvoutput.inv_donation_mode_timestamp")
						.apply();
			}

			// Revaluate system name
			if (key.equals("system.name")) {
				updateSystemName(sharedPreferences);
			}

			// The connection summary follows the stored description, whether it was written by the
			// picker through saveDeviceDetails or copied from the entity.
			if (key.equals("inverter.description")) {
				setPreferenceSummary("inverter_connection",
						sharedPreferences.getString("inverter.description", ""));
			}

			if (key.equals("inverter.password")) {
				setPreferenceSummary("inverter.password",
						sharedPreferences.getString("inverter.password", "0000"));
			}

			if (key.equals("inverter.installer_password")) {
				setPreferenceSummary("inverter.installer_password",
						sharedPreferences.getString(
								"inverter.installer_password", "1111"));
			}

			if (key.equals("pvoutput.inv_system_id")) {
				setPreferenceSummary("pvoutput.inv_system_id",
						sharedPreferences.getString("pvoutput.inv_system_id", ""));
				updateUploadSettings(sharedPreferences);
			}

			if (key.equals("pvoutput.inv_system_key")) {
				setPreferenceSummary(
						"pvoutput.inv_system_key",
						sharedPreferences.getString("pvoutput.inv_system_key", ""));
				updateUploadSettings(sharedPreferences);
			}

			// A new address can enable or disable uploads and both inverter time options, since
			// all of them require a non-empty address.
			if (key.equals("inverter.address")) {
				updateUploadSettings(sharedPreferences);
				updateInverterTimeSettings(sharedPreferences);
			}

			if (key.equals("inverter.sync_time")) {
				updateInverterTimeSettings(sharedPreferences);
			}

			// These keys change which upload fields may be enabled; the next group changes which
			// key and donation-check preferences may be used.
			if (key.equals("pvoutput.upload_donate_fields")
					|| key.equals("pvoutput.donation_mode")
					|| key.equals("pvoutput.inv_donation_mode")
					|| key.equals("pvoutput.use_master_key")) {
				updateDonationFields(sharedPreferences);
			}

			if (key.equals("pvoutput.use_master_key")
					|| key.equals("pvoutput.inv_system_key")
					|| key.equals("pvoutput.inv_system_id")
					|| key.equals("pvoutput.inv_donation_mode")
					|| key.equals("pvoutput.inv_donation_mode_timestamp")) {
				updateDonationState(sharedPreferences);
			}

			// Account-level keys affect both the donation fields and the per-system PVOutput
			// preferences, so both are refreshed.
			if (key.equals("pvoutput.have_account")
					|| key.equals("pvoutput.system_key")
					|| key.equals("pvoutput.system_id")) {
				updateDonationFields(sharedPreferences);
				updatePvoutputPreferences(sharedPreferences);
			}

			// Any key with this prefix refreshes only its own summary, using the parallel arrays
			// in updateDonateFieldValue.
			if (key.startsWith("pvoutput.upload_v")) {
				updateDonateFieldValue(sharedPreferences, key);
			}

			if (key.equals("auto_location")) {
				updateAutoLocation(sharedPreferences);
			}

			if (key.equals("latitude")) {
				setPreferenceSummary("latitude",
						sharedPreferences.getString("latitude", ""));
			}

			if (key.equals("longitude")) {
				setPreferenceSummary("longitude",
						sharedPreferences.getString("longitude", ""));
			}
		}

		/**
		 * Update the system title
		 *
		 * @param sharedPreferences the shared preferences
		 */
		private void updateSystemName(SharedPreferences sharedPreferences) {
			setPreferenceSummary("system.name",
					sharedPreferences.getString("system.name", ""));
		}

		/**
		 * With the master key in use, the account-wide "pvoutput.donation_mode" decides; otherwise
		 * the per-system flag decides. Both default to false. For example, use_master_key true,
		 * donation_mode false and inv_donation_mode true gives false.
		 */
		private boolean isDonationModeActive(SharedPreferences sharedPreferences) {
			if (sharedPreferences.getBoolean("pvoutput.use_master_key", false)) {
				return sharedPreferences.getBoolean("pvoutput.donation_mode",
						false);
			}

			return sharedPreferences.getBoolean("pvoutput.inv_donation_mode",
					false);
		}

		/**
		 * Set if we can connect to the system
		 *
		 * @param sharedPreferences the shared preferences
		 */
		protected void updateUploadSettings(SharedPreferences sharedPreferences) {
			// Does nothing on devices without Bluetooth, matching the removal of the upload group
			// in onCreate.
			OSApplication app = (OSApplication) this
					.getBaseApplication();

			boolean possibleBluetooth = app.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);

			if (possibleBluetooth) {
				// When cancelIapCheck returns true, the uploads group gets its alternative title
				// and is enabled only if four things hold: a non-empty address, a PVOutput
				// account, either the master key or a non-empty per-system key, and a non-empty
				// system id. Here a missing use_master_key counts as true. For example, an
				// address, an account, use_master_key false and an empty per-system key leave
				// uploads disabled.
				if (app.cancelIapCheck()) {
					setPreferenceTitle("pvoutput.uploads",
							R.string.pvo_preferences_pvoutput_uploads_pro);

					setPreferenceEnabled(
							"pvoutput.uploads",
							!sharedPreferences.getString("inverter.address", "")
									.equals("")
									&& app.hasPvoOutputAccount()
									&& (sharedPreferences.getBoolean(
									"pvoutput.use_master_key", true) || !sharedPreferences
									.getString("pvoutput.inv_system_key", "")
									.equals(""))
									&& !sharedPreferences.getString(
									"pvoutput.inv_system_id", "").equals(""));

					setPreferenceEnabled(
							"pvoutput.upload_energy",
							!sharedPreferences.getString("inverter.address", "")
									.equals("")
									&& app.hasPvoOutputAccount()
									&& (sharedPreferences.getBoolean(
									"pvoutput.use_master_key", true) || !sharedPreferences
									.getString("pvoutput.inv_system_key", "")
									.equals(""))
									&& !sharedPreferences.getString(
									"pvoutput.inv_system_id", "").equals(""));
					// The listener is set again on every call, and setOnPreferenceClickListener
					// replaces the previous one. The inverterEntity passed is the one loaded in
					// onCreate, which is null for a new system.
					if (this.findPreference("pvoutput.batch_upload") != null) {
						this.findPreference("pvoutput.batch_upload")
								.setOnPreferenceClickListener(
										new Preference.OnPreferenceClickListener() {
											@Override
											public boolean onPreferenceClick(
													Preference preference) {
												// Ask for the days to
												// upload
												PVOutputBatchUploadTask
														.showDaysToUploadDialog(
																getActivity(),
																inverterEntity,
																true);
												return true;
											}
										});
					}
				} else {
					// Otherwise both preferences stay disabled whatever else is set.
					setPreferenceEnabled("pvoutput.uploads", false);
					setPreferenceEnabled("pvoutput.upload_energy", false);
				}
			}
		}

		/**
		 * Updates the policy for time zone and updating time.
		 *
		 * @param sharedPreferences the shared preferences
		 */
		protected void updateInverterTimeSettings(
				SharedPreferences sharedPreferences) {
			// Time sync is available whenever an address is stored. Using the inverter's time is
			// available only when sync is off, so the two options never both apply. For example,
			// with an address and no "inverter.sync_time" key, sync defaults to true and
			// "inverter.time" is disabled.
			setPreferenceEnabled("inverter.sync_time",
					!sharedPreferences.getString("inverter.address", "")
							.equals(""));

			setPreferenceEnabled(
					"inverter.time",
					!sharedPreferences.getString("inverter.address", "").equals(
							"")
							&& !sharedPreferences.getBoolean("inverter.sync_time",
							true));
		}

		/**
		 * Update a PVOutput donate field.
		 *
		 * @param sharedPreferences the shared preferences
		 * @param key               the key of the donation preference
		 */
		private void updateDonateFieldValue(
				SharedPreferences sharedPreferences, String key) {
			// Get the list of valid values for the preference and the values to
			// set them to
			List<String> vkeys = Arrays.asList(getResources().getStringArray(
					R.array.pvoutput_donate_key));
			// The two arrays are parallel. The stored value is looked up in pvoutput_donate_key,
			// and the entry at the same index in pvoutput_donate_value becomes the summary.
			List<String> vvalues = Arrays.asList(getResources().getStringArray(
					R.array.pvoutput_donate_value));

			// Attempt to get the index of the value
			int index = vkeys.indexOf(sharedPreferences.getString(key, ""));
			// An unknown or missing value gives index -1 and an empty summary. A value at index 2
			// of the keys shows entry 2 of the values.
			setPreferenceSummary(key, index >= 0 ? vvalues.get(index) : "");
		}

		/**
		 * Update pvoutput preferences. The account can only be enabled and
		 * disabled as a whole, it can no longer be enabled on an inverter
		 * setting.
		 *
		 * @param sharedPreferences the shared preferences
		 */
		protected void updatePvoutputPreferences(
				SharedPreferences sharedPreferences) {

			// Key and id summaries here come from the entity as loaded, not from the preferences.
			// In onCreate, updateDonationState runs afterwards and resets the per-system key
			// summary from the preferences, so its result wins.
			OSApplication app = (OSApplication) this
					.getBaseApplication();

			if (findPreference("pvoutput.use_master_key") != null) {

				// Set if the master key can be used, If we have an account
				setPreferenceEnabled("pvoutput.use_master_key",
						app.hasPvoOutputAccount());
			}

			if (findPreference("pvoutput.inv_system_key") != null) {
				if (inverterEntity == null) {
					setPreferenceSummary("pvoutput.inv_system_key", "");
					setPreferenceEnabled("pvoutput.inv_system_key", false);
				} else if (app.hasPvoOutputAccount()
						&& !inverterEntity.isUseMasterKey()) {
					setPreferenceSummary("pvoutput.inv_system_key",
							inverterEntity.getPvoSysKey());
					setPreferenceEnabled("pvoutput.inv_system_key", true);
				} else {
					setPreferenceEnabled("pvoutput.inv_system_key", false);
				}
			}

			if (findPreference("pvoutput.inv_check_donation") != null) {
				if (inverterEntity == null) {
					setPreferenceEnabled("pvoutput.inv_check_donation", false);
				} else {
					// This reads as (no account or master key) ? false : true, so the check is
					// enabled only with an account and without the master key.
					setPreferenceEnabled(
							"pvoutput.inv_check_donation",
							!app.hasPvoOutputAccount()
									|| inverterEntity.isUseMasterKey() ? false
									: true);
				}
			}

			if (findPreference("pvoutput.inv_system_id") != null) {
				// If no inverter set the summary to be empty

				if (inverterEntity == null) {
					setPreferenceSummary("pvoutput.inv_system_id", "");
				} else if (app.hasPvoOutputAccount()) {
					setPreferenceSummary("pvoutput.inv_system_id",
							inverterEntity.getPvoSysId());
				}

				// The id is enabled purely on account presence, even when there is no entity. With
				// no entity, its summary is blank.
				setPreferenceEnabled("pvoutput.inv_system_id",
						app.hasPvoOutputAccount());
			}

			// Remove the pvoutput preferences
			if (this.findPreference("pvoutput") != null
					&& this.findPreference("pvoutput.preferences") != null) {
				if (app.hasPvoOutputAccount()) {
					PreferenceCategory preferences = (PreferenceCategory) this
							.findPreference("pvoutput");
					preferences.removePreference(this
							.findPreference("pvoutput.preferences"));
				}
			}
		}

		/**
		 * Update the enabled state for the donation mode fields
		 *
		 * @param sharedPreferences the shared preferences
		 */
		protected void updateDonationFields(SharedPreferences sharedPreferences) {

			OSApplication app = (OSApplication) this
					.getBaseApplication();

			// Without a PVOutput account disable the upload fields
			if (!sharedPreferences.getBoolean("pvoutput.have_account", false)) {
				setPreferenceEnabled("pvoutput.upload_inv_temp", false);
				setPreferenceEnabled("pvoutput.upload_donate_fields", false);

				for (int i = 6; i <= 12; i++) {
					setPreferenceEnabled("pvoutput.upload_v" + i, false);
					setPreferenceSummary("pvoutput.upload_v" + i, "");

				}
				return;
			}

			String pvokey = sharedPreferences.getString(
					"pvoutput.system_key", "");
			String pvoid = sharedPreferences
					.getString("pvoutput.system_id", "");

			// Update the Donation Mode fields if there is an active account
			if (!pvokey.trim().equals("")
					&& !pvoid.trim().equals("")) {

				// Enable base inverter mode non donation data
				setPreferenceEnabled("pvoutput.upload_inv_temp", true);
				// v6 and the inverter temperature upload need only an active account. Donation
				// mode is not required for them.
				setPreferenceEnabled("pvoutput.upload_v6", true);
				updateDonateFieldValue(sharedPreferences, "pvoutput.upload_v6");

				if (isDonationModeActive(sharedPreferences)) {
					// Enable Upload Donation Fields when in donation mode
					setPreferenceEnabled("pvoutput.upload_donate_fields", true);
				} else {
					setPreferenceEnabled("pvoutput.upload_donate_fields", false);
				}

				// Pull the preference state
				if (isDonationModeActive(sharedPreferences)
						&& sharedPreferences.getBoolean(
						"pvoutput.upload_donate_fields", false)) {
					// PVOutput Supported Preferences

					for (int i = 7; i <= 12; i++) {
						setPreferenceEnabled("pvoutput.upload_v" + i, true);
						updateDonateFieldValue(sharedPreferences,
								"pvoutput.upload_v" + i);
					}
				} else {
					// No Donation Fields

					for (int i = 7; i <= 12; i++) {
						setPreferenceEnabled("pvoutput.upload_v" + i, false);
						setPreferenceSummary("pvoutput.upload_v" + i, "");
					}
				}

			} else {
				// Disable all of the upload preferences

				setPreferenceEnabled("pvoutput.upload_inv_temp", false);
				setPreferenceEnabled("pvoutput.upload_donate_fields", false);

				for (int i = 6; i <= 12; i++) {
					setPreferenceEnabled("pvoutput.upload_v" + i, false);
					setPreferenceSummary("pvoutput.upload_v" + i, "");

				}
			}
		}

		/**
		 * Update the enabled state all of the pvoutput data sent direct
		 * inverter.
		 *
		 * @param sharedPreferences the shared preferences
		 */
		protected void updateDonationState(SharedPreferences sharedPreferences) {

			OSApplication app = (OSApplication) this
					.getBaseApplication();

			// Without a PVOutput account disable the key preferences
			if (!sharedPreferences.getBoolean("pvoutput.have_account", false)) {
				setPreferenceEnabled("pvoutput.use_master_key", false);

				setPreferenceEnabled("pvoutput.inv_system_key", false);
				setPreferenceSummary("pvoutput.inv_system_key", "");
				setPreferenceEnabled("pvoutput.inv_check_donation", false);
				setPreferenceSummary("pvoutput.inv_check_donation", "");
				return;
			}

			String pvokey = sharedPreferences.getString(
					"pvoutput.system_key", "");
			String pvoid = sharedPreferences
					.getString("pvoutput.system_id", "");

			// Update the Donation Mode fields if there is an active account
			if (!pvokey.trim().equals("")
					&& !pvoid.trim().equals("")) {

				// We should always have the ability to set to using the master
				// account
				// when we know that there IS a master account
				setPreferenceEnabled("pvoutput.use_master_key", true);

				// Update the Different Keys and be able to check donation
				// status
				// when managing a separate account
				if (sharedPreferences
						.getBoolean("pvoutput.use_master_key", true)) {
					// Disable these preferences
					setPreferenceEnabled("pvoutput.inv_system_key", false);
					setPreferenceSummary("pvoutput.inv_system_key", "");
					setPreferenceEnabled("pvoutput.inv_check_donation", false);
					setPreferenceSummary("pvoutput.inv_check_donation", "");
				} else {
					// Use the key and id of this system
					String invKey = sharedPreferences.getString(
							"pvoutput.inv_system_key", "");
					String invId = sharedPreferences.getString(
							"pvoutput.inv_system_id", "");

					setPreferenceEnabled("pvoutput.inv_system_key", true);
					setPreferenceSummary("pvoutput.inv_system_key", invKey);

					// Disable check donation if we don't have a key and a
					// system id for the inverter
					if (invKey.trim().equals("") || invId.trim().equals("")) {
						setPreferenceEnabled("pvoutput.inv_check_donation",
								false);
						setPreferenceSummary("pvoutput.inv_check_donation", "");
					} else {
						setPreferenceEnabled("pvoutput.inv_check_donation",
								true);

						// Setup the summary appropriately
						if (!sharedPreferences
								.contains("pvoutput.inv_donation_mode")
								|| sharedPreferences.getString(
								"pvoutput.inv_donation_mode_timestamp",
								null) == null) {
							this.findPreference(
									"pvoutput.inv_check_donation")
									.setSummary(R.string.unknown);
						} else {
							int resourceId = sharedPreferences.getBoolean(
									"pvoutput.inv_donation_mode", false) ? R.string.active
									: R.string.not_active;

							// The stored timestamp is formatted into the active or not-active
							// string, chosen by the stored mode flag.
							String statusSummary = String
									.format(getResources().getString(
											resourceId),
											sharedPreferences.getString(
													"pvoutput.inv_donation_mode_timestamp",
													""));

							this.findPreference(
									"pvoutput.inv_check_donation").setSummary(
									statusSummary);
						}
					}
				}
			} else {
				// Disable all of the upload preferences

				setPreferenceEnabled("pvoutput.use_master_key", false);

				setPreferenceEnabled("pvoutput.inv_system_key", false);
				setPreferenceSummary("pvoutput.inv_system_key", "");
				setPreferenceEnabled("pvoutput.inv_check_donation", false);
				setPreferenceSummary("pvoutput.inv_check_donation", "");
			}
		}

		/**
		 * Updates the automatic location preferences
		 *
		 * @param sharedPreferences the shared preferences
		 */
		protected void updateAutoLocation(SharedPreferences sharedPreferences) {

			// Without the location feature, the auto-location switch is removed and latitude and
			// longitude are always editable.
			boolean possibleLocation = this.getBaseApplication()
					.getPackageManager()
					.hasSystemFeature(PackageManager.FEATURE_LOCATION);

			// Remove the automatic location preference if the device has no
			// location support
			if (!possibleLocation) {
				if (this.findPreference("location") != null
						&& this.findPreference("auto_location") != null) {
					PreferenceCategory connection = (PreferenceCategory) this
							.findPreference("location");
					connection.removePreference(this
							.findPreference("auto_location"));
				}
			}

			// With location available and auto-location on (a missing key counts as on), the
			// manual latitude and longitude are disabled with blank summaries. Otherwise they are
			// enabled and show their stored text.
			if (possibleLocation
					&& sharedPreferences.getBoolean("auto_location", true)) {
				setPreferenceEnabled("latitude", false);
				setPreferenceEnabled("longitude", false);
				setPreferenceSummary("latitude", "");
				setPreferenceSummary("longitude", "");
			} else {
				setPreferenceEnabled("latitude", true);
				setPreferenceEnabled("longitude", true);
				setPreferenceSummary("latitude",
						sharedPreferences.getString("latitude", ""));
				setPreferenceSummary("longitude",
						sharedPreferences.getString("longitude", ""));
			}
		}

		/**
		 * Utility method to set the title of a preference.
		 *
		 * @param key the key
		 * @param res the res
		 */
		private void setPreferenceTitle(String key, int res) {
			// All three helpers do nothing for a key not on the screen. That lets the rest of the
			// fragment touch preferences removed earlier, such as the Bluetooth groups, without
			// checks of its own.
			if (this.findPreference(key) != null) {
				this.findPreference(key).setTitle(res);
			}
		}

		/**
		 * Utility method to set the summary of a preference.
		 *
		 * @param key   the key
		 * @param title the title
		 */
		private void setPreferenceSummary(String key, String title) {
			if (this.findPreference(key) != null) {
				this.findPreference(key).setSummary(title);
			}
		}

		/**
		 * Utility method to enable or disable a preference.
		 *
		 * @param key    the key
		 * @param action the action
		 */
		private void setPreferenceEnabled(String key, boolean action) {
			if (this.findPreference(key) != null) {
				this.findPreference(key).setEnabled(action);
			}
		}
	}

	/**
	 * Creates the bluetooth device picker intent.
	 *
	 * @return Intent the device picker intent
	 */
	private static Intent createDevicePickerIntent() {
		// Filter type 0 shows all devices
		return new Intent("android.bluetooth.devicepicker.action.LAUNCH")
				.putExtra("android.bluetooth.devicepicker.extra.FILTER_TYPE",
						0)
				.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	}
}
