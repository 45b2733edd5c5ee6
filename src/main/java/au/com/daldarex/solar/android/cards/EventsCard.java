/*
 * Shows an inverter's event log as a card: a title line over a list in which each event has a
 * level icon, detail text, time and code. bindView creates or reuses the InnerViewHolder.
 * refreshData then writes the title, a month label when no fixed title is shown, and refills the
 * single EventsAdapter from the model's events for the inverter. The adapter's getView relies on
 * the DataViewHolder stored in each row's tag. The static calendar helpers compute month starts
 * from a copy of the given calendar.
 */
package au.com.daldarex.solar.android.cards;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.InverterData;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.activities.AbstractFragment;
import au.com.daldarex.solar.android.activities.DateRangeHandler;
import au.com.daldarex.solar.android.entities.EventEntity;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.AppUtils;
import au.com.daldarex.solar.android.util.ArrayListLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Months;

public class EventsCard extends EntityCard<EventsCard.InnerViewHolder> {
    private final Fragment fragment;
    private final boolean showTitle;
    private final InverterEntity inverter;
    private final EventsAdapter adapter;
    private final boolean showSystemName;

    public EventsCard(Context context, boolean showTitleFlag, Fragment fragment, InverterEntity inverter, boolean showSystemName) {
        super(context, R.layout.event_card_inner_content);
        this.fragment = fragment;
        showTitle = showTitleFlag;
        this.inverter = inverter;
        this.showSystemName = showSystemName;
        adapter = new EventsAdapter(getContext());

        hasData();
    }

    /**
     * Sets the card background from the theme attribute card_bkgrnd using the resolved resource
     * id, so the attribute must point at a resource, and the fragment must already be attached to
     * an activity when the constructor runs.
     */
    private void hasData() {
        // Color background
        TypedValue typedValue = new TypedValue();
        fragment.getActivity().getTheme().resolveAttribute(R.attr.card_bkgrnd, typedValue, true);
        int color = typedValue.resourceId;
        setBackgroundResourceId(color);
    }

    /**
     * Returns a copy of now set to day 1 of its month and then moved back that many months,
     * keeping the time of day, so the caller's calendar is untouched. Example: a calendar in the
     * 5th month with back 2 gives day 1 of the 3rd month, and a negative back moves forward.
     */
    public static GregorianCalendar firstOfMonthBack(GregorianCalendar now, int back) {
        GregorianCalendar day = (GregorianCalendar) now.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, -1 * back);

