/*
 * Shows live energy figures on a card as a small grid. setupInnerViewElements reuses or creates
 * the holder for the grid and stores it. refreshData hands the card's current model to the single
 * SpotAdapter and attaches that adapter to the grid. The adapter always reports three cells
 * (today's energy, a total divided by a thousand, and a placeholder), and each cell view is
 * inflated once and then reused through a tag holder.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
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

public class EnergyCard extends EntityCard<EnergyCard.InnerViewHolder> {
    private final LiveFragment fragment;
    private final SpotAdapter adapter;

    public EnergyCard(Context context, LiveFragment fragment) {
        super(context, R.layout.energy_card_inner_content);

        this.fragment = fragment;
        adapter = new SpotAdapter(context);

        // Must follow the fragment assignment, because it reads the fragment's activity.
        applyBackground();
    }

    // Uses the card background resource from the current theme.
    private void applyBackground() {
        TypedValue typedValue = new TypedValue();
        fragment.getActivity().getTheme().resolveAttribute(R.attr.card_bkgrnd, typedValue, true);

        setBackgroundResourceId(typedValue.resourceId);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        InnerViewHolder holder;
        Object tag = view.getTag();
        // A reused view already carries the holder that its constructor stored as the tag.
        if (tag != null && tag instanceof InnerViewHolder) {
            holder = (InnerViewHolder) tag;
        } else {
            holder = new InnerViewHolder(view);
        }

        setHolder(holder);
    }

    @Override
    protected void refreshData(boolean clicked) {
        // getView reads powerData directly, so the model passed here must not be null by the time
        // the grid draws its cells.
        adapter.setPowerData(getModel());

        InnerViewHolder holder = getHolder();
        holder.gridView.setAdapter(adapter);
    }

    static class InnerViewHolder implements Holder {
        @BindView(R.id.gridView)
        GridView gridView;

        private InnerViewHolder(View view) {
            ButterKnife.bind(this, view);

            view.setTag(this);
        }
    }

    public class SpotAdapter extends BaseAdapter {

        private final Context context;
        private InverterAggregator powerData;

        public SpotAdapter(Context context) {
            this.context = context;
        }

        private void setPowerData(InverterAggregator inverterAggregator) {
            this.powerData = inverterAggregator;

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // The count is fixed, and getItem and getItemId return constants because each cell is
            // built from its index alone.
            return 3;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            DataViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.power_list_item,
                        null);

                holder = new DataViewHolder(convertView);
            } else {
                // Recycled cells carry the DataViewHolder that its constructor stored as the tag.
                holder = (DataViewHolder) convertView.getTag();
            }
            switch (i) {
                case 0: {
                    holder.labelView.setText(convertView.getResources().getString(R.string.live_today));
                    holder.valueView
                            .setText(String.format("%.3f", powerData.getPvDayEnergyTotal()));
                    break;
                }
                case 1: {
                    holder.labelView.setText(convertView.getResources().getString(R.string.live_total));
                    // The total is divided by 1000 before printing, e.g. 12345 becomes "12.345".
                    holder.valueView
                            .setText(String.format("%.3f", powerData.getTotalEnergyTotal() / 1000.0));
                    break;
                }
                // Reached only for index 2, which gets a blank label and its own index, "2", as
                // its value.
                default:
                    holder.labelView.setText("");
                    holder.valueView.setText(String.format("%d", i));
            }
            return convertView;
        }
    }

    /**
     * Holder for one grid cell's label and value; binding and tagging happen together so that
     * getView can recover it from a recycled view.
     */
    static class DataViewHolder {
        @BindView(R.id.spotLabel)
        TextView labelView;
        @BindView(R.id.spotValue)
        TextView valueView;

        private DataViewHolder(View view) {
            ButterKnife.bind(this, view);

            view.setTag(this);
        }
    }
}
