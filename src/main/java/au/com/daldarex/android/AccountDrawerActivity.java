/*
 * Runs a screen with a side navigation drawer, a toolbar spinner and a selectable set of accounts.
 * Subclasses supply the accounts, spinner items, nav titles and the fragment for each nav
 * position. onCreate sizes the drawer, fills the spinner and restores the account selection from
 * saved state or shared preferences. selectNavItem then puts the fragment tagged "MainFragment"
 * into the content frame, passing the selected accounts and spinner item as arguments. Selection
 * changes go through the shared synchronized list and set selectionChanged, which makes the next
 * selectNavItem build a new fragment instead of reusing the old one. onResume and
 * onResumeFragments refresh the fragment after an "accounts_added" local broadcast or when the
 * selection has to be rebuilt.
 */
package au.com.daldarex.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.CircleSwipeRefreshLayout;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;

import butterknife.ButterKnife;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class AccountDrawerActivity<T extends Serializable, S extends Serializable> extends CoreActivity {

    /**
     * Posts the delayed nav and account reselections, which run 250 ms after the drawer starts to
     * close.
     */
    private Handler handler;

    /**
     * Mirrors the "navigation_drawer_learned" preference. While it is false, a fresh start opens
     * the drawer on the first resume.
     */
    private boolean drawerLearned;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private View drawerContainer;
    /**
     * Holds the rows built by rebuildNavItems. That method declares a local list with the same
     * name, so it reaches this field through this.navItemsList.
     */
    private ViewGroup navItemsList;
    private CircleSwipeRefreshLayout swipeContainer;
    private LinearLayout accountList;
    private ImageView expandAccountIndicator;
    private String currentTitle;
    /**
     * Index into navItemTitles. Positions past the subclass titles belong to the separator,
     * settings and feedback entries.
     */
    private int selectedNavPosition = 0;
    private BaseFragment currentFragment;
    private AccountSpinnerAdapter spinnerAdapter;

    /**
     * Volatile. It is set when openDrawer is requested and cleared by either toggle callback, so
     * isDrawerOpen already returns true during the opening animation.
     */
    private volatile boolean drawerOpening = false;
    private boolean openDrawerOnResume = false;
    private boolean accountListExpanded = false;
    private Spinner toolbarSpinner = null;
    /**
     * Edits that clear and refill the list hold its monitor, so a copy taken by
     * getSelectedAccounts never sees a half-rebuilt selection.
     */
    private final List<T> selectedAccounts = Collections.synchronizedList(new ArrayList<T>());
    /**
     * Set whenever the account selection or the spinner item changes. selectNavItem reads it to
     * decide whether the existing fragment can be kept, then clears it.
     */
    private boolean selectionChanged = false;
    /**
     * Holds the spinner item's id from getSpinnerItemId, not an adapter index. It is -1 until an
     * item is chosen.
     */
    private int selectedSpinnerPosition = -1;
    private S selectedSpinnerItem = null;
    /**
     * The subclass titles followed by a separator, settings and feedback entry. selectNavItem
     * relies on settings and feedback being the last two.
     */
    private String[] navItemTitles;
    private int[] navItemIcons;
    /**
     * Set by the broadcast receiver and consumed by onResume, so one added account triggers one
     * fragment refresh.
     */
    private boolean accountAdded = false;
    private Menu optionsMenu;
    /**
     * Computed in onResume and read in onResumeFragments, which runs after it.
     */
    private boolean fragmentNeedsRefresh = false;
    /**
     * One view per navItemTitles entry, at the same index.
     */
    private View[] navItemViews = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The spinner lives inside the toolbar. It has to be found before
        // updateAccountSpinner(true) binds its adapter.
        toolbarSpinner = (Spinner)getActivityHelper().getToolbar().findViewById(R.id.spinner_toolbar);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        drawerLearned = sharedPrefs.getBoolean("navigation_drawer_learned", false);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerContainer = (View) findViewById(R.id.drawer_container);
        navItemsList = (ViewGroup) findViewById(R.id.navdrawer_items_list);
        swipeContainer = (CircleSwipeRefreshLayout)findViewById(R.id.swipe_container);
        swipeContainer.setColorSchemeResources(android.R.color.holo_green_dark,
                android.R.color.holo_red_dark,
                android.R.color.holo_blue_dark,
                android.R.color.holo_orange_light);

        // The drawer is as wide as the screen minus the action bar height, capped at
        // side_drawer_max_width. For example, 1080 px minus a 168 px bar gives 912, which a 840 px
        // cap reduces to 840.
        final TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(R.attr.actionBarSize, tv, true);
        float screenWidthPixels = getResources().getDisplayMetrics().widthPixels;
        float toolbarSize = getResources().getDimension(tv.resourceId);
        float screenWidth = (screenWidthPixels - toolbarSize);
        float maxScreenWidth = getResources().getDimension(R.dimen.side_drawer_max_width);
        if (screenWidth > maxScreenWidth) screenWidth = maxScreenWidth;
        ViewGroup.LayoutParams layoutParams = drawerContainer.getLayoutParams();
        ((DrawerLayout.LayoutParams)layoutParams).width = (int) screenWidth;
        drawerContainer.setLayoutParams(layoutParams);

        TypedValue t = new TypedValue();
        getTheme().resolveAttribute(R.attr.drawer_shadow, t, true);
        drawerLayout.setDrawerShadow(t.resourceId, GravityCompat.START);

        // With reestablish set, this creates spinnerAdapter and the nav rows. The toggle
        // callbacks, the restore code below and selectNavItem all use them, so this must run
        // first.
        updateAccountSpinner(true);

        setTitle("");

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,getActivityHelper().getToolbar() ,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            // When the drawer closes, the spinner replaces the plain title if there are spinner
            // items. Otherwise the current nav title stays.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

                drawerOpening = false;

                if (!spinnerAdapter.isEmpty()) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setTitle("");
                    toolbarSpinner.setVisibility(View.VISIBLE);
                } else {
                    getSupportActionBar().setTitle(currentTitle);
                }

                // The flag is cleared before toggleAccountList because that method animates toward
                // whatever accountListExpanded says. The call collapses an expanded account list.
                if (accountListExpanded) {
                    accountListExpanded = false;
                    toggleAccountList();
                }

                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                drawerOpening = false;

                // The first time the drawer opens, the learned flag is persisted so later fresh
                // starts don't open it automatically.
                if (!drawerLearned) {
                    drawerLearned = true;
                    PreferenceManager.getDefaultSharedPreferences(AccountDrawerActivity.this)
                            .edit()
                            .putBoolean("navigation_drawer_learned", true)
                            .apply();
                }

                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(currentTitle);
                toolbarSpinner.setVisibility(View.INVISIBLE);
                invalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // Fresh start: the spinner defaults to its first item and the account selection comes from
        // preferences.
        if (savedInstanceState == null) {
            if (!spinnerAdapter.isEmpty()) {
                selectedSpinnerItem = (S)spinnerAdapter.getItem(0);
                if (selectedSpinnerItem != null) {
                    selectedSpinnerPosition = getSpinnerItemId(selectedSpinnerItem);
                }
            }

            // Ids are stored as a string set. They are parsed back to ints and looked up by
            // restoreSelectedAccounts, which drops any id that no longer resolves.
            Set<String> savedAccountItems = sharedPrefs.getStringSet("oa.selectedAccountItems", new HashSet<String>());
            if (!savedAccountItems.isEmpty()) {
                try {
                    List<Integer> items = new ArrayList<Integer>();
                    for (String id : savedAccountItems) {
                        items.add(Integer.valueOf(id));
                    }

                    restoreSelectedAccounts(items);
                }
                catch (NumberFormatException ex) {
                    new com.workplacesystems.utilsj.UtilsjException(ex);
                }
            }

            // Falls back to the first known account. saveSelectedAccounts also writes this choice
            // back to preferences.
            if (getSelectedAccounts().isEmpty()) {
                List<T> accounts = getAccounts();
                if (!accounts.isEmpty()) {
                    saveSelectedAccounts(Arrays.asList(accounts.get(0)));
                }
            }

            // selectNavItem reads navItemTitles, which was built by the updateAccountSpinner(true)
            // call above.
            selectNavItem(0);

            if (!drawerLearned) {
                openDrawerOnResume = true;
            }
        } else {
            // Recreation: ids come from the bundle written by onSaveInstanceState, under the same
            // keys.
            restoreSelectedAccounts(savedInstanceState.getIntegerArrayList("selectedAccountItems"));

            if (getSelectedAccounts().isEmpty()) {
                List<T> accounts = getAccounts();
                if (!accounts.isEmpty()) {
                    saveSelectedAccounts(Arrays.asList(accounts.get(0)));
                }
            }

            // The bundle holds a spinner item id, which is mapped back to the item here.
            selectedSpinnerItem = getSpinnerItemById(savedInstanceState.getInt("selectedSpinnerItem"));
            if (selectedSpinnerItem != null) {
                selectedSpinnerPosition = getSpinnerItemId(selectedSpinnerItem);
            }

            // Positions at or past the subclass title count fall back to 0, so recreation never
            // reopens settings or feedback. With 3 titles, a saved position of 4 becomes 0.
            int selectedPosition = savedInstanceState.getInt("selectedItem");
            if (selectedPosition >= getNavItemTitles().length) {
                selectNavItem(0);
            } else {
                selectNavItem(selectedPosition);

                Fragment.SavedState fragmentState = savedInstanceState.getParcelable("currentFragmentState");
            }
        }

        if (spinnerAdapter.isEmpty()) {
            getSupportActionBar().setTitle(currentTitle);
        } else {
            getSupportActionBar().setTitle("");
        }

        // Posted so syncState runs after the drawer has been laid out and the toolbar indicator
        // matches the drawer's real state.
        drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
            }
        });

        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(accountsAddedReceiver, new IntentFilter("accounts_added"));
    }

    @Override
    public void onBackPressed() {
        // Back closes an open or opening drawer before it leaves the screen.
        if (isDrawerOpen()) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public int getLayoutResId() {
        return R.layout.main;
    }

    @Override
    public void setupStatusBar() {
        UiUtils.setStatusBarTint(this, true);
    }

    protected abstract int getNavItemTitlesResId();

    /**
     * Default with no icons. Any title beyond the end of this array is drawn without an icon.
     */
    protected int[] getNavItemIcons() {
        return new int[0];
    }

    protected BaseFragment getCurrentFragment() {
        return currentFragment;
    }

    protected abstract BaseFragment createFragment(int selectedPosition);

    /**
     * onResume calls this for each selected account. A null result drops that account and sets
     * selectionChanged.
     */
    protected abstract T resolveAccount(T selectedAccount);

    protected abstract List<T> getAccounts();

    protected abstract List<S> getSpinnerItems();

    protected abstract String getSpinnerItemTitle(S spinnerItem, boolean selected);

    protected abstract void loadAccountImage(ImageView target, T account);

    protected abstract void loadAccountsImage(ImageView target, List<T> accounts);

    /**
     * A null result makes restoreSelectedAccounts skip the id.
     */
    protected abstract T getAccountById(int accountId);

    protected abstract String getAccountLabel(T account);

    protected abstract String formatAccountNames(List<T> selectedAccounts);

    protected abstract void onAccountListToggled(boolean isExpanded);

    /**
     * The value returned here is stored in selectedSpinnerPosition and the saved state. It is also
     * returned by AccountSpinnerAdapter.getItemId, so spinner selections are matched by it.
     */
    protected abstract int getSpinnerItemId(S spinnerItem);

    protected abstract S getSpinnerItemById(int spinnerItemId);

    protected abstract int getAccountId(T account);

    protected abstract int getNoAccountsTextResId();
    protected abstract int getMultipleAccountsTextResId();

    protected abstract Class<? extends BasePreferencesActivity> getSettingsActivityClass();

    @Override
    protected void onResume() {
        super.onResume();

        // Consumes the broadcast flag so the refresh happens once per added account.
        fragmentNeedsRefresh = accountAdded;
        accountAdded = false;

        List<T> selectedItems = getSelectedAccounts();

        // Re-resolves each selected account. Accounts that no longer resolve are dropped, and
        // selectionChanged makes the next selectNavItem build a new fragment.
        if (!selectedItems.isEmpty()) {
            synchronized (selectedAccounts) {
                selectedAccounts.clear();
                for (T account : selectedItems) {
                    T resolvedAccount = resolveAccount(account);
                    if (resolvedAccount != null) {
                        selectedAccounts.add(resolvedAccount);
                    } else {
                        selectionChanged = true;
                    }
                }
            }

            selectedItems = getSelectedAccounts();
            // A selection that resolved to nothing also needs a fragment refresh.
            fragmentNeedsRefresh = fragmentNeedsRefresh || selectedAccounts.isEmpty();
        }

        // An empty selection falls back to the first account. The change is made in memory only;
        // preferences are not rewritten here.
        if (selectedItems.isEmpty()) {
            List<T> accounts = getAccounts();
            if (!accounts.isEmpty()) {
                selectedAccounts.add(accounts.get(0));
                fragmentNeedsRefresh = true;
                selectionChanged = true;
            }
        }

        // When a refresh is pending, the current fragment is told it is hidden. onResumeFragments
        // then reselects the current nav position.
        if (fragmentNeedsRefresh && currentFragment != null) {
            currentFragment.onHiddenChanged(true);
        }

        updateAccountSpinner(false);

        // openDrawerIfNeeded returns false, so the automatic opening happens on one resume only.
        openDrawerOnResume = openDrawerIfNeeded(openDrawerOnResume);
    }

    /**
     * Opens the drawer when asked. Both branches return false, so the caller's flag is cleared.
     */
    protected boolean openDrawerIfNeeded(boolean openDrawerOnResume) {
        if (openDrawerOnResume) {
            drawerOpening = true;
            drawerLayout.openDrawer(GravityCompat.START);
            return false;
        }

        return false;
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Runs after the fragments have resumed, which is where the fragment transaction committed
        // by selectNavItem is done.
        if (fragmentNeedsRefresh) {
            selectNavItem(getSelectedNavPosition());
        }
    }

    /**
     * With reestablish set, this creates the adapter, its listener and the nav rows. Otherwise it
     * refills the existing adapter, so it needs a prior reestablish call. Both paths switch
     * between title and spinner and refresh the account box.
     */
    private void updateAccountSpinner(final boolean reestablish) {
        // ArrayAdapter edits the list it is given. Copying means clear and addAll never touch the
        // subclass's list.
        ArrayList<S> spinnerItems = new ArrayList<S>(getSpinnerItems());

        if (reestablish) {
            spinnerAdapter = new AccountSpinnerAdapter(R.layout.spinner_item, spinnerItems);
            toolbarSpinner.setAdapter(spinnerAdapter);
            toolbarSpinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());

            if (!spinnerAdapter.isEmpty()) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setTitle("");
                toolbarSpinner.setVisibility(View.VISIBLE);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(currentTitle);
                toolbarSpinner.setVisibility(View.INVISIBLE);
            }

            rebuildNavItems();
        } else {
            spinnerAdapter.clear();
            spinnerAdapter.addAll(spinnerItems);
            spinnerAdapter.notifyDataSetChanged();

            if (spinnerAdapter.isEmpty()) {
                getSupportActionBar().setDisplayShowTitleEnabled(true);
                getSupportActionBar().setTitle(currentTitle);
                toolbarSpinner.setVisibility(View.INVISIBLE);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
                getSupportActionBar().setTitle("");
                toolbarSpinner.setVisibility(View.VISIBLE);
            }
        }

        updateAccountBox();
    }

    private void rebuildNavItems() {
        // Layouts without the nav list skip the rebuild.
        if (navItemsList == null) return;

        String[] navItems = getNavItemTitles();
        navItemIcons = getNavItemIcons();

        // Appends the separator, settings and feedback entries after the subclass titles.
        List<String> navItemsList = new ArrayList<String>(Arrays.asList(navItems));
        navItemsList.add("*seperator*");
        navItemsList.add(getResources().getString(R.string.drawer_SETTINGS));
        navItemsList.add(getResources().getString(R.string.drawer_FEEDBACK));
        navItemTitles = navItemsList.toArray(new String[0]);

        navItemViews = new View[navItemTitles.length];

        this.navItemsList.removeAllViews();
        int navItemPosition = 0;
        for (String navItemTitle : navItemTitles) {
            int navItemIcon = -1;
            // Titles without an icon get -1. createNavItemView hides the icon for any value that
            // is not positive.
            if (navItemPosition < navItemIcons.length) {
                navItemIcon = navItemIcons[navItemPosition];
            }
            // Row highlighting is fixed when a row is built from selectedNavPosition, so the list
            // is rebuilt after each selection.
            navItemViews[navItemPosition] = createNavItemView(navItemPosition, navItemTitle, navItemIcon, this.navItemsList);
            this.navItemsList.addView(navItemViews[navItemPosition]);
            navItemPosition++;
        }
    }

    private String[] getNavItemTitles() {
        return getResources().getStringArray(getNavItemTitlesResId());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves account ids rather than account objects. onCreate resolves them again with
        // getAccountById.
        outState.putInt("selectedItem", getSelectedNavPosition());
        ArrayList<Integer> selectedItemKeys = new ArrayList<Integer>();
        synchronized (selectedAccounts) {
            for (T selectedAccount : selectedAccounts) {
                selectedItemKeys.add(getAccountId(selectedAccount));
            }
        }
        outState.putIntegerArrayList("selectedAccountItems", selectedItemKeys);
        outState.putInt("selectedSpinnerItem", selectedSpinnerPosition);
        outState.putParcelable("currentFragmentState", getSupportFragmentManager().saveFragmentInstanceState(currentFragment));

        super.onSaveInstanceState(outState);
    }

    public CircleSwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeContainer;
    }

    /**
     * Also true while the opening animation runs, so back presses during it close the drawer.
     */
    public boolean isDrawerOpen() {
        return drawerLayout.isDrawerOpen(GravityCompat.START) || drawerOpening;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the toggle again after restoration, so the indicator matches a drawer that was
        // restored open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountsAddedReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.optionsMenu = menu;
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the navigation icon before the menu items are handled.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Returns a copy, so callers can iterate without the lock and never see later edits.
     */
    protected ArrayList<T> getSelectedAccounts() {
        return new ArrayList<T>(selectedAccounts);
    }

    /**
     * Replaces the in-memory selection and persists the ids as strings under
     * "oa.selectedAccountItems", which onCreate reads back. The write uses apply, which is
     * asynchronous. The HashSet merges duplicate ids, but the in-memory list keeps duplicates.
     */
    protected void saveSelectedAccounts(List<T> selectedItems) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        Set<String> accountItems = new HashSet<String>();
        synchronized (selectedAccounts) {
            selectedAccounts.clear();
            selectedAccounts.addAll(selectedItems);
            for (T selectedAccount : selectedItems) {
                accountItems.add(String.valueOf(getAccountId(selectedAccount)));
            }
            selectionChanged = true;
        }
        prefs.edit()
                .putStringSet("oa.selectedAccountItems", accountItems)
                .apply();
    }

    /**
     * Rebuilds the selection from ids, skipping any that getAccountById cannot find. An empty id
     * list leaves the selection empty.
     */
    protected void restoreSelectedAccounts(List<Integer> ids) {
        synchronized (selectedAccounts) {
            selectedAccounts.clear();
            for (Integer id : ids) {
                T account = getAccountById(id);
                if (account != null) {
                    selectedAccounts.add(account);
                }
            }
        }
    }

    protected S getSelectedSpinnerItem() {
        return selectedSpinnerItem;
    }

    /**
     * A separator row is non-interactive. Other rows get an icon, a title and styling, plus a
     * click handler that closes the drawer and posts the selection 250 ms later, so the fragment
     * switch starts after the close animation has begun.
     */
    private View createNavItemView(final int position, String text, int iconResId, ViewGroup parent) {
        boolean selected = getSelectedNavPosition() == position;

        int layoutResId = isSeparator(text) ? R.layout.navdrawer_separator : R.layout.navdrawer_item;
        View itemView = getLayoutInflater().inflate(layoutResId, parent, false);

        if (isSeparator(text)) {
            UiUtils.makeNonInteractive(itemView);
            // that's it! the rest is decoration.
            return itemView;
        }

        ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
        TextView titleView = (TextView) itemView.findViewById(R.id.title);
        iconView.setVisibility(iconResId > 0 ? View.VISIBLE : View.GONE);
        if (iconResId > 0) {
            iconView.setImageResource(iconResId);
        }
        titleView.setText(text);

        // if it's selected, set a different background
        styleNavItem(itemView, text, selected);

        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.postDelayed(new DrawerCloseTransitionRunnable(position), 250);

                drawerLayout.closeDrawer(GravityCompat.START);

                Analytics.trackEvent(getScreenName(), "selectnavdrawer", String.valueOf(position), 0L);
            }
        });

        return itemView;
    }

    /**
     * Compared against the marker that rebuildNavItems adds. A subclass title equal to the marker
     * would also be drawn as a separator.
     */
    private boolean isSeparator(String text) {
        return text.equals("*seperator*");
    }

    /**
     * A selected row gets the highlighted background and the theme's accent color; other rows get
     * the primary foreground color. One color is resolved from the theme and applied to both the
     * title and the icon tint.
     */
    private void styleNavItem(View itemView, String text, boolean isSelected) {
        if (isSeparator(text)) {
            return;
        }

        ImageView iconView = (ImageView) itemView.findViewById(R.id.icon);
        TextView titleView = (TextView) itemView.findViewById(R.id.title);

        if (isSelected) {
            itemView.setBackgroundResource(R.drawable.selected_navdrawer_item_background);
        }
        TypedValue typedValueColor = new TypedValue();
        getTheme().resolveAttribute(
                isSelected ? R.attr.colorAccent : R.attr.os_fg_primary,
                typedValueColor, true);
        titleView.setTextColor(ContextCompat.getColor(this, typedValueColor.resourceId));
        iconView.setColorFilter(ContextCompat.getColor(this, typedValueColor.resourceId));
    }

    protected int getSelectedNavPosition() {
        return selectedNavPosition;
    }
    /**
     * Finds the views again on every call and returns if the layout has no account list. The
     * header shows the no-accounts text, the single account's label (hidden when null) or the
     * multiple-accounts text. The image and the names line are hidden when nothing is selected.
     */
    private void updateAccountBox() {
        accountList = (LinearLayout) findViewById(R.id.account_list);

        if (accountList == null) {
            return;
        }

        final List<T> accounts = new ArrayList<T>(getAccounts());
        View chosenAccountView = (View) findViewById(R.id.chosen_account_view);
        List<T> selectedItems = getSelectedAccounts();

        // The list starts invisible when there is a selection. The toggle or expand logic below
        // decides whether it ends up visible or gone.
        if (selectedItems.isEmpty()) {
            accountList.setVisibility(View.GONE);
        } else {
            accountList.setVisibility(View.INVISIBLE);
        }

        ImageView coverImageView = (ImageView) chosenAccountView.findViewById(R.id.profile_cover_image);
        ImageView imageView = (ImageView) chosenAccountView.findViewById(R.id.profile_image);
        TextView namesView = (TextView) chosenAccountView.findViewById(R.id.profile_name_text);
        TextView emailView = (TextView) chosenAccountView.findViewById(R.id.profile_email_text);
        expandAccountIndicator = (ImageView) findViewById(R.id.expand_account_box_indicator);

        if (selectedItems.isEmpty()) {
            namesView.setVisibility(View.VISIBLE);
            namesView.setText(getNoAccountsTextResId());
        } else if (selectedItems.size() == 1) {
            T account = selectedItems.get(0);
            String label = getAccountLabel(account);
            if (label == null) {
                namesView.setVisibility(View.GONE);
            } else {
                namesView.setVisibility(View.VISIBLE);
                namesView.setText(label);
            }
        } else {
            namesView.setVisibility(View.VISIBLE);
            namesView.setText(getMultipleAccountsTextResId());
        }

        if (selectedItems.isEmpty()) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
            loadAccountsImage(imageView, selectedItems);
        }

        if (selectedItems.isEmpty()) {
            emailView.setVisibility(View.GONE);
        } else {
            emailView.setVisibility(View.VISIBLE);
            emailView.setText(formatAccountNames(selectedItems));
        }

        if (accounts.isEmpty()) {
            expandAccountIndicator.setVisibility(View.GONE);
            accountList.setVisibility(View.GONE);
            chosenAccountView.setEnabled(false);
        } else {
            chosenAccountView.setEnabled(true);

            // With more than one known account, tapping the header flips the list open or closed.
            // With exactly one, there is no indicator and no click handler.
            if (accounts.size() > 1) {
                expandAccountIndicator.setVisibility(View.VISIBLE);
                chosenAccountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        accountListExpanded = !accountListExpanded;
                        toggleAccountList();
                    }
                });

                // Called without flipping the flag, so it animates the list into the state
                // accountListExpanded already holds.
                toggleAccountList();
            } else {
                expandAccountIndicator.setVisibility(View.GONE);
                chosenAccountView.setOnClickListener(null);
            }

            populateAccountList(accounts, selectedItems);
        }
    }

    /**
     * Builds one row per known account, calling the subclass hooks before the rows and for each
     * row. The selected account's row is hidden only when exactly one is selected. For example,
     * with accounts A, B and C and selection [B], the rows for A and C stay visible.
     */
    private void populateAccountList(final List<T> accounts, List<T> selectedItems) {
        accountList.removeAllViews();

        onAccountListBound(accountList, accounts);

        LayoutInflater inflater = LayoutInflater.from(this);
        for (final T account : accounts) {
            View accountRow = inflater.inflate(R.layout.list_item_account, accountList, false);
            String label = getAccountLabel(account);

            TextView namesView = (TextView) accountRow.findViewById(R.id.profile_email_text);
            namesView.setText(label);

            ImageView imageView = (ImageView) accountRow.findViewById(R.id.profile_image);
            loadAccountImage(imageView, account);

            if (selectedItems.contains(account)) {
                if (selectedItems.size() <= 1) {
                    accountRow.setVisibility(View.GONE);
                }
            }

            accountRow.setTag(account);

            accountRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the account's index in the list as a string id for analytics. The
                    // selection is replaced by this single account.
                    onAccountSelected(String.valueOf(accounts.indexOf(account)), Arrays.asList(account));
                }
            });

            onAccountViewBound(accountRow);

            accountList.addView(accountRow);
        }
    }

    protected void onAccountListBound(LinearLayout accountList, List<T> accounts) {
    }

    protected void onAccountViewBound(View accountRow) {
    }

    /**
     * Persisting first sets selectionChanged, so the reselection posted 250 ms later builds a
     * fresh fragment for the new accounts. In the meantime the list collapses, the drawer closes
     * and the header is refreshed.
     */
    protected void onAccountSelected(String id, List<T> selectedAccounts) {
        saveSelectedAccounts(selectedAccounts);

        updateAccountSpinner(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                selectNavItem(getSelectedNavPosition());
            }
        }, 250);

        Analytics.trackEvent(getScreenName(), "selectaccount", id, 0L);

        accountListExpanded = false;
        toggleAccountList();

        drawerLayout.closeDrawer(GravityCompat.START);

        updateAccountBox();
    }

    protected LinearLayout getAccountList() {
        return accountList;
    }

    /**
     * Animates toward the state held in accountListExpanded without changing it; callers set the
     * flag first. Expanding fades the nav rows out, then fades the account list in while it slides
     * down to 0. Collapsing plays the reverse. Whether the animation ends or is cancelled, the
     * final visibilities are set.
     */
    private void toggleAccountList() {
        if (drawerLayout == null) {
            return;
        }

        expandAccountIndicator.setImageResource(
                accountListExpanded ? R.drawable.ic_drawer_accounts_collapse : R.drawable.ic_drawer_accounts_expand);

        final int coef = 4;

        // The list starts or ends a quarter of its height above its rest position. Integer
        // division applies, so a height of 402 gives -100.
        final float listTop = -(accountList.getHeight() / coef);

        // When expanding from the rest position, the list is first made transparent and moved up,
        // so it visibly slides down.
        if (accountListExpanded && accountList.getTranslationY() == 0) {
            accountList.setAlpha(0f);
            accountList.setTranslationY(listTop);
        }

        AnimatorSet as = new AnimatorSet();
        as.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                navItemsList.setVisibility(accountListExpanded ? View.GONE : View.VISIBLE);
                accountList.setVisibility(accountListExpanded ? View.VISIBLE : View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {
                onAnimationEnd(animation);
            }
        });

        if (accountListExpanded) {
            accountList.setVisibility(View.VISIBLE);

            AnimatorSet accountListInSet = new AnimatorSet();
            accountListInSet.playTogether(
                    ObjectAnimator.ofFloat(accountList, View.ALPHA, 1f).setDuration(200),
                    ObjectAnimator.ofFloat(accountList, View.TRANSLATION_Y, 0f).setDuration(200));
            as.playSequentially(
                    ObjectAnimator.ofFloat(navItemsList, View.ALPHA, 0f).setDuration(200),
                    accountListInSet);
            as.start();
        } else {
            navItemsList.setVisibility(View.VISIBLE);

            AnimatorSet accountListOutSet = new AnimatorSet();
            accountListOutSet.playTogether(
                    ObjectAnimator.ofFloat(accountList, View.ALPHA, 0f).setDuration(200),
                    ObjectAnimator.ofFloat(accountList, View.TRANSLATION_Y, listTop).setDuration(200));
            as.playSequentially(
                    accountListOutSet,
                    ObjectAnimator.ofFloat(navItemsList, View.ALPHA, 1f).setDuration(200));
            as.start();
        }

        as.start();

        onAccountListToggled(accountListExpanded);
    }

    protected void selectNavItem(int position) {
        if (getSelectedNavPosition() >= getNavItemTitles().length) {
            position = 0;
        }

        // A nav entry with an empty title does nothing.
        if (navItemTitles[position].equals("")) {
            return;
        }

        // the last two entries are the settings and feedback items added after the separator
        if (position == navItemTitles.length - 2) {
            startActivity(new Intent(this, getSettingsActivityClass()));
        } else if (position == navItemTitles.length - 1) {
            UiUtils.sendFeedbackEmail(this);
        } else {
            // Drops the stale menu reference. invalidateOptionsMenu at the end rebuilds the menu
            // for the new fragment.
            optionsMenu = null;

            FragmentManager fragmentManager = getSupportFragmentManager();
            BaseFragment existingFragment = (BaseFragment) fragmentManager.findFragmentByTag("MainFragment");

            FragmentTransaction transaction = fragmentManager.beginTransaction();

            // createFragment runs on every selection. Its result is replaced by the existing
            // fragment only when both have the same class and the selection has not changed;
            // otherwise the old fragment is removed.
            currentFragment = createFragment(position);

            if (existingFragment != null) {
                if (existingFragment.getClass().equals(currentFragment.getClass()) && !selectionChanged) {
                    currentFragment = existingFragment;
                } else {
                    transaction.remove(existingFragment);
                    existingFragment = null;
                }
            }

            selectionChanged = false;

            if (existingFragment == null) {
                Bundle args = new Bundle();
                // A new fragment receives copies of the selected accounts and the spinner item as
                // arguments. The accounts are also passed to the application through addItems.
                args.putSerializable("selectedItems", getSelectedAccounts());
                args.putSerializable("selectedSpinnerItem", getSelectedSpinnerItem());

                BaseApplication app = (BaseApplication) getApplication();
                app.addItems(getSelectedAccounts());

                currentFragment.setArguments(args);

                transaction.replace(R.id.content_frame, currentFragment, "MainFragment");
            }

            transaction.commit();

            // The action bar's own list navigation is synced only when that mode is active.
            if (getSupportActionBar().getNavigationMode() == ActionBar.NAVIGATION_MODE_LIST) {
                getSupportActionBar().setSelectedNavigationItem(spinnerAdapter.getPosition(getSelectedSpinnerItem()));
            }

            selectedNavPosition = position;
            // Rebuilt so the highlight follows the new position.
            rebuildNavItems();
            if (position < 0) {
                currentTitle = "";
            } else {
                // currentTitle is shown in the spinner's title row and as the title while the
                // drawer is open.
                currentTitle = navItemTitles[position];
            }

            if (spinnerAdapter != null) {
                // Makes the spinner's collapsed view redraw with the new currentTitle.
                spinnerAdapter.notifyDataSetChanged();
            }

            getDelegate().invalidateOptionsMenu();
        }
    }

    /**
     * Runs after the drawer-close delay. It selects the tapped position, then refreshes the
     * spinner and the account box.
     */
    private class DrawerCloseTransitionRunnable implements Runnable {
        private int position;

        private DrawerCloseTransitionRunnable(int position) {
            this.position = position;
        }

        @Override
        public void run() {
            selectNavItem(position);
            updateAccountSpinner(false);
        }
    }

    /**
     * Replaces the selection with the account in the "new_account" extra and flags the next
     * onResume to refresh the fragment. It is registered in onCreate and unregistered in
     * onDestroy.
     */
    private BroadcastReceiver accountsAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (action.equals("accounts_added")) {
                saveSelectedAccounts(Arrays.asList((T)intent.getSerializableExtra("new_account")));

                if (!selectedAccounts.isEmpty()) {
                    accountAdded = true;
                }
            }
        }
    };

    /**
     * Reacts only when the chosen item's id differs from the stored one. A fresh start stores the
     * first item's id, so the callback the spinner fires when it is first laid out on item 0 is
     * ignored.
     */
    private class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (selectedSpinnerPosition != id) {
                // Setting selectionChanged makes the reselection below build a new fragment with
                // the new spinner item in its arguments.
                selectedSpinnerPosition = (int)id;
                selectedSpinnerItem = getSpinnerItemById(selectedSpinnerPosition);
                selectionChanged = true;
                updateAccountSpinner(false);

                selectNavItem(getSelectedNavPosition());

                Analytics.trackEvent(getScreenName(), "selectnavspinner", String.valueOf(position), 0L);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Binds the toolbar spinner. The collapsed view shows the current nav title above the item's
     * short title, and each drop-down row shows the item's title with selected set to true. Item
     * ids come from getSpinnerItemId, so selections are matched by id.
     */
    public class AccountSpinnerAdapter extends ArrayAdapter<S> implements SpinnerAdapter {
        private int layoutResId;

        public AccountSpinnerAdapter(int layoutResId, List<S> objects) {
            super(getSupportActionBar().getThemedContext(), layoutResId, objects);

            this.layoutResId = layoutResId;
        }

        @Override
        public long getItemId(int position) {
            // Positions past the end return 0 instead of failing.
            if (position >= getCount()) {
                return 0;
            }

            S item = getItem(position);
            return item == null ? 0 : getSpinnerItemId(item);
        }

        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            SpinnerViewHolder holder;
            // Reuses recycled rows by taking their holder from the view tag that SpinnerViewHolder
            // set.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
                holder = new SpinnerViewHolder(convertView);
            } else {
                holder = (SpinnerViewHolder) convertView.getTag();
            }

            S item = getItem(position);
            holder.titleView.setText(getSpinnerItemTitle(item, true));

            return convertView;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(getSupportActionBar().getThemedContext());
            SpinnerViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.spinner_item, null);
                holder = new SpinnerViewHolder(convertView);
            } else {
                holder = (SpinnerViewHolder)convertView.getTag();
            }

            // The title line always shows the current nav title, whichever item is selected.
            holder.titleView.setText(currentTitle);

            S item = getItem(position);
            holder.subtitleView.setText(getSpinnerItemTitle(item, false));

            return convertView;
        }

        /**
         * Looks up the two text views once and stores itself as the root's tag. getView and
         * getDropDownView recover it from the tag when a row is recycled.
         */
        class SpinnerViewHolder {
            TextView titleView;
            TextView subtitleView;

            private SpinnerViewHolder(View rootView) {
                titleView = ButterKnife.findById(rootView, R.id.textView1);
                subtitleView = ButterKnife.findById(rootView, R.id.textView2);

                rootView.setTag(this);
            }
        }
    }
}
