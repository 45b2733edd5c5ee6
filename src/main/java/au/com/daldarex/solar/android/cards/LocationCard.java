/*
 * Shows where an inverter is: a header with the card title, a map with a marker, and a list of
 * location details. bindView creates or reuses the InnerViewHolder and colours and titles the
 * header. refreshData then picks a Location for the inverter, shows or hides the map and refills
 * the details adapter from buildDetails. refreshData reads the holder that bindView stored, so
 * bindView must have run first.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.ArrayListLayout;
import au.com.daldarex.solar.android.util.DetailItem;
import au.com.daldarex.solar.android.util.ListDetailAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;

public class LocationCard extends EntityCard<LocationCard.InnerViewHolder> {
    private final Fragment fragment;
    private final InverterEntity inverter;
    private final boolean showTitle;
    private final ListDetailAdapter adapter;

    public LocationCard(Context context, Fragment fragment, InverterEntity inverter, boolean showTitle) {
        super(context, R.layout.location_card_inner_content);
        this.fragment = fragment;
        this.inverter = inverter;
        this.showTitle = showTitle;
        adapter = new ListDetailAdapter(context);

        hasData();
    }

    /**
     * Applies the theme's card_bkgrnd resource as the card background; the fragment must be
     * attached to an activity when this runs from the constructor.
     */
    private void hasData() {
        // Color background
        TypedValue typedValue = new TypedValue();
        fragment.getActivity().getTheme().resolveAttribute(R.attr.card_bkgrnd, typedValue, true);
        int color = typedValue.resourceId;
        setBackgroundResourceId(color);
    }

    @Override
    public void bindView(ViewGroup parent, View view) {
        super.bindView(parent, view);

        final InnerViewHolder holder;
        Object tag = view.getTag();

        // Only a fresh holder gets the accent colour on its header; a view already tagged with an
        // InnerViewHolder keeps what it was given.
        if (tag == null || (!(tag instanceof InnerViewHolder))) {
            holder = new InnerViewHolder(view);

            // Color background
            TypedValue typedValue = new TypedValue();
            view.getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            int color = typedValue.resourceId;
            // From Lollipop on, the header colour is set directly. On older versions the card
            // view's corner overlap is turned off, and the header background must be a
            // GradientDrawable or the cast fails.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                holder.mLinearLayoutContainer.setBackgroundColor(ContextCompat.getColor(mContext, color));
            }
            else
            {
                ((CardViewNative) getCardView()).setPreventCornerOverlap(false);
                ((GradientDrawable) holder.mLinearLayoutContainer.getBackground()).setColor(ContextCompat.getColor(mContext, color));
            }


        } else {
            holder = (InnerViewHolder) view.getTag();
        }

        setHolder(holder);

        // The header always shows the location title, prefixed with the system name and a colon
        // when showTitle is set, and the subtitle is always hidden.
        String title = mContext.getResources().getString(R.string.location_title);
        if (showTitle) {
            title = inverter.getSystemName() + " : " + title;
        }

        holder.mTitleView.setText(title);
        holder.mSubTitleView.setVisibility(View.GONE);


        setHolder(holder);
    }

    @Override
    protected void refreshData(boolean forceRefresh) {
        final InnerViewHolder holder = (InnerViewHolder) getHolder();

        Location location;
        // With an address, the connection's location map entry for that address wins, falling back
        // to the stored coordinates and accuracy when a provider name is stored. Without an
        // address, stored coordinates are used only if latitude and longitude are both non-zero,
        // so a point exactly on the equator or prime meridian counts as no location.
        if (inverter.getAddress() != null) {
            location = (Location) InverterConnection.getInstance().getLocations().get(inverter.getAddress());

            if (location == null && inverter.getLocationProvider() != null) {
                Location l = new Location(inverter.getLocationProvider());
                l.setLatitude(inverter.getLatitude());
                l.setLongitude(inverter.getLongitude());
                l.setAccuracy(inverter.getLocationAccuracy());
                location = l;
            }
        } else {
            if (inverter.getLatitude() != 0.0 && inverter.getLongitude() != 0.0) {
                Location l = new Location("pvoutput.org");
                l.setLatitude(inverter.getLatitude());
                l.setLongitude(inverter.getLongitude());
                location = l;
            } else {
                location = null;
            }
        }


        // No location hides the whole map container, while the details list below still shows a
        // single no-location row.
        if (location == null) {
            holder.layout.setVisibility(View.GONE);
        } else {
            holder.layout.setVisibility(View.VISIBLE);
            // The map view is created with no saved state on every refresh that has a location;
            // the camera move and the marker follow only once the map is ready.
            holder.mapView.onCreate(null);

            // Copied into a final local so the async callback can use it.
            final Location markerLocation = location;
            holder.mapView.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(markerLocation.getLatitude(), markerLocation.getLongitude())));
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(markerLocation.getLatitude(), markerLocation.getLongitude()))
                            .title(inverter.getSystemName()));
                }
            });
        }

        adapter.clear();
        adapter.addAll(buildDetails(getContext(), inverter, location));
        ((InnerViewHolder) getHolder()).list.setAdapter(adapter);
    }

    /**
     * Builds the detail rows: one row with an empty value when there is no location, otherwise
     * latitude, longitude and provider. An accuracy row is added unless the provider is manual or
     * the fixed name used for coordinates without an address. The provider must be non-null here,
     * since equals is called on it.
     */
    private static ArrayList<DetailItem> buildDetails(Context context, InverterEntity inverter, Location location) {
        ArrayList<DetailItem> answer = new ArrayList<>();

        if (location == null) {
            answer.add(new DetailItem(
                    context.getResources().getString(R.string.details_no_location),
                    ""));
        } else {
            answer.add(new DetailItem(
                    context.getResources().getString(R.string.details_latitude),
                    String.valueOf(location.getLatitude())));
            answer.add(new DetailItem(
                    context.getResources().getString(R.string.details_longitude),
                    String.valueOf(location.getLongitude())));
            answer.add(new DetailItem(
                    context.getResources().getString(R.string.details_provider),
                    location.getProvider()));
            if (!location.getProvider().equals("manual") && !location.getProvider().equals("pvoutput.org")) {
                answer.add(new DetailItem(
                        context.getResources().getString(R.string.details_accuracy),
                        String.valueOf(location.getAccuracy())));

            }
        }

        return answer;
    }


    /**
     * Holds the header, map and details views, and tags the view with itself so bindView can reuse
     * it.
     */
    static class InnerViewHolder implements Holder {
        @BindView(R.id.relative_container) RelativeLayout layout;
        @BindView(R.id.mapview) MapView mapView;
        @BindView(R.id.location_card_main_inner_list) ArrayListLayout list;
        @BindView(R.id.card_main_view) View mainView;
        @BindView(R.id.card_main_inner_topcolored_layout) LinearLayout mLinearLayoutContainer;
        @BindView(R.id.card_main_inner_topcolored_title) TextView mTitleView;
        @BindView(R.id.card_main_inner_topcolored_subtitle) TextView mSubTitleView;

        private InnerViewHolder(View view) {
            ButterKnife.bind(this, view);
            view.setTag(this);
        }

    }
}
