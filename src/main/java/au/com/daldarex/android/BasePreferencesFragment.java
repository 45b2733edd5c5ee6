/*
 * Provides a preference-screen base that ties an optional presenter to the fragment's lifecycle,
 * binds the list view with ButterKnife and pads the list for window insets. The presenter is
 * created during construction, attached and started in onCreate, and stopped in onDestroy. The
 * view binding lasts from onCreateView to onDestroyView, and each onCreate records the subclass's
 * screen name with Analytics.
 */
package au.com.daldarex.android;

import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.UiUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

public abstract class BasePreferencesFragment<P extends PreferenceHandler> extends PreferenceFragment {
    @BindView(android.R.id.list) ListView list;

    /**
     * Runs before any subclass field initialiser or constructor body, so createPresenter must not
     * rely on subclass fields. A null result means no presenter calls are made.
     */
    private final P presenter = createPresenter();
    protected abstract P createPresenter();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(presenter != null) {
            presenter.attach(this);
            presenter.onStart();
        }

        String currentScreenName = getScreenName();
        Analytics.trackScreen(currentScreenName);
        Log.d("Tracker", currentScreenName);
    }

    private Unbinder unbinder;
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        // Binding fills list, which onActivityCreated needs; onDestroyView releases the binding.
        unbinder = ButterKnife.bind(this, root);

        return root;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override public void onDestroy() {
        if(presenter != null)
            presenter.onStop();
        super.onDestroy();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity must implement ActivityHost. Turning off clip-to-padding lets rows
        // scroll into the inset padding.
        UiUtils.applyWindowInsetPadding((ActivityHost)getActivity(), new View[]{});
        list.setClipToPadding(false);
        if(Build.VERSION.SDK_INT >= 21)
            list.requestApplyInsets();
    }

    protected abstract String getScreenName();
    protected BaseApplication getBaseApplication() { return (BaseApplication)getActivity().getApplication(); }

    public ListView getListView() { return list; }

    public final void trackPreferenceSelected(String itemName) {
        // The event is filed under this screen's name, with the item name as its label.
        Analytics.trackEvent(getScreenName(), "selectpreference", itemName, 0);
    }
}
