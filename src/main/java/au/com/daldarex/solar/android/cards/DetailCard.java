/*
 * Shows one inverter's details on a card: a title, a subtitle, a label/value list and two buttons
 * whose visibility depends on the entity's upload settings. The constructor resolves the themed
 * background. setupInnerViewElements reuses or creates the view holder from the view's tag, sets
 * up the buttons and stores the holder with setHolder. refreshData reads that stored holder, so it
 * relies on the setup having run, and fills it from getDetails, which builds a fresh row list on
 * each call. One adapter instance is kept for the card's whole life and is emptied and refilled on
 * each refresh.
 */
package au.com.daldarex.solar.android.cards;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.InverterConnection;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.PVOutputBatchUploadTask;
import au.com.daldarex.solar.android.SystemNameTask;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.ArrayListLayout;
import au.com.daldarex.solar.android.util.DetailItem;
import au.com.daldarex.solar.android.util.ListDetailAdapter;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DetailCard extends EntityCard<DetailCard.InnerViewHolder> {
    /**
     * Supplies the activity used for the theme, the application object and the upload dialog.
     */
    private final Fragment fragment;
    private final InverterEntity entity;
    /**
     * Created once in the constructor; refreshData clears and refills it rather than making a new
     * one.
     */
    private final ListDetailAdapter adapter;

    public DetailCard(Context context, Fragment fragment, InverterEntity entity) {
        super(context, R.layout.details_card_inner_content);

        this.fragment = fragment;
        this.entity = entity;

        adapter = new ListDetailAdapter(context);

        // Must come after the fragment field is assigned, because it reads the fragment's
        // activity.
        applyBackground();
    }

    // Uses the card background resource from the current theme.
    private void applyBackground() {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves attribute references, so resourceId holds the final resource
        // rather than another attribute.
        fragment.getActivity().getTheme().resolveAttribute(R.attr.card_bkgrnd, typedValue, true);

        setBackgroundResourceId(typedValue.resourceId);
    }

    @Override
    public void setupInnerViewElements(ViewGroup parent, View view) {
        final InnerViewHolder holder;
        // The holder constructor stores itself as the view's tag, so a recycled view returns its
        // existing holder and is bound only once.
        Object tag = view.getTag();
        if (tag != null && tag instanceof InnerViewHolder) {
            holder = (InnerViewHolder) tag;
        } else {
            holder = new InnerViewHolder(view);
        }

        final OSApplication app = (OSApplication) fragment.getActivity().getApplication();

        // The join button appears only when the PVOutput system id is non-blank; a null or
        // whitespace-only id hides it.
        if (entity.getPvoSysId() == null || entity.getPvoSysId().trim().equals("")) {
            holder.joinTeamBtn.setVisibility(View.GONE);
        } else {
            holder.joinTeamBtn.setVisibility(View.VISIBLE);
            holder.joinTeamBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new SystemNameTask(app, entity).execute();
                }
            });
        }

        // Batch upload is shown only if every condition holds: the device has Bluetooth,
        // cancelIapCheck is true, the address is non-blank, a PVOutput account exists, the system
        // id is non-blank, and either the master key is used or the entity's own key is non-blank.
        // For example, an entity that uses the master key but has a blank system key still shows
        // the button.
        if (!app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) ||
                !app.cancelIapCheck() ||
                entity.getAddress() == null ||
                entity.getAddress().trim().equals("") ||
                !app.hasPvoOutputAccount() ||
                (!entity.isUseMasterKey() &&
                        (entity.getPvoSysKey() == null || entity.getPvoSysKey().trim().equals(""))) ||
                (entity.getPvoSysId() == null || entity.getPvoSysId().trim().equals(""))) {
            holder.batchUploadBtn.setVisibility(View.GONE);
        } else {
            holder.batchUploadBtn.setVisibility(View.VISIBLE);
            holder.batchUploadBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reattach to an upload already running, otherwise start a new one
                    ProgressAsyncTask pat = ProgressAsyncTask.getCurrent();
                    // Any other kind of running task falls through to the dialog branch, just as
                    // when nothing is running.
                    if (pat != null && pat instanceof PVOutputBatchUploadTask) {
                        ((PVOutputBatchUploadTask) pat).attachActivity((Activity) fragment.getActivity());
                    } else {
                        PVOutputBatchUploadTask.showDaysToUploadDialog(fragment.getActivity(), entity, false);
                    }
                }
            });
        }

        setHolder(holder);
    }

    @Override
    protected void refreshData(boolean clicked) {
        InnerViewHolder holder = getHolder();

        holder.titleView.setText(entity.getSystemName().trim());
        // The blank check trims, but the address itself is shown untrimmed; a null or blank
        // address falls back to the system id.
        if (entity.getAddress() != null && !entity.getAddress().trim().equals("")) {
            holder.subTitleView.setText(entity.getAddress());
        } else {
            holder.subTitleView.setText(entity.getPvoSysId());
        }

        // Clearing first keeps rows from piling up across refreshes.
        adapter.clear();
        adapter.addAll(getDetails());
        holder.listView.setAdapter(adapter);
    }

    public ArrayList<DetailItem> getDetails() {
        ArrayList<DetailItem> details = new ArrayList<>();

        // Only the language part of the locale is used, to pick localized names for the device
        // class and type.
        Locale locale = getContext().getResources().getConfiguration().locale;

        if (entity != null) {
            OSApplication app = (OSApplication) getContext().getApplicationContext();

            if (entity.getDeviceClass() != null) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_class), entity.getDeviceClass().getLocalizedName(locale.getLanguage())));
            }

            // At most one type row: the device type wins, and the PVOutput type is used only when
            // the device type is null.
            if (entity.getDeviceType() != null) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_type), entity.getDeviceType().getLocalizedName(locale.getLanguage())));
            } else if (entity.getPvoType() != null) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_type), entity.getPvoType()));
            }

            if (entity.getFirmwareVer() != null) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_fw_version), entity.getFirmwareVer()));
            }

            // Zero or negative values are treated as unset and produce no row, as for the net id
            // and status interval below.
            if (entity.getSerialNum() > 0) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_serial_no), String.valueOf(entity.getSerialNum())));
            }

            if (entity.getNetId() > 0) {
                // Shown as at least two upper-case hex digits, e.g. 10 becomes "0A" and 255
                // becomes "FF".
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_net_id), String.format("%02X", entity.getNetId())));
            }

            if (entity.getStatusInterval() > 0) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_status_interval), String.valueOf(entity.getStatusInterval())));
            }

            // Sunrise and sunset are worked out relative to the current time; a null result skips
            // its row.
            GregorianCalendar now = new GregorianCalendar();
            GregorianCalendar wakeup = InverterConnection.getInstance().getSunriseTime(
                    now, entity);
            GregorianCalendar sleep = InverterConnection.getInstance().getSunsetTime(
                    now, entity);

            // Both formats follow the device's settings; each time row is shown as time, a space,
            // then date.
            DateFormat fmt = android.text.format.DateFormat.getTimeFormat(getContext());
            DateFormat fmt2 = android.text.format.DateFormat.getDateFormat(getContext());

            if (wakeup != null) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_wakeup_time),
                        fmt.format(wakeup.getTime()) + " " + fmt2.format(wakeup.getTime())));
            }
            if (sleep != null) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_sleep_time),
                        fmt.format(sleep.getTime()) + " " + fmt2.format(sleep.getTime())));
            }

            // Integer.MAX_VALUE marks a missing value. The value is divided by 1000 and printed
            // with three decimals and the seconds suffix, e.g. 1500 gives "1.500".
            if (entity.getJitter() != Integer.MAX_VALUE) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_jitter),
                        String.format("%.3f" + getContext().getResources().getString(R.string.seconds_abbrev), ((double) entity.getJitter()) / 1000.0)));
            }

            // Long.MAX_VALUE marks a missing value.
            if (entity.getTimeDifference() != Long.MAX_VALUE) {
                long diff = entity.getTimeDifference();
                // The absolute value is used only to choose a unit; the printed number keeps its
                // sign. For example, -18000000 has magnitude 18000000, which is more than 14400000
                // (4 hours), so it prints as "-5.0" plus the hours suffix.
                if (diff < 0) {
                    diff *= -1;
                }
                String td;
                // The comparisons are strict, so exactly 240000 (4 minutes) falls through to the
                // seconds branch and prints as "240.00".
                if (diff > 86400000 * 4) { // 4 days
                    td = String.format("%.1f" + getContext().getResources().getString(R.string.days_abbrev), ((double) entity.getTimeDifference()) / (86400 * 1000.0));
                } else if (diff > 3600000 * 4) { // 4 hours
                    td = String.format("%.1f" + getContext().getResources().getString(R.string.hours_abbrev), ((double) entity.getTimeDifference()) / (3600 * 1000.0));
                } else if (diff > 60000 * 4) { // 4 minutes
                    td = String.format("%.1f" + getContext().getResources().getString(R.string.minutes_abbrev), ((double) entity.getTimeDifference()) / (60 * 1000.0));
                } else {
                    td = String.format("%.2f" + getContext().getResources().getString(R.string.seconds_abbrev), ((double) entity.getTimeDifference()) / 1000.0);
                }

                details.add(new DetailItem(getContext().getResources().getString(R.string.details_time_difference),
                        td));
            }

            // Unlike the rows above, the time uses the fixed "kk:mm:ss" pattern rather than the
            // device time format, followed by the device date format.
            GregorianCalendar nextUpload = app.getNextUploadTime(entity);
            if (nextUpload != null) {
                details.add(new DetailItem(getContext().getResources().getString(R.string.details_next_upload),
                        android.text.format.DateFormat.format("kk:mm:ss", nextUpload.getTime()) +
                                " " + fmt2.format(nextUpload.getTime())));
            }
        }

        return details;
    }

    /**
     * Fields are filled by ButterKnife from the annotated ids; the private constructor means only
     * DetailCard creates holders.
     */
    static class InnerViewHolder implements Holder {
        @BindView(R.id.detail_main_inner_title)
        TextView titleView;
        @BindView(R.id.detail_main_inner_address)
        TextView subTitleView;
        @BindView(R.id.detail_card_main_inner_list)
        ArrayListLayout listView;
        @BindView(R.id.join_team_button)
        Button joinTeamBtn;
        @BindView(R.id.batch_upload_button)
        Button batchUploadBtn;

        private InnerViewHolder(View view) {
            ButterKnife.bind(this, view);

            view.setTag(this);
        }
    }
}
