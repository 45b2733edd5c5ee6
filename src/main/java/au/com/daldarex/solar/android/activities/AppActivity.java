/*
 * Main screen that lists the user's solar systems (inverter rows read through ORMLite) in an
 * account drawer and shows one graph or detail fragment at a time, chosen by drawer position in
 * createFragment. Each database read takes its own helper reference and releases it in a finally
 * block. The activity also holds one reference from onCreate until onDestroy. Fragments report
 * their visible range through onRangeSelected, which feeds buildShareIntent and the share menu
 * item. Drawer multi-select is a small state machine: mode, the optionsMenu captured in
 * onAccountListBound, and row checkboxes move together through toggleMultiSelect,
 * finishMultiSelect and onAccountSelected.
 */
package au.com.daldarex.solar.android.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import au.com.daldarex.android.AccountDrawerActivity;
import au.com.daldarex.android.ActivityHelper;
import au.com.daldarex.android.BaseFragment;
import au.com.daldarex.android.BasePreferencesActivity;
import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.PermissionUtils;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.GraphContentProvider;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.ProviderAuthority;
import au.com.daldarex.solar.android.entities.InverterEntity;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AppActivity extends AccountDrawerActivity<InverterEntity, Integer>
	implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * Hint that points at the add-system menu item. It is built at most once, in
	 * onCreateOptionsMenu and only while no inverters exist, and it is hidden again in onPause.
	 */
	private com.github.amlcurran.showcaseview.ShowcaseView showcase;
	/**
	 * Menu of the small toolbar inflated into the drawer's account list. It is assigned only in
	 * onAccountListBound when two or more accounts are selected, and the multi-select methods look
	 * their done and multi-select items up in it.
	 */
	private Menu optionsMenu;
	private boolean reordering;

	/**
	 * Drives whether account-row checkboxes are shown and whether tapping a row toggles its
	 * checkbox (Selecting) or changes the selection (Normal).
	 */
	private static enum Mode {
		Selecting,
		Reordering,
		Normal
	};

	private Mode mode = Mode.Normal;
	/**
	 * Reference held for the activity's lifetime: taken in onCreate and released in onDestroy,
	 * then nulled so the release happens only once.
	 */
	private DatabaseHelper databaseHelper = null;
	/**
	 * Set only by onRangeSelected: true when both a graph name and share text are present;
	 * onPrepareOptionsMenu reads it to show the share item.
	 */
	private boolean shareEnabled = false;
	/**
	 * Range and labels for the graph being shown. onRangeSelected replaces them together, and
	 * buildShareIntent reads them to build the share URI.
	 */
	private Date startDate = null;
	private Date endDate = null;
	private String titlePrefix = null;
	private String graphName = null;
	private String shareText = null;

	/**
	 * Flag read and written only through isLocationRationaleShown and setLocationRationaleShown.
	 */
	private boolean tabPending;

	/**
	 * The account-drawer hooks from here on delegate to the inverter-specific helpers further
	 * down; the base class works with InverterEntity accounts and Integer spinner items.
	 */
	@Override
	protected InverterEntity resolveAccount(InverterEntity account) {
		return resolveInverter(account);
	}

	@Override
	protected String getSpinnerItemTitle(Integer item, boolean expanded) {
		return roleLabel(item, expanded);
	}

	@Override
	protected void loadAccountImage(ImageView icon, InverterEntity account) {
		loadEntityImage(icon, account);
	}

	@Override
	protected InverterEntity getAccountById(int id) {
		return getInverterById(id);
	}

	@Override
	protected String getAccountLabel(InverterEntity account) {
		return getEntityLabel(account);
	}

	@Override
	protected int getAccountId(InverterEntity account) {
		return getEntityId(account);
	}

	@Override
	protected Integer getSpinnerItemById(int id) {
		return boxId(id);
	}

	/**
	 * Returns -1 unless the events fragment is current, because only that screen has spinner items
	 * (see getSpinnerItems).
	 */
	@Override
	protected int getSpinnerItemId(Integer item) {
		return roleIndex(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The helper is taken before super.onCreate, so one reference is already held during the
		// base class setup and stays held until onDestroy releases it.
		databaseHelper = OpenHelperManager.getHelper(getBaseContext(), DatabaseHelper.class);

		super.onCreate(savedInstanceState);

		// Listens for layout preference changes; onDestroy unregisters it before super.onDestroy.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public String getScreenName() {
		return "AppActivity";
	}

	@Override
	protected void onResumeFragments() {
		// Uploads are switched off while this screen is resumed and switched back on in onPause.
		super.onResumeFragments();

		((OSApplication)getBaseApplication()).setUploadEnabled(false);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// A showcase still on screen is hidden when the activity leaves the foreground.
		if (showcase != null && showcase.isShown()) {
			showcase.hide();
		}

		((OSApplication)getBaseApplication()).setUploadEnabled(true);
	}

	@Override
	protected void onDestroy() {
		// The application is captured before super.onDestroy so the application-level helper can
		// be released after the base teardown.
		OSApplication app = (OSApplication)getApplication();

		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();

		app.releaseDatabaseHelper();
		// The null check and the reset keep this helper reference from being released twice.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	@Override
	protected boolean openDrawerIfNeeded(boolean shouldOpenDrawer) {
		// Only asks the base class to open the drawer when there is something to list. Example:
		// true with zero inverters returns true without opening the drawer, and false always
		// returns false.
		return shouldOpenDrawer && !getAccounts().isEmpty() ? super.openDrawerIfNeeded(shouldOpenDrawer) : shouldOpenDrawer;
	}

	@Override
	protected int getNoAccountsTextResId() {
		return R.string.no_systems;
	}

	@Override
	protected int getMultipleAccountsTextResId() {
		return R.string.multiple_systems;
	}

	/**
	 * Counts inverter rows with a short-lived helper. Any failure is rethrown unchecked, and the
	 * finally block releases only a helper that was actually obtained. It runs a count query on
	 * every menu creation and preparation.
	 */
	private boolean hasInverters() {
		DatabaseHelper databaseHelper = null;
		boolean hasInverters = false;

		try {
			databaseHelper = OpenHelperManager.getHelper(getBaseContext(), DatabaseHelper.class);
			Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();
			hasInverters = inverterEntityDao.countOf() > 0;
		} catch (Exception ex) {
			throw new com.workplacesystems.utilsj.UtilsjException(ex);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return hasInverters;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A change to the dual-column setting rebuilds the activity, but only when the live or
		// details screen is current, since those are the screens the comment below refers to.
		if (key.equals("os.live_dual_column") && (getCurrentFragment() instanceof LiveFragment || getCurrentFragment() instanceof DetailsFragment)) {
			// switch between single and dual column layout
			recreate();
		}
	}

	@Override
	public void recreate() {
		// The current fragment is flagged to reload before the activity is rebuilt.
		if (getCurrentFragment() instanceof AbstractFragment) {
			((AbstractFragment)getCurrentFragment()).markForRefresh();
		}

		super.recreate();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu visibility follows both the database and the drawer. With inverters: share needs
		// shareEnabled and a closed drawer, and edit needs exactly one selected system (two
		// selected hides it). With no inverters, all three items are hidden.
		boolean hasSystems = hasInverters();
		boolean drawerOpen = isDrawerOpen();

		if (hasSystems) {
			menu.findItem(R.id.menu_share).setVisible(shareEnabled && !drawerOpen);
			menu.findItem(R.id.menu_edit_system).setVisible(!drawerOpen && getSelectedAccounts().size() == 1);
			menu.findItem(R.id.menu_refresh).setVisible(!drawerOpen);

		} else {
			menu.findItem(R.id.menu_edit_system).setVisible(false);
			menu.findItem(R.id.menu_refresh).setVisible(false);
			menu.findItem(R.id.menu_share).setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.main_menu, menu);

		// Once systems exist, add-system moves to the overflow; with none, it stays where it is
		// and the showcase is aimed at it.
		if (hasInverters()) {
			MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_add_system), MenuItemCompat.SHOW_AS_ACTION_NEVER);

		} else {
			// Built only the first time the menu is created with no inverters. The target point is
			// computed in getPoint, so the toolbar view is looked up when the showcase draws, not
			// when it is built.
			if (showcase == null) {
				// point the showcase at the "add system" menu item
				showcase = new com.github.amlcurran.showcaseview.ShowcaseView.Builder(this)
						.setTarget(new com.github.amlcurran.showcaseview.targets.Target() {
							@Override
							public Point getPoint() {
								com.github.amlcurran.showcaseview.targets.ViewTarget v = new com.github.amlcurran.showcaseview.targets.ViewTarget(getActivityHelper().getToolbar().findViewById(R.id.menu_add_system));
								return v.getPoint();
							}
						})
					.setContentTitle(R.string.menu_add_system)
					.setContentText(R.string.add_system_sc_detail)
					.singleShot(10000L)
					.hideOnTouchOutside()
					.withMaterialShowcase()
					.setShowcaseEventListener(new com.github.amlcurran.showcaseview.OnShowcaseEventListener() {
						@Override public void onShowcaseViewTouchBlocked(MotionEvent event) { }
						@Override public void onShowcaseViewHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) { }
						@Override public void onShowcaseViewDidHide(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) { }
						@Override public void onShowcaseViewShow(com.github.amlcurran.showcaseview.ShowcaseView showcaseView) { }
					})
					.build();

				// Applies window insets to the new showcase (see applyShowcaseInsets).
				applyShowcaseInsets(showcase);
			}
		}

		// Returning true keeps the inflated menu displayed.
		return true;
	}

	@Override
	protected void initLayout() {
		// Layout initialisation here consists only of offering the unlock dialog.
		UnlockFeatures.showUnlockDialog(this);
	}

	@Override
	protected void onAccountListBound(LinearLayout accountList, List<InverterEntity> selAccounts) {
		// The drawer toolbar exists only when two or more systems are selected. Top and bottom
		// margins are zeroed so the toolbar sits flush, and its item clicks go through
		// onOptionsItemSelected like toolbar items. optionsMenu is replaced on each rebind.
		if (selAccounts.size() >= 2) {
			FrameLayout.LayoutParams fps = ((FrameLayout.LayoutParams) accountList.getLayoutParams());
			fps.setMargins(fps.leftMargin, 0, fps.rightMargin, 0);
			accountList.setLayoutParams(fps);

			Toolbar toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.nav_systems_toolbar, accountList, false);
			accountList.addView(toolbar);

			ActionMenuView menuView = ((ActionMenuView) toolbar.findViewById(R.id.nav_systems_menu));
			menuView.setOnMenuItemClickListener(new ActionMenuView.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					return onOptionsItemSelected(item);
				}
			});
			optionsMenu = menuView.getMenu();
			getMenuInflater().inflate(R.menu.nav_systems_menu, optionsMenu);
			// Keeps the done item visible when the list is rebound while a multi-select is in
			// progress.
			if (mode == Mode.Selecting) {
				optionsMenu.findItem(R.id.menu_done).setVisible(true);
			}

			// The theme attribute is resolved to a resource id and then to a colour, so the
			// attribute must reference a colour resource.
			TypedValue val = new TypedValue();
			UiUtils.createTheme(this).resolveAttribute(R.attr.colour_inv_ic_tint, val, true);
			int tintColor = ContextCompat.getColor(this, val.resourceId);

			UiUtils.tintMenuIcons(optionsMenu, tintColor);
		}
	}

	@Override
	protected void onAccountViewBound(View selectorView) {
		// Each bound row's checkbox is synced with the current selection, but only in Selecting
		// mode; in other modes the checkbox is hidden.
		List<InverterEntity> selAccounts = getSelectedAccounts();
		CheckBox cb = (CheckBox)selectorView.findViewById(R.id.select);

		if (cb != null) {
			if (selectorView.getTag() != null && mode == Mode.Selecting) {
				cb.setChecked(selAccounts.contains((InverterEntity) selectorView.getTag()));
			}
			cb.setVisibility(mode == Mode.Selecting ? View.VISIBLE : View.GONE);
			// The listener rescans all tagged rows on every check change and shows done only while
			// at least one box is checked.
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton checkBox, boolean checked) {
					LinearLayout accountList = getAccountList();
					MenuItem doneItem = optionsMenu.findItem(R.id.menu_done);
					boolean hasChecks = false;

					// Nothing to update if the list or done item is not there.
					if (doneItem == null || accountList == null) {
						return;
					}

					// The scan stops at the first checked row. Example: rows A unchecked and B
					// checked stop at B, and done is shown; with no boxes checked, done is hidden.
					for (int i = 0; i < accountList.getChildCount(); i++) {
						View childView = accountList.getChildAt(i);
						if (childView.getTag() != null) {
							CheckBox childCb = (CheckBox)childView.findViewById(R.id.select);
							if (childCb != null) {
								hasChecks |= childCb.isChecked();
							}
							if (hasChecks) {
								break;
							}
						}
					}

					doneItem.setVisible(hasChecks);
				}
			});
		}
	}

	@Override
	protected void onAccountListToggled(boolean shown) {
		// Opening the drawer resets the selection mode. With one or zero systems selected,
		// multi-select is ended without applying the checkboxes; with several selected, the drawer
		// opens straight into Selecting so the current set shows checked. Example: three selected
		// while in Normal switches to Selecting.
		if (optionsMenu != null && shown) {
			if (getSelectedAccounts().size() <= 1) {
				finishMultiSelect(optionsMenu.findItem(R.id.menu_done), false);
			} else if (mode != Mode.Selecting) {
				toggleMultiSelect(optionsMenu.findItem(R.id.menu_multi_select));
			}
		}
	}

	/**
	 * Inset handling runs only when ads are not shown. Window inset padding is applied with an
	 * empty view list, and the showcase re-requests its insets on API 21 and up.
	 */
	void applyShowcaseInsets(com.github.amlcurran.showcaseview.ShowcaseView showcase) {
		if (!getBaseApplication().shouldShowAds()) {
			UiUtils.applyWindowInsetPadding(this, new View[]{});
			if (android.os.Build.VERSION.SDK_INT >= 21) {
				showcase.requestApplyInsets();
			}
		}
	}

	/**
	 * Builds an image share. When a graph is set, the stream is a content URI on this app's
	 * authority: graph/<graphName> with startDate and endDate formatted to the millisecond, a
	 * request id, an optional titlePrefix, and the selected inverters. Example: selected ids 5 and
	 * 9 add inverterCount=2, inverterId_0=5 and inverterId_1=9. Share text goes in EXTRA_TEXT when
	 * present.
	 */
	private Intent buildShareIntent() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/*");

		if (graphName != null) {
			String format = "yyyyMMddHHmmssSSS";
			DateFormat df = new SimpleDateFormat(format);

			Uri.Builder uriBuilder = new Uri.Builder();
			uriBuilder.scheme("content")
					.authority(ProviderAuthority.getAuthority(this))
					.appendPath("graph")
					.appendPath(graphName)
					.appendQueryParameter("startDate", df.format(startDate))
					.appendQueryParameter("endDate", df.format(endDate))
					.appendQueryParameter("id", String.valueOf(GraphContentProvider.nextRequestId()));

			if (titlePrefix != null) {
				uriBuilder.appendQueryParameter("titlePrefix", titlePrefix);
			}

			List<InverterEntity> inverters = getSelectedAccounts();
			int invCount = inverters.size();
			uriBuilder.appendQueryParameter("inverterCount", String.valueOf(invCount));
			for (int i = 0; i < invCount; i++) {
				InverterEntity inverter = inverters.get(i);
				uriBuilder.appendQueryParameter("inverterId_"+i, String.valueOf(inverter.getId()));
			}

			Uri graphUri = uriBuilder.build();

			shareIntent.putExtra(Intent.EXTRA_STREAM, graphUri);
		}

		if (shareText != null) {
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		}

		return shareIntent;
	}

	/**
	 * Called by fragments when their range or graph changes. Sharing is enabled only when both
	 * graphName and shareText are non-null; a graph name with null text leaves the share item
	 * hidden. Invalidating the menu makes onPrepareOptionsMenu re-evaluate the item.
	 */
	void onRangeSelected(Date startDate, Date endDate, String graphName, String titlePrefix, String shareText) {
		shareEnabled = ((graphName != null) && (shareText != null));
		this.startDate = startDate;
		this.endDate = endDate;
		this.graphName = graphName;
		this.titlePrefix = titlePrefix;
		this.shareText = shareText;

		invalidateOptionsMenu();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items the base class handles are not processed again here.
		if (super.onOptionsItemSelected(item)) {
			return true;
		}

		try {
			// The refresh item requires the current fragment to implement
			// SwipeRefreshLayout.OnRefreshListener.
			if (item.getItemId() == R.id.menu_refresh) {
				((SwipeRefreshLayout.OnRefreshListener)getCurrentFragment()).onRefresh();

			} else if (item.getItemId() == R.id.menu_share) {
				// On API 21 and up the share icon is expected to be an Animatable drawable.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					((Animatable) item.getIcon()).start();
				}
				getActivityHelper().logEvent("share");
				startActivity(Intent.createChooser(buildShareIntent(), getString(R.string.title_share)));
				return true;

			} else if (item.getItemId() == R.id.menu_add_system) {

				// Devices with Bluetooth get a choice from quick_add_array: index 0 opens
				// AddSMASystemActivity and index 1 opens AddPVOSystemActivity, while any other
				// index only closes the dialog. Devices without Bluetooth go straight to
				// AddPVOSystemActivity.
				if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.menu_add_system)
							.setItems(R.array.quick_add_array, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = null;
									switch (which) {
										case 0:
											intent = new Intent(AppActivity.this, AddSMASystemActivity.class);
											break;
										case 1:
											intent = new Intent(AppActivity.this, AddPVOSystemActivity.class);
											break;
									}

									if (intent != null) {
										startActivity(intent);
									}

									dialog.dismiss();
								}
							});

					builder.create().show();

				} else {
					Intent intent = new Intent(this, AddPVOSystemActivity.class);
					startActivity(intent);
				}

			} else if (item.getItemId() == R.id.menu_edit_system) {
				// The single selected system (the item is only visible with exactly one) is
				// re-read from the database by id, so SystemActivity gets the stored copy under
				// the "inverter_entity" extra. No row means nothing is started.
				InverterEntity inverter = null;
				DatabaseHelper databaseHelper = null;

				try {
					databaseHelper = OpenHelperManager.getHelper(getBaseContext(), DatabaseHelper.class);
					Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();
					inverter = inverterEntityDao.queryForSameId(getSelectedAccounts().get(0));
				} catch (Exception ex) {
					throw new com.workplacesystems.utilsj.UtilsjException(ex);
				} finally {
					if (databaseHelper != null) {
						OpenHelperManager.releaseHelper();
					}
				}

				if (inverter != null) {
					Intent intent = new Intent(this, SystemActivity.class);
					intent.putExtra("inverter_entity", inverter);
					startActivity(intent);
				}

			} else if (item.getItemId() == R.id.menu_multi_select) {
				toggleMultiSelect(item);

			} else if (item.getItemId() == R.id.menu_done) {
				finishMultiSelect(item, true);
			}

		} catch (ActivityNotFoundException atx) {
			// A missing target activity is logged and shown as a long toast with the exception
			// class and message instead of crashing.
			Log.e("AppActivity", "onOptionsItemSelected", atx);
			Toast.makeText(this, atx.getClass().getName() + " " + atx.getMessage(), Toast.LENGTH_LONG).show();
		}

		// Only the share branch reports the item as consumed; every other branch falls through to
		// false.
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A successful result for request 1 makes the current fragment reload with false.
		if (requestCode == 1) {
			if (resultCode == RESULT_OK) {
				((AbstractFragment)getCurrentFragment()).loadData(false);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Both request codes are location permission requests and differ only in the argument
		// passed to loadData: 0 reloads with true and 1 with false. A denial is only recorded in
		// analytics.
		if (requestCode == 0) {
			if (PermissionUtils.allGranted(grantResults)) {
				Analytics.trackEvent(getScreenName(), "permission_granted", "location");
				((AbstractFragment) getCurrentFragment()).loadData(true);
			} else {
				Analytics.trackEvent(getScreenName(), "permission_denied", "location");
			}
		}

		if (requestCode == 1) {
			if (PermissionUtils.allGranted(grantResults)) {
				Analytics.trackEvent(getScreenName(), "permission_granted", "location");
				((AbstractFragment) getCurrentFragment()).loadData(false);
			} else {
				Analytics.trackEvent(getScreenName(), "permission_denied", "location");
			}
		}
	}

	/**
	 * Looks the inverter up by primary key with a short-lived helper. ORMLite returns null when no
	 * row matches, and database errors are rethrown unchecked.
	 */
	protected InverterEntity getInverterById(int id) {
		DatabaseHelper databaseHelper = null;
		InverterEntity result;

		try {
			databaseHelper = OpenHelperManager.getHelper(getBaseContext(), DatabaseHelper.class);
			Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();
			result = inverterEntityDao.queryForId(id);
		} catch (Exception ex) {
			throw new com.workplacesystems.utilsj.UtilsjException(ex);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return result;
	}

	/**
	 * Re-reads the row with the same id as the given entity, so the drawer works with the stored
	 * state rather than a possibly stale object.
	 */
	protected InverterEntity resolveInverter(InverterEntity inverter) {
		DatabaseHelper databaseHelper = null;
		InverterEntity dbInverter;

		try {
			databaseHelper = OpenHelperManager.getHelper(getBaseContext(), DatabaseHelper.class);
			Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();
			dbInverter = inverterEntityDao.queryForSameId(inverter);
		} catch (Exception ex) {
			throw new com.workplacesystems.utilsj.UtilsjException(ex);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return dbInverter;
	}

	@Override
	protected BaseFragment createFragment(int position) {
		AbstractFragment newFragment;

		// Drawer position maps to a screen: 0 and any unknown position give live, then 1 details,
		// 2 hourly, 3 daily, 4 weekly, 5 monthly, 6 yearly and 7 events. This order matches the
		// icon arrays in getNavItemIcons.
		switch (position) {
			case 0:
			default:
				newFragment = new LiveFragment();
				break;
			case 1:
				newFragment = new DetailsFragment();
				break;
			case 2:
				newFragment = new HourlyFragment();
				break;
			case 3:
				newFragment = new DailyFragment();
				break;
			case 4:
				newFragment = new WeeklyFragment();
				break;
			case 5:
				newFragment = new MonthlyFragment();
				break;
			case 6:
				newFragment = new YearlyFragment();
				break;
			case 7:
				newFragment = new EventsFragment();
				break;
		}

		return newFragment;
	}

	/**
	 * False whenever the device lacks Bluetooth. Otherwise true with no selected systems, or when
	 * every selected system has a non-blank address. Example: one system whose address is "  "
	 * trims to empty and makes the result false.
	 */
	private boolean allInvertersHaveAddress() {
		boolean allHaveBTAddress = false;

		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			if (getSelectedAccounts().isEmpty()) {
				allHaveBTAddress = true;
			} else {
				allHaveBTAddress = true;
				for (InverterEntity inverter : getSelectedAccounts()) {
					allHaveBTAddress &= inverter.getAddress() != null && !inverter.getAddress().trim().equals("");
				}
			}
		}

		return allHaveBTAddress;
	}

	@Override
	protected int getNavItemTitlesResId() {
		// Title array choice uses the same test as getNavItemIcons, so titles and icons switch
		// together.
		return allInvertersHaveAddress() ? R.array.drawer_array : R.array.drawer_array_no_bt;
	}

	@Override
	protected int[] getNavItemIcons() {
		// The two icon arrays differ only in the final history icon: eight entries with Bluetooth
		// addresses and seven without, so position 7 (events) is offered only in the first case.
		return allInvertersHaveAddress()
				? new int[] { R.drawable.ic_today_black_24dp, R.drawable.ic_details_black_24dp,
				R.drawable.ic_schedule_black_24dp, R.drawable.ic_view_day_black_24dp, R.drawable.ic_view_week_black_24dp,
				R.drawable.ic_view_module_black_24dp, R.drawable.ic_insert_chart_black_24dp, R.drawable.ic_history_black_24dp }
				: new int[] { R.drawable.ic_today_black_24dp, R.drawable.ic_details_black_24dp,
				R.drawable.ic_schedule_black_24dp, R.drawable.ic_view_day_black_24dp, R.drawable.ic_view_week_black_24dp,
				R.drawable.ic_view_module_black_24dp, R.drawable.ic_insert_chart_black_24dp};
	}

	protected String getEntityLabel(InverterEntity e) {
		return e.getSystemName();
	}

	/**
	 * With one account, the result is its address ("" when null), followed by the PVOutput system
	 * id when PVOutput is configured. The ", " separator is added only when the address is
	 * non-null. Examples: address "A1" with id 42 gives "A1, 42"; null address gives "42"; an
	 * empty address gives ", 42". Zero or several accounts take the else branch: system names
	 * joined by ", ", or "" for an empty list.
	 */
	@Override
	protected String formatAccountNames(List<InverterEntity> accounts) {
		if (accounts.size() == 1) {
			InverterEntity inv = accounts.get(0);
			return (inv.getAddress() == null ? "" : inv.getAddress()) + (!inv.isPVOutputConfigured() ? ""
					: (inv.getAddress() == null ? inv.getPvoSysId() : (", " + inv.getPvoSysId())));
		} else {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			for (InverterEntity inv : accounts) {
				if (!first) {
					sb.append(", ");
				}
				sb.append(inv.getSystemName());
				first = false;
			}
			return sb.toString();
		}
	}

	@Override
	protected void loadAccountsImage(ImageView imageView, List<InverterEntity> accounts) {
		// Three flags over all accounts. multiBT is set when some account has a non-blank address
		// and PVOutput configured, hasPVO when any is configured, and multiPVO when any is not.
		// Example: one configured account without an address plus one unconfigured account gives
		// the combined image. All configured with no address gives the PVOutput image, and an
		// empty list gives the launcher icon.
		boolean hasPVO = false;
		boolean multiBT = false;
		boolean multiPVO = false;
		for (InverterEntity e : accounts) {
			multiBT = multiBT || !(e.getAddress() == null || e.getAddress().trim().equals("") || !e.isPVOutputConfigured());

			hasPVO = hasPVO || e.isPVOutputConfigured();
			// set when any system lacks PVOutput, so a mix of systems gets the combined image
			multiPVO = multiPVO || !e.isPVOutputConfigured();
		}

		setSystemImage(imageView, hasPVO, multiBT || (multiPVO && hasPVO));
	}

	protected void loadEntityImage(ImageView imageView, InverterEntity e) {
		// The combined image needs both a non-blank address and PVOutput; PVOutput alone shows its
		// own icon, and anything else shows the launcher icon.
		setSystemImage(imageView, e.isPVOutputConfigured(), e.getAddress() != null && !e.getAddress().trim().equals("") && e.isPVOutputConfigured());
	}

	/**
	 * bt takes priority over pv. The combined image is sized from the launcher icon: the
	 * launcher's left part fills the left of the canvas and the PVOutput icon's right part is
	 * scaled into the right, with a 4-pixel transparent gap. Example: for a 96-pixel width the
	 * left covers 0 to 46 and the right covers 50 to 96. Both resources are decoded on every call,
	 * and failures are rethrown unchecked.
	 */
	protected void setSystemImage(ImageView imageView, boolean pv, boolean bt) {
		if (bt) {
			Bitmap btmLauncher;
			Bitmap btmPvo;
			Bitmap combinedBitmap;

			try {
				Resources res = getResources();

				btmLauncher = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
				btmPvo = BitmapFactory.decodeResource(res, R.drawable.pvoutput);

				combinedBitmap = Bitmap.createBitmap(btmLauncher.getWidth(), btmLauncher.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(combinedBitmap);

				// left half from the launcher icon, right half from the PVOutput icon
				canvas.drawBitmap(btmLauncher, new Rect(0, 0, btmLauncher.getWidth() / 2 - 2, btmLauncher.getHeight()),
						new Rect(0, 0, combinedBitmap.getWidth() / 2 - 2, combinedBitmap.getHeight()), null);
				canvas.drawBitmap(btmPvo, new Rect(btmPvo.getWidth() / 2 + 2, 0, btmPvo.getWidth(), btmPvo.getHeight()),
						new Rect(combinedBitmap.getWidth() / 2 + 2, 0, combinedBitmap.getWidth(), combinedBitmap.getHeight()), null);

			} catch (Exception ex) {
				throw new com.workplacesystems.utilsj.UtilsjException(ex);
			}

			imageView.setImageBitmap(combinedBitmap);

		} else if (pv) {
			imageView.setImageResource(R.drawable.pvoutput);

		} else {
			imageView.setImageResource(R.mipmap.ic_launcher);
		}
	}

	protected int getEntityId(InverterEntity e) {
		return e.getId();
	}

	@Override
	protected List<InverterEntity> getAccounts() {
		DatabaseHelper databaseHelper = null;
		List<InverterEntity> result;

		try {
			databaseHelper = OpenHelperManager.getHelper(getBaseContext(), DatabaseHelper.class);
			Dao<InverterEntity, Integer> inverterEntityDao = databaseHelper.getInverterEntityDao();

			// Systems are returned ascending by the "order" column, read fresh from the database
			// on every call.
			result = inverterEntityDao.queryBuilder().orderBy("order", true).query();
		} catch (Exception ex) {
			throw new com.workplacesystems.utilsj.UtilsjException(ex);
		} finally {
			if (databaseHelper != null) {
				OpenHelperManager.releaseHelper();
			}
		}

		return result;
	}

	@Override
	protected Class<? extends BasePreferencesActivity> getSettingsActivityClass() {
		return OSPreferencesActivity.class;
	}

	protected Integer boxId(int id) {
		return Integer.valueOf(id);
	}

	/**
	 * Labels exist only on the events screen: 0 is user and 1 is installer, and any other id gives
	 * "". They are upper-cased when the spinner is collapsed. Other screens always get "".
	 */
	protected String roleLabel(Integer id, boolean expanded) {
		String ret = "";

		if (getCurrentFragment() instanceof EventsFragment) {
			ret = "";
			if (id == 0) {
				ret = getString(R.string.user);
			}
			if (id == 1) {
				ret = getString(R.string.installer);
			}
			if (!expanded) {
				ret = ret.toUpperCase();
			}
		}

		return ret;
	}

	protected int roleIndex(Integer id) {
		int result = -1;

		if (getCurrentFragment() instanceof EventsFragment) {
			result = id;
		}

		return result;
	}

	/**
	 * Only the events screen offers the two role filters; elsewhere the empty list leaves no
	 * spinner items.
	 */
	@Override
	protected List<Integer> getSpinnerItems() {
		if (getCurrentFragment() instanceof EventsFragment) {
			return Arrays.asList(Integer.valueOf(0), Integer.valueOf(1));
		} else {
			return new ArrayList<Integer>();
		}
	}

	/**
	 * Flips between Selecting and Normal. Entering tints the multi-select icon with colorAccent
	 * and shows done; leaving clears the tint and hides done.
	 */
	private void toggleMultiSelect(MenuItem multiSelect) {
		MenuItem done = optionsMenu.findItem(R.id.menu_done);
		if (mode == Mode.Selecting) {
			multiSelect.setChecked(false);
			multiSelect.getIcon().clearColorFilter();
			done.setVisible(false);
			mode = Mode.Normal;
		} else {
			multiSelect.setChecked(true);
			TypedValue val = new TypedValue();
			getTheme().resolveAttribute(R.attr.colorAccent, val, true);
			int tintColor = ContextCompat.getColor(AppActivity.this, val.resourceId);
			multiSelect.getIcon().setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
			done.setVisible(true);
			mode = Mode.Selecting;
		}

		// In Selecting, every tagged row is shown, including the currently selected row, which is
		// otherwise hidden from the list, and its checkbox reflects the selection. When leaving
		// with one or zero systems selected, the selected row is hidden again.
		ArrayList<InverterEntity> selAccounts = getSelectedAccounts();
		LinearLayout accountList = getAccountList();
		for (int i = 0; i < accountList.getChildCount(); i++) {
			View childView = accountList.getChildAt(i);
			if (childView.getTag() != null) {
				if (mode == Mode.Selecting) {
					childView.setVisibility(View.VISIBLE);
				} else if (selAccounts.size() <= 1 && selAccounts.contains((InverterEntity) childView.getTag())) {
					childView.setVisibility(View.GONE);
				}
				CheckBox cb = (CheckBox) childView.findViewById(R.id.select);
				if (cb != null) {
					if (childView.getTag() != null && mode == Mode.Selecting) {
						cb.setChecked(selAccounts.contains((InverterEntity) childView.getTag()));
					}
					cb.setVisibility(mode == Mode.Selecting ? View.VISIBLE : View.GONE);
				}
			}
		}
	}

	/**
	 * Ends multi-select without waiting for a tap: menu state and mode are reset first, then the
	 * checked rows are collected in list order.
	 */
	private void finishMultiSelect(MenuItem done, boolean setSelected) {
		MenuItem multiSelect = optionsMenu.findItem(R.id.menu_multi_select);
		multiSelect.setChecked(false);

		multiSelect.getIcon().clearColorFilter();
		done.setVisible(false);
		mode = Mode.Normal;

		List<InverterEntity> selAccounts = new ArrayList<>();

		LinearLayout accountList = getAccountList();
		for (int i = 0; i < accountList.getChildCount(); i++) {
			View childView = accountList.getChildAt(i);
			if (childView.getTag() != null) {
				CheckBox childCb = (CheckBox) childView.findViewById(R.id.select);
				// A row without a checkbox counts as unchecked.
				if (childCb != null ? childCb.isChecked() : false) {
					selAccounts.add((InverterEntity) childView.getTag());
				}
			}
		}

		// Only the done action applies the checked rows, labelled with their count. Example: three
		// checked rows give "3 inverters", and none give an empty list with "0 inverters".
		if (setSelected) {
			super.onAccountSelected(selAccounts.size() + " inverters", selAccounts);
		}

		ArrayList<InverterEntity> selected = getSelectedAccounts();
		// With one or zero systems now selected, the list returns to its single-selection look:
		// checkboxes are hidden and the selected row is removed from view.
		if (selected.size() <= 1) {
			for (int i = 0; i < accountList.getChildCount(); i++) {
				View childView = accountList.getChildAt(i);
				if (childView.getTag() != null) {
					CheckBox cb = (CheckBox) childView.findViewById(R.id.select);
					if (cb != null) {
						cb.setVisibility(View.GONE);
					}
					if (selected.contains(childView.getTag())) {
						childView.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	@Override
	protected void onAccountSelected(String selName, List<InverterEntity> selAccounts) {
		// In Selecting mode a row tap toggles that row's checkbox instead of changing the
		// selection; the checkbox listener from onAccountViewBound then updates the done item.
		if (mode != Mode.Selecting) {
			super.onAccountSelected(selName, selAccounts);
		} else {
			LinearLayout accountList = getAccountList();
			for (int i = 0; i < accountList.getChildCount(); i++) {
				View childView = accountList.getChildAt(i);
				CheckBox cb = (CheckBox)childView.findViewById(R.id.select);
				if (childView.getTag() != null && selAccounts.contains((InverterEntity) childView.getTag())) {
					if (cb != null) {
						cb.toggle();
					}
				}
			}
		}
	}

	/**
	 * Package-level accessors used by fragments; this pair stores its flag in tabPending.
	 */
	boolean isLocationRationaleShown() {
		return tabPending;
	}

	void setLocationRationaleShown(boolean tabPending) {
		this.tabPending = tabPending;
	}

	/**
	 * This pair stores its flag in the reordering field.
	 */
	boolean isLocationPermissionRequested() {
		return reordering;
	}

	void setLocationPermissionRequested(boolean reordering) {
		this.reordering = reordering;
	}

	/**
	 * Same as onRangeSelected: screens without a graph pass nulls, which turns sharing off.
	 */
	void setupToolbar(Date startDate, Date endDate, String graphName, String titlePrefix, String shareText) {
		onRangeSelected(startDate, endDate, graphName, titlePrefix, shareText);
	}

	/**
	 * The fragments hide their toolbar items while the drawer shows, as onPrepareOptionsMenu does.
	 */
	boolean isIapInProgress() {
		return isDrawerOpen();
	}

	/**
	 * Same as applyShowcaseInsets, for a showcase a fragment built.
	 */
	void showShowcase(com.github.amlcurran.showcaseview.ShowcaseView showcase) {
		applyShowcaseInsets(showcase);
	}

	/**
	 * Both controllers returned here and in getAppBarController are the same getActivityHelper()
	 * object.
	 */
	ActivityHelper getToolbarController() {
		return getActivityHelper();
	}

	ActivityHelper getAppBarController() {
		return getActivityHelper();
	}
}
