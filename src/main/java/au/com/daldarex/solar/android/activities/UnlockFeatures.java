/*
 * Shows a dialog of purchasable features after each feature's store record has been refreshed in
 * the background. Each row shows its title, summary and price label while the feature is still
 * available. Otherwise it shows an unlocked summary and the row is disabled. Picking a row logs an
 * analytics event for that feature and starts the matching purchase, subscription or app-listing
 * flow through OSApplication.
 */
package au.com.daldarex.solar.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import au.com.daldarex.android.ProgressAsyncTask;
import au.com.daldarex.android.util.Analytics;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.OSApplication;
import au.com.daldarex.solar.android.util.AppUtils;

public class UnlockFeatures {


	/**
	 * Builds an ArrayAdapter over every UnlockFeature in declaration order, reusing row views
	 * through a holder stored in each view's tag.
	 */
	private static ArrayAdapter<UnlockFeature> createAdapter(final OSApplication application) {
		return new ArrayAdapter<UnlockFeature>(application,
				R.layout.feature_list_item, UnlockFeature.values()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LayoutInflater inflater = (LayoutInflater) application
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				final UnlockFeatures.UnlockFeature item = getItem(position);
				final ViewHolder holder;
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.feature_list_item, null);
					holder = new ViewHolder();
					holder.titleView = (TextView) convertView.findViewById(R.id.title);
					holder.summaryView = (TextView) convertView.findViewById(R.id.summary);
					holder.skuView = (TextView) convertView.findViewById(R.id.sku_details);
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}
				holder.titleView.setText(item.titleRes);
				// isEnabled doubles as the availability test, so unlocked rows are greyed out,
				// lose their price, and cannot be clicked in the dialog list.
				if (isEnabled(position)) {
					holder.summaryView.setText(item.summaryRes);
					holder.titleView.setEnabled(true);
					holder.summaryView.setEnabled(true);
					holder.skuView.setVisibility(View.VISIBLE);
					holder.skuView.setText(item.priceLabel(application));
				}
				else {
					holder.summaryView.setText(R.string.iap_feature_UNLOCKED);
					holder.titleView.setEnabled(false);
					holder.summaryView.setEnabled(false);
					holder.skuView.setVisibility(View.GONE);
				}
				return convertView;
			}

			@Override
			public boolean isEnabled(int position) {
				UnlockFeature feature = getItem(position);
				switch (feature) {
					case RemoveAds:
						return application.canRemoveAds();
					case PVOutputUploads:
						return !application.cancelIapCheck();
					case ExtendedData:
						return !application.hasExtendedData();
					case ProVersion:
						return !application.usesAds();
					default:
						return super.isEnabled(position);
				}
			}

			class ViewHolder {
				TextView titleView;
				TextView summaryView;
				TextView skuView;
			}
		}

				;
	}

	/**
	 * Runs restoreAll off the UI thread under a ProgressAsyncTask, then builds and shows the
	 * dialog when the task finishes, so the price labels read the refreshed records.
	 */
	public static void showUnlockDialog(final Activity activity) {
		final OSApplication application = (OSApplication) activity.getApplication();
		new ProgressAsyncTask<String, Void, Boolean>(activity) {

			@Override
			protected String getTaskName() {
				return "UnlockFeaturesProgress";
			}

			protected Boolean doInBackground(String... strings) {
				// Fills each constant's product record before the adapter reads priceLabel.
				UnlockFeature.restoreAll(application);
				return true;
			}

			@Override
			protected void onTaskFinished(Boolean result) {
				super.onTaskFinished(result);
				final ArrayAdapter<UnlockFeature> adapter = createAdapter(application);
				android.support.v7.app.AlertDialog.Builder dialogBuilder =
						new android.support.v7.app.AlertDialog.Builder(activity);
				dialogBuilder.setTitle(R.string.unlock_features_menu_str).
						setAdapter(adapter, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								UnlockFeature feature = adapter.getItem(which);
								// The unlock event is logged as soon as the row is picked, before
								// the matching flow is started.
								feature.unlock(application);
								switch (feature) {
									case RemoveAds:
										application.purchase(activity, application.getRemoveAdsSku());
										break;
									case PVOutputUploads:
										application.purchaseSubscription(activity,
												application.buildKeySuffix());
										break;
									case ExtendedData:
										application.purchase(activity,
												application.scheduleIapCheck());
										break;
									case ProVersion:
										AppUtils.openAppListing(activity);
										break;
								}
								dialog.dismiss();
							}
						});
				dialogBuilder.create().show();
			}

			// Routes onPostExecute to onTaskFinished, so the dialog is built on the UI thread
			// after doInBackground returns.
			protected void onPostExecute(Boolean result) {
			onTaskFinished(result);
			}
		}.execute();
	};

	/**
	 * Each constant holds its title and summary resources and a store record filled by restore.
	 * priceLabel formats that record, or returns an empty string when none is loaded.
	 */
	private enum UnlockFeature {
		RemoveAds(R.string.iap_feature_REMOVE_ADS, R.string.iap_feature_REMOVE_ADS_summary) {
			@Override
			protected void restore(OSApplication application) {
				RemoveAds.product = application.getRemoveAdsRecord();
			}

			@Override
			protected String priceLabel(Context context) {
				if (RemoveAds.product != null) {
					// Joins priceText and currency with a space, for example "4.99 AUD".
					return String.format("%s %s", RemoveAds.product.priceText, RemoveAds.product.currency);
				}
				else {
					return "";
				}
			}

			@Override
			protected void unlock(OSApplication application) {
				logUnlock(application.getRemoveAdsSku());
			}
		},
		ExtendedData(R.string.iap_feature_EXTENDED_DATA,
				R.string.iap_feature_EXTENDED_DATA_summary) {
			@Override
			protected void restore(OSApplication application) {
				ExtendedData.product = application.getExtendedDataRecord();
			}

			@Override
			protected String priceLabel(Context context) {
				if (ExtendedData.product != null) {
					return String.format("%s %s", ExtendedData.product.priceText, ExtendedData.product.currency);
				}
				else {
					return "";
				}
			}

			@Override
			protected void unlock(OSApplication application) {
				logUnlock(application.scheduleIapCheck());
			}
		},
		PVOutputUploads(R.string.iap_feature_PVOUTPUT_UPLOADS,
				R.string.iap_feature_PVOUTPUT_UPLOADS_summary) {
			@Override
			protected void restore(OSApplication application) {
				PVOutputUploads.product = application.getPvoUploads2Record();
			}

			@Override
			protected String priceLabel(Context context) {
				if (PVOutputUploads.product != null) {
					// Uses the iap_feature_PVOUTPUT_UPLOADS_price string as the format, with
					// priceText and then currency as its arguments.
					return String.format(context.getResources()
							.getString(R.string.iap_feature_PVOUTPUT_UPLOADS_price),
							PVOutputUploads.product.priceText, PVOutputUploads.product.currency);
				}
				else {
					return "";
				}
			}

			@Override
			protected void unlock(OSApplication application) {
				logUnlock(application.buildKeySuffix());
			}
		},
		ProVersion(R.string.preferences_pro_market_link,
				R.string.preferences_pro_market_link_summary) {
			@Override
			protected void restore(OSApplication application) {
				// No op.
			}

			@Override
			protected String priceLabel(Context context) {
				return "";
			}

			@Override
			protected void unlock(OSApplication application) {
				logUnlock("pro_version");
			}
		};

		private final int titleRes, summaryRes;
		/**
		 * Mutable per-constant state that persists between dialog openings; it stays null until
		 * restore sets it.
		 */
		private com.anjlab.android.iab.v3.SkuDetails product;

		static void logUnlock(String sku) {
			trackUnlock(sku);
		}

		UnlockFeature(int titleRes, int summaryRes) {
			this.titleRes = titleRes;
			this.summaryRes = summaryRes;
		}

		protected abstract void restore(OSApplication application);

		protected abstract String priceLabel(Context context);

		protected abstract void unlock(OSApplication application);

		private static void restoreAll(OSApplication application) {
			for (UnlockFeatures.UnlockFeature feature : values()) {
				feature.restore(application);
			}
		}

		private static void trackUnlock(String sku) {
			// Reports the given SKU together with the fixed strings UnlockFeaturesDialog and
			// unlockfeature and a value of 0L.
			Analytics.trackEvent("UnlockFeaturesDialog",
					"unlockfeature", sku, 0L);
		}
	}
}
