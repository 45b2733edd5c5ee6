/*
 * Wires the CSV export card's holder to its layout. It finds each required view, casts it into the
 * holder's fields, and attaches click handlers for the start date, end date, unlock and export
 * controls, plus an item-selected handler on the export type spinner. The constructor keeps a
 * reference to every view that got a listener. unbind uses those references to detach the
 * listeners and to clear the holder's fields. Each binding can be unbound once.
 */
package au.com.daldarex.solar.android.cards;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;

public class CSVExportCard$InnerViewHolder_ViewBinding implements Unbinder {
  private CSVExportCard.InnerViewHolder target;

  /**
   * References to the views that carry listeners, kept here so unbind can remove the listeners.
   * The unlock and export buttons have no holder field, so these references are the only handle on
   * them.
   */
  private View viewStartDateLayout;

  private View viewEndDateLayout;

  private View viewExportType;

  private View viewUnlockFeaturesButton;

  private View viewCsvExportButton;

  public CSVExportCard$InnerViewHolder_ViewBinding(final CSVExportCard.InnerViewHolder target,
      View source) {
    this.target = target;

    View view;
    view = butterknife.internal.Utils.findRequiredView(source, R.id.startDateLayout, "field 'startDateLayout' and method 'startDateClick'");
    target.startDateLayout = butterknife.internal.Utils.castView(view, R.id.startDateLayout, "field 'startDateLayout'", LinearLayout.class);
    viewStartDateLayout = view;
    // The debouncing listener guards against several clicks in quick succession, for example
    // opening two date pickers from one double tap.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startDateClick();
      }
    });
    target.startDate = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.startDate, "field 'startDate'", TextView.class);
    target.startDateImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.startDateImage, "field 'startDateImage'", ImageView.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.endDateLayout, "field 'endDateLayout' and method 'endDateClick'");
    target.endDateLayout = butterknife.internal.Utils.castView(view, R.id.endDateLayout, "field 'endDateLayout'", LinearLayout.class);
    viewEndDateLayout = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.endDateClick();
      }
    });
    target.endDate = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.endDate, "field 'endDate'", TextView.class);
    target.endDateImage = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.endDateImage, "field 'endDateImage'", ImageView.class);
    target.exportTypeLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.exportTypeLayout, "field 'exportTypeLayout'", LinearLayout.class);
    view = butterknife.internal.Utils.findRequiredView(source, R.id.exportType, "field 'exportType' and method 'onItemSelected'");
    target.exportType = butterknife.internal.Utils.castView(view, R.id.exportType, "field 'exportType'", Spinner.class);
    // Only the selected position is passed on, because the holder's handler takes just an int.
    viewExportType = view;
    ((AdapterView<?>) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemSelected(p2);
      }

      // With no selection, the holder is not called and the export settings keep their last value.
      @Override
      public void onNothingSelected(AdapterView<?> p0) {
      }
    });
    target.exportBtnLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.exportButtonLayout, "field 'exportBtnLayout'", LinearLayout.class);
    target.requireProText = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.export_require_pro, "field 'requireProText'", TextView.class);
    target.unlockBtnLayout = butterknife.internal.Utils.findRequiredViewAsType(source, R.id.unlockFeaturesButtonLayout, "field 'unlockBtnLayout'", LinearLayout.class);
    // The unlock and export buttons are looked up only to attach click handlers; the holder has no
    // fields for them.
    view = butterknife.internal.Utils.findRequiredView(source, R.id.unlock_features_button, "method 'unlockFeatures'");
    viewUnlockFeaturesButton = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.unlockFeatures();
      }
    });
    view = butterknife.internal.Utils.findRequiredView(source, R.id.csv_export_button, "method 'export'");
    viewCsvExportButton = view;
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.export();
      }
    });
  }

  @Override
  public void unbind() {
    CSVExportCard.InnerViewHolder target = this.target;
    // The target is cleared first, so a repeated unbind throws instead of touching views that are
    // already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.startDateLayout = null;
    target.startDate = null;
    target.startDateImage = null;
    target.endDateLayout = null;
    target.endDate = null;
    target.endDateImage = null;
    target.exportTypeLayout = null;
    target.exportType = null;
    target.exportBtnLayout = null;
    target.requireProText = null;
    target.unlockBtnLayout = null;

    // Listeners are removed from the stored views so they no longer call into the released holder.
    viewStartDateLayout.setOnClickListener(null);
    viewStartDateLayout = null;
    viewEndDateLayout.setOnClickListener(null);
    viewEndDateLayout = null;
    ((AdapterView<?>) viewExportType).setOnItemSelectedListener(null);
    viewExportType = null;
    viewUnlockFeaturesButton.setOnClickListener(null);
    viewUnlockFeaturesButton = null;
    viewCsvExportButton.setOnClickListener(null);
    viewCsvExportButton = null;
  }
}
