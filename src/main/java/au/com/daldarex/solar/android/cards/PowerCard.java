/*
 * Shows a two-cell live grid for the inverter aggregate: total PV power and maximum temperature.
 * bindView finds the GridView and keeps it in a PowerCardHolder. Each refreshData hands the
 * current model to the PowerAdapter and sets the adapter on the grid, and the adapter's getView
 * formats one cell per position from that reading.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterAggregator;
import au.com.daldarex.solar.android.activities.LiveFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

public class PowerCard extends EntityCard<PowerCard.PowerCardHolder> {
    private final LiveFragment fragment;
    private final PowerAdapter adapter;

    public PowerCard(Context context, LiveFragment fragment) {
        super(context, R.layout.power_card_inner_content);
        this.fragment = fragment;
        adapter = new PowerAdapter(context);
        hasData();
    }

    /**
     * Applies the theme's card_bkgrnd resource as the background; the fragment must be attached to
     * an activity when the constructor runs.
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
        PowerCardHolder holder;
        Object tag = view.getTag();

        // The holder is built by hand with findViewById and tagged on the view, so later binds of
        // the same view reuse it.
        if (tag == null || (!(tag instanceof PowerCardHolder))) {
            holder = new PowerCardHolder();
            holder.gridView = (GridView) view.findViewById(R.id.gridView);

            view.setTag(holder);
        } else {
            holder = (PowerCardHolder) view.getTag();
        }
        setHolder(holder);
    }

    @Override
    protected void refreshData(boolean forceRefresh) {
        // Every refresh, forced or not, pushes the model into the adapter, which then redraws the
        // grid.
        adapter.setReading(getModel());
        ((PowerCard.PowerCardHolder) getHolder()).gridView.setAdapter(adapter);
    }

    /**
     * Holds one grid cell's label and value; the constructor binds both and tags the cell so
     * getView can reuse it.
     */
    static class DataViewHolder {
        @BindView(R.id.spotLabel) TextView labelView;
        @BindView(R.id.spotValue) TextView valueView;

        private DataViewHolder(View view) {
            ButterKnife.bind(this, view);
            view.setTag(this);
        }
    }

    static class PowerCardHolder implements Holder {
        GridView gridView;
    }

    public class PowerAdapter extends BaseAdapter {
        private final Context context;

        public PowerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // The grid always has exactly two cells, power and temperature. getItem and getItemId
            // return placeholders because getView reads from reading directly.
            return 2;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }


        /**
         * reading must be set here before the grid asks for views, since getView dereferences it
         * for both cells.
         */
        private void setReading(InverterAggregator inverterReading) {
            reading = inverterReading;
            notifyDataSetChanged();
        }

        private InverterAggregator reading;

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DataViewHolder viewHolder;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent, so layout parameters declared on the item's root are
                // not kept.
                convertView = inflater.inflate(R.layout.power_list_item, null);
                viewHolder = new DataViewHolder(convertView);
            } else {
                viewHolder = (DataViewHolder) convertView.getTag();
            }

            switch (position) {
                case 0:
                    viewHolder.labelView.setText(convertView.getResources().getString(R.string.live_power));
                    // The total is multiplied by 1000 and rounded to a whole number, so 2.5 shows
                    // as 2500.
                    viewHolder.valueView.setText(String.format("%.0f", reading.getPvPowerTotal() * 1000f));
                    break;
                case 1:
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                    // The unit preference defaults to CELSIUS, and any other stored value selects
                    // Fahrenheit for both the label and the number.
                    String temps = pref.getString("os.temp_units", "CELSIUS");
                    boolean isCelsius = temps.equals("CELSIUS");

                    int id = isCelsius ? R.string.live_temperature_c : R.string.live_temperature_f;

                    viewHolder.labelView.setText(convertView.getResources().getString(id));
                    float temperature = reading.getMaxTemperature();
                    float displayTemperature = temperature;

                    if (!isCelsius) {
                        // Example: 25 degrees Celsius becomes 9*25/5+32 = 77.0.
                        displayTemperature = (9 * temperature / 5) + 32;
                    }
                    viewHolder.valueView.setText(String.format("%.1f", displayTemperature));

                    // Colour thresholds are in degrees Celsius
                    int colorId;
                    // The bands use the Celsius reading whatever the display unit: below 30 light
                    // blue, 30 up to 40 light orange, 40 up to 50 dark orange, 50 up to 60 light
                    // red, and 60 or more, or NaN, dark red.
                    if (temperature < 30) {
                        colorId = android.R.color.holo_blue_light;
                    } else if (temperature >= 30 && temperature < 40) {
                        colorId = android.R.color.holo_orange_light;
                    } else if (temperature >= 40 && temperature < 50) {
                        colorId = android.R.color.holo_orange_dark;
                    } else if (temperature >= 50 && temperature < 60) {
                        colorId = android.R.color.holo_red_light;
                    } else {
                        colorId = android.R.color.holo_red_dark;
                    }
                    viewHolder.valueView.setTextColor(ContextCompat.getColor(context, colorId));
                    break;
                // This branch is not reached while getCount returns 2; it would show the position
                // number with an empty label.
                default:
                    viewHolder.labelView.setText("");
                    viewHolder.valueView.setText(String.format("%d", position));
                    break;
            }

            return convertView;
        }
    }
}
