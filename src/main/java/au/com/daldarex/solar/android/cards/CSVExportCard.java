/*
 * Shows a card where the user picks a date range and an export type, then exports an inverter's
 * data as CSV. The choices live in a process-wide ExportSettings singleton, so they survive the
 * card being rebuilt and are shared by every instance. On newer devices, export asks the system
 * for a document to create with request code 6, and handleActivityResult then starts a
 * CsvExportTask with the returned URI. Older devices start a DriveExportTask directly. The static
 * hooks pass lifecycle events on to DriveTask and to any running CsvExportTask.
 */
package au.com.daldarex.solar.android.cards;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.daldarex.android.BaseActivity;
import au.com.daldarex.android.BaseFragment;
import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.CsvExportTask;
import au.com.daldarex.solar.android.DriveExportTask;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.activities.UnlockFeatures;
import au.com.daldarex.solar.android.entities.InverterEntity;
import au.com.daldarex.solar.android.util.DriveTask;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnItemSelected;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class CSVExportCard extends EntityCard<CSVExportCard.InnerViewHolder>
{
	/**
	 * The fragment must be attached to an activity while the card is built and used. Its activity
	 * supplies the theme, the fragment manager for dialogs and the activity-result routing.
	 */
	private final Fragment fragment;
	private final InverterEntity inverter;

	public CSVExportCard(Context context, Fragment fragment, InverterEntity inverter)
	{
		super(context, R.layout.csv_export_card_inner_content);

		this.fragment = fragment;
		this.inverter = inverter;

		applyBackground();
	}

	private void applyBackground() {
		TypedValue typedValue = new TypedValue();

		Activity myActivity = fragment.getActivity();
		Resources.Theme theme = myActivity.getTheme();
		theme.resolveAttribute(R.attr.card_bkgrnd, typedValue, true);

		setBackgroundResourceId(typedValue.resourceId);
	}

	/**
	 * A holder found in the tag is reused. A new holder runs setupContent from its own
	 * constructor.
	 */
	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		Object viewHolderObj = view.getTag();
		CSVExportCard.InnerViewHolder viewHolder;
		if (viewHolderObj != null && viewHolderObj instanceof CSVExportCard.InnerViewHolder)
			viewHolder = (InnerViewHolder) viewHolderObj;
		else
			viewHolder = new CSVExportCard.InnerViewHolder(view);
		setHolder(viewHolder);
	}

	/**
	 * The flag is ignored. Each refresh re-runs setupContent, so visibility follows the current
	 * unlock state from the application.
	 */
	@Override
	protected void refreshData(boolean b)
	{
		getHolder().setupContent();
	}

	/**
	 * Holds the export choices in a lazily created singleton; the nested holder class creates the
	 * instance on the first getInstance call. Start and end dates are null until picked.
	 * detailedExport starts as true, which matches spinner position 0.
	 */
	public static class ExportSettings {
		/**
		 * One shared long-style date formatter for the default locale, used for both date labels.
		 */
		private static final DateFormat dateFormat = SimpleDateFormat.getDateInstance(DateFormat.LONG);
		private GregorianCalendar startDate = null;
		private GregorianCalendar endDate = null;
		private boolean detailedExport = true;

		private ExportSettings() { }

		private static final ExportSettings getInstance() { return ExportSettingsHolder.instance; }

		private static class ExportSettingsHolder {
			private static ExportSettings instance = new ExportSettings();
		}


		public GregorianCalendar getStartDate() {
			return startDate;
		}

		public void setStartDate(GregorianCalendar startDate) {
			this.startDate = startDate;
		}

		public GregorianCalendar getEndDate() {
			return endDate;
		}

		public void setEndDate(GregorianCalendar endDate) {
			this.endDate = endDate;
		}

		public boolean isDetailedExport() {
			return detailedExport;
		}

		public void setDetailedExport(boolean detailedExport) {
			this.detailedExport = detailedExport;
		}

		public String formatStartDate(Context context) { return formatDate(context, startDate); }
		public String formatEndDate(Context context) { return formatDate(context, endDate); }

		/**
		 * A null date shows the none_selected string, so an unset range reads as not chosen rather
		 * than as blank.
		 */
		private String formatDate(Context context, GregorianCalendar date) {
			return (date == null)
					? context.getResources().getString(R.string.none_selected)
					: dateFormat.format(date.getTime())
					;
		}
	}

	/**
	 * A date picker dialog that opens on today. setDateRange must be called before show, because
	 * onCreateDialog reads the bounds and the listener.
	 */
	public static class DateRangeDialogFragment extends DialogFragment {
		private GregorianCalendar minDate;
		private GregorianCalendar maxDate;
		private DatePickerDialog.OnDateSetListener dateSetListener;

		private void setDateRange(GregorianCalendar minDate, GregorianCalendar maxDate, DatePickerDialog.OnDateSetListener dateSetListener) {
			this.dateSetListener = dateSetListener;
			this.minDate = minDate; this.maxDate = maxDate;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final GregorianCalendar cal = new GregorianCalendar();
			int year = cal.get(Calendar.YEAR);
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog dialog = new DatePickerDialog(getActivity(), dateSetListener, year, month, day);
			// A missing lower bound leaves the picker unbounded below. A missing upper bound caps
			// it at the current time, so a future date can never be picked. For example, the end
			// picker gets start as its minimum and now as its maximum.
			if (minDate != null)
				dialog.getDatePicker().setMinDate(minDate.getTimeInMillis());
			if (maxDate == null)
				dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
			else
				dialog.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
			dialog.getDatePicker().setCalendarViewShown(true);

			return dialog;
		}
	}
	
	/**
	 * An inner class, so it can use the card's context, fragment and inverter directly.
	 */
	class InnerViewHolder implements EntityCard.Holder
	{
		@BindView(R.id.startDateLayout) LinearLayout startDateLayout;
		@BindView(R.id.startDate) TextView startDate;
		@BindView(R.id.startDateImage) ImageView startDateImage;

		@BindView(R.id.endDateLayout) LinearLayout endDateLayout;
		@BindView(R.id.endDate) TextView endDate;
		@BindView(R.id.endDateImage) ImageView endDateImage;

		@BindView(R.id.exportTypeLayout) LinearLayout exportTypeLayout;
		@BindView(R.id.exportType) Spinner exportType;

		@BindView(R.id.exportButtonLayout) LinearLayout exportBtnLayout;

		@BindView(R.id.export_require_pro) TextView requireProText;

		@BindView(R.id.unlockFeaturesButtonLayout) LinearLayout unlockBtnLayout;

		/**
		 * Binding must come before setupContent, which touches the bound views. The tag lets
		 * setupInnerViewElements find this holder on a reused view.
		 */
		private InnerViewHolder(View view)
		{
			ButterKnife.bind(this, view);
			view.setTag(this);
			setupContent();
		}

		/**
		 * When cancelIapCheck returns true, the date, type and export controls are shown and the
		 * require-pro text is hidden; when it returns false, the reverse holds.
		 */
		private void setupContent() {
			OSApplication myApp = (OSApplication)(getContext().getApplicationContext());
			boolean showExport = myApp.cancelIapCheck();
			startDateLayout.setVisibility(showExport ? View.VISIBLE : View.GONE);
			endDateLayout.setVisibility(showExport ? View.VISIBLE : View.GONE);
			exportTypeLayout.setVisibility(showExport ? View.VISIBLE : View.GONE);
			exportBtnLayout.setVisibility(showExport ? View.VISIBLE : View.GONE);
			requireProText.setVisibility(showExport ? View.GONE : View.VISIBLE);
			// The unlock button appears only when export is hidden and the app does not use
			// licensing.
			unlockBtnLayout.setVisibility(showExport ? View.GONE : (myApp.usesLicensing() ? View.GONE : View.VISIBLE));
			if (showExport) {
				startDate.setText(ExportSettings.getInstance().formatStartDate(getContext()));
				endDate.setText(ExportSettings.getInstance().formatEndDate(getContext()));
				TypedValue typedValue = new TypedValue();
				// One tint colour from the theme is used for both calendar icons and for the
				// spinner's selected-item text.
				Resources.Theme theme = UiUtils.createTheme(getContext());
				theme.resolveAttribute(R.attr.colour_inv_ic_tint, typedValue, true);
				int iconTint = ContextCompat.getColor(getContext(), typedValue.resourceId);
				Drawable calDrawable = AppCompatDrawableManager.get().getDrawable(getContext(), R.drawable.ic_date_range_black_24dp);
				startDateImage.setImageDrawable(UiUtils.tintDrawable(calDrawable, iconTint));
				endDateImage.setImageDrawable(UiUtils.tintDrawable(calDrawable, iconTint));
				String[] exportTypes = getContext().getResources().getStringArray(R.array.export_types);
				final int tintColor = iconTint;
				// Only the closed spinner's text is tinted. Dropdown rows keep the default
				// dropdown layout styling.
				ArrayAdapter<String> exportTypeAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, exportTypes) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						TextView view = (TextView)super.getView(position, convertView, parent);
						view.setTextColor(tintColor);
						return view;
					}
				};
				exportTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				exportType.setAdapter(exportTypeAdapter);
				// Restores the stored type. Position 0 is detailed and 1 is the other type,
				// matching onItemSelected.
				exportType.setSelection(ExportSettings.getInstance().isDetailedExport() ? 0 : 1);
			}
		}

		/**
		 * The start picker is capped at the chosen end date, or at now if none is chosen, so the
		 * start cannot fall after the end.
		 */
		@OnClick(R.id.startDateLayout)
		public void startDateClick()
		{
			showDatePicker(
					null, ExportSettings.getInstance().getEndDate(),
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							// The picker's zero-based month matches GregorianCalendar's, so the
							// stored date is midnight local time on the picked day.
							GregorianCalendar cal = new GregorianCalendar(year, month, dayOfMonth);
							ExportSettings.getInstance().setStartDate(cal);
							startDate.setText(ExportSettings.getInstance().formatStartDate(getContext()));
						}

					}
			);
		}

		/**
		 * The end picker's lower bound is the chosen start date, so the end cannot precede the
		 * start.
		 */
		@OnClick(R.id.endDateLayout)
		public void endDateClick()
		{
			showDatePicker(
					ExportSettings.getInstance().getStartDate(), null,
					new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							GregorianCalendar cal = new GregorianCalendar(year, month, dayOfMonth);
							ExportSettings.getInstance().setEndDate(cal);
							endDate.setText(ExportSettings.getInstance().formatEndDate(getContext()));
						}

					}
			);
		}

		@OnItemSelected(R.id.exportType)
		public void onItemSelected(int position) {
			// Position 0 means detailed export; any other position means not detailed.
			ExportSettings.getInstance().setDetailedExport(position == 0);
		}

		private void showDatePicker(GregorianCalendar minDate, GregorianCalendar maxDate, DatePickerDialog.OnDateSetListener dateSetListener) {
			DateRangeDialogFragment dialogFragment = new DateRangeDialogFragment();
			dialogFragment.setDateRange(minDate, maxDate, dateSetListener);
			// The fragment's activity must supply a support fragment manager; the dialog is shown
			// under the tag "datePicker".
			dialogFragment.show(fragment.getActivity().getSupportFragmentManager(), "datePicker");
		}

		@OnClick(R.id.unlock_features_button)
		public void unlockFeatures() {
			UnlockFeatures.showUnlockDialog(fragment.getActivity());
		}

		@OnClick(R.id.csv_export_button)
		public void export()
		{
			// If a CsvExportTask is already running, the button only reattaches it to the current
			// activity instead of starting a second export.
			ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
			final boolean cancelling = task != null && task instanceof CsvExportTask;
			if (cancelling)
				((CsvExportTask)task).attachContext(fragment.getActivity());
			else if (ExportSettings.getInstance().getStartDate() != null && ExportSettings.getInstance().getEndDate() != null) {
				// The fragment must be a BaseFragment here, or the cast fails.
				Analytics.trackEvent(((BaseFragment)fragment).getScreenName(), "functions", "os.export_csv", 0L);
				// On KitKat and later the system's create-document screen picks the output file.
				// Request code 6 must match the check in handleActivityResult.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("text/csv");
					intent.putExtra(Intent.EXTRA_TITLE, "example_solar_export.csv");

					fragment.startActivityForResult(intent, 6);
				} else {
					// Older devices go through DriveExportTask with the current settings, and
					// DriveTask starts it.
					DriveExportTask task2 = new DriveExportTask(fragment, inverter, ExportSettings.getInstance().getStartDate(), ExportSettings.getInstance().getEndDate(), ExportSettings.getInstance().isDetailedExport());
					DriveTask.startDriveTask(task2);
				}
			} else {
				// Demand start/end dates
				final Snackbar snackbar = Snackbar.make(startDate, R.string.enter_date_range, Snackbar.LENGTH_LONG);
				// The OK action only dismisses the prompt; the dates still have to be picked
				// before export can run.
				snackbar.setAction(R.string.ok, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						snackbar.dismiss();
					}
				});
				// The fragment's activity must be a BaseActivity for the margin adjustment, which
				// lifts the snackbar's view by the bottom margin.
				BaseActivity myActivity = (BaseActivity)fragment.getActivity();
				UiUtils.applyBottomMargin(myActivity, snackbar.getView());
				snackbar.show();
			}
		}

	}

	/**
	 * Cancels any drive task and, if a CsvExportTask is running, dismisses its progress dialog.
	 */
	public static void hasData() {
		DriveTask.cancelTask();
		ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
		boolean cancelling = task != null && task instanceof CsvExportTask;
		if (cancelling) {
			task.dismissDialog();
		}
	}

	/**
	 * Points any drive task and any running CsvExportTask at the new activity, for example after
	 * the activity is recreated.
	 */
	public static void attachActivity(Activity activity) {
		DriveTask.attachActivity(activity);
		ProgressAsyncTask task = ProgressAsyncTask.getCurrent();
		boolean cancelling = task != null && task instanceof CsvExportTask;
		if (cancelling) {
			task.attachContext(activity);
		}
	}

	/**
	 * Forward to DriveTask to connect or disconnect its drive task.
	 */
	public static void refresh() { DriveTask.connectDriveTask(); }
	public static void resetExportState() { DriveTask.disconnectDriveTask(); }

	/**
	 * Returns true when DriveTask consumed the result. Otherwise it returns false, except in one
	 * case: request 6 with RESULT_OK but no data returns true early. A successful pick with a URI
	 * starts the export and returns false.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean result = true;
		if (!DriveTask.dispatchActivityResult(fragment.getActivity(), requestCode, resultCode, data)) {
			// 6 is the request code of the CSV document picker
			if (requestCode == 6 && resultCode == Activity.RESULT_OK) {
				if (data == null)
					return result;
				Uri uri = data.getData();

				// The dates and type are read from the shared settings at the moment the result
				// arrives.
				new CsvExportTask(fragment.getActivity(), inverter, uri, ExportSettings.getInstance().getStartDate(), ExportSettings.getInstance().getEndDate(), ExportSettings.getInstance().isDetailedExport()).execute();
			}
			result = false;
		}

		return result;
	}
}