        return day;
    }

    /**
     * Counts whole months from day up to an end point taken from a copy of now, which is passed
     * through AppUtils.ceilCalendarField and then moved one millisecond earlier. Both instants
     * become dates in the default zone before Joda's Months.monthsBetween compares them, so the
     * result is negative when day falls after that end.
     */
    public static int monthsBetween(GregorianCalendar now, GregorianCalendar day) {
        GregorianCalendar day1 = (GregorianCalendar) now.clone();
        AppUtils.ceilCalendarField(day1, Calendar.MONTH, 1);
        day1.add(Calendar.MILLISECOND, -1);
        return Months.monthsBetween((new LocalDate(day.getTimeInMillis())), new LocalDate(day1.getTimeInMillis())).getMonths();
    }


    /**
     * Goes one month further back than firstOfMonthBack, so back 0 gives the start of the month
     * before now's month.
     */
    public static GregorianCalendar firstOfPreviousMonth(GregorianCalendar now, int back) {
        GregorianCalendar day = firstOfMonthBack(now, back);
        day.add(Calendar.MONTH, -1);
        return day;
    }

    /**
     * Lands one month later than firstOfMonthBack for the same count: aBack 1 gives day 1 of now's
     * own month, and aBack 0 gives the following month.
     */
    public static GregorianCalendar firstOfMonthForward(GregorianCalendar now, int aBack) {
        GregorianCalendar day = (GregorianCalendar) now.clone();
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, (-1 * aBack) + 1);

        return day;
    }


    @Override
    public void bindView(ViewGroup parent, View view) {
        final EventsCard.InnerViewHolder holder;
        Object tag = view.getTag();

        // A view is reused with its stored holder only when its tag already is an InnerViewHolder,
        // and the empty-list layout is set once, on the fresh holder.
        if (tag == null || (!(tag instanceof EventsCard.InnerViewHolder))) {
            holder = new EventsCard.InnerViewHolder(view);
            holder.listView.setEmptyView(R.layout.event_card_empty);
        } else {
            holder = (EventsCard.InnerViewHolder) view.getTag();
        }

        if (showTitle) {
            String title = fragment.getResources().getString(R.string.live_events_title);
            if (showSystemName) {
                title = inverter.getSystemName() + " " + title;
            }

            holder.title_view.setText(title);
        }

        setHolder(holder);
    }

    @Override
    protected void refreshData(boolean forceRefresh) {
        // Events are reloaded only on a forced refresh and only when the model has events for this
        // inverter; otherwise the list keeps what it already shows.
        final boolean hasContent = forceRefresh && getModel().getEvents(inverter) != null;

        if (!showTitle) {
            // Without a fixed title the fragment must implement DateRangeHandler, or this cast
            // fails, and its getDays value is used as the number of months to step back.
            int days = ((DateRangeHandler) fragment).getDays();
            GregorianCalendar localized =
                    getRangeCalendar(new AbstractFragment.DateAdjuster() {
                        @Override
                        public GregorianCalendar adjust(GregorianCalendar now) {
                            return firstOfMonthBack(now, days);
                        }
                    });
            Locale locale = fragment.getResources().getConfiguration().locale;
            // The label uses the locale-adjusted form of the MMM yyyy pattern, so it reads as a
            // short month name and a year.
            CharSequence today = android.text.format.DateFormat.format(
                    AppUtils.getLocalizedDatePattern(fragment.getView().getContext(), locale, "MMM yyyy"),
                    localized);

            // This prefix puts a colon after the system name, unlike the space used before the
            // fixed title in bindView.
            today = showSystemName ?  inverter.getSystemName() + " : " + today : today;
            ((EventsCard.InnerViewHolder) getHolder()).title_view.setText(today);
            ((EventsCard.InnerViewHolder) getHolder()).title_view.setTextSize(18);
        }

        if (hasContent) {
            adapter.clear();
            // The list is replaced wholesale: clear, then addAll copies the map's values in that
            // map's own iteration order.
            adapter.addAll(new ArrayList<EventEntity>(getModel().getEvents(inverter).values()));
            ((EventsCard.InnerViewHolder) getHolder()).listView.setAdapter(adapter);
        }
    }

    /**
     * Holder for one event row; its constructor binds the four views and stores itself in the
     * row's tag, which getView reads back when the row is recycled.
     */
    static class DataViewHolder {
        @BindView(R.id.stateIcon) ImageView imageView;
        @BindView(R.id.textView2) TextView textView2;
        @BindView(R.id.textView3) TextView textView3;
        @BindView(R.id.textView4) TextView textView4;

        private DataViewHolder(View view) {
            ButterKnife.bind(this, view);
            view.setTag(this);
        }
    }

    static class InnerViewHolder implements Holder {
        @BindView(R.id.events_title) TextView title_view;
        @BindView(R.id.event_card_main_inner_list) ArrayListLayout listView;

        private InnerViewHolder(View view) {
            ButterKnife.bind(this, view);
            view.setTag(this);
        }

    }

    public class EventsAdapter extends ArrayAdapter<EventEntity> {
        private final java.text.DateFormat timeFormat = new SimpleDateFormat("HH:mm");

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        public EventsAdapter(Context context) {
            // Resource id 0 is passed because getView inflates each row itself and never uses the
            // ArrayAdapter default layout.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            EventEntity event = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            EventsCard.DataViewHolder viewHolder;

            // A new row is inflated against the parent without attaching it, and its holder is
            // created and tagged there; a recycled row must already carry that tag.
            if (convertView == null) {
                convertView =
                        ((LayoutInflater) getContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.events_card_list_item, parent, false);
                viewHolder = new EventsCard.DataViewHolder(convertView);
            } else {
                viewHolder = (EventsCard.DataViewHolder) convertView.getTag();
            }

            Locale locale = fragment.getResources().getConfiguration().locale;

            InverterData.EventEntry entry = event.getEvent();

            int iconId = 0;
            int tintId = 0;

            // Each known level picks an icon and a tint colour; any other level leaves both at 0,
            // so no icon is set in this call.
            switch (entry.getLevel()) {
                case Information:
                    iconId = R.drawable.ic_info_black_24dp;
                    tintId  = R.color.colour_ic_tint_grey;
                    break;
                case Warning:
                    iconId = R.drawable.ic_warning_black_24dp;
                    tintId  = R.color.warning_colour;
                    break;
                case Error:
                    iconId = R.drawable.ic_error_black_24dp;
                    tintId  = R.color.error_colour;
                    break;
                default:
            }

            if (iconId > 0) {
                Drawable icon = AppCompatDrawableManager.get()
                        .getDrawable(getContext(),
                                iconId);
                int tintColor = ContextCompat.getColor(getContext(), tintId);
                viewHolder.imageView.setImageDrawable(
                        UiUtils.tintDrawable(icon, tintColor));
                viewHolder.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            // Timestamps use a short date and a medium time in the default locale's format.
            java.text.DateFormat frm = java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.MEDIUM);

            // The detail text is requested by the locale's language code.
            viewHolder.textView2.setText(entry.getDetail(locale.getLanguage()));
            viewHolder.textView3.setText(frm.format(entry.getTimestamp()));
            viewHolder.textView4.setText(String.valueOf(entry.getEventCode()));

            // Return the completed view to render on screen
            return convertView;
        }
    }
}
