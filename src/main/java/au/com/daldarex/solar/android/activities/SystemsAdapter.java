/*
 * Feeds a RecyclerView list of InverterEntity rows from an in-memory list and keeps an observable
 * empty flag in step with it for the bound layout. Each row binds its entity and shows a selected
 * or normal background. Tapping a row opens SystemActivity with the entity reloaded from the
 * database, touching its reorder handle starts a drag, and tapping its icon toggles
 * multi-selection. While a selection exists, a contextual action mode is shown whose delete item
 * confirms and then hands the selected entities to DeleteSystemTask. removeWithUndo drops a row at
 * once but deletes it in the background only if Undo is not used, and moveEntity swaps order
 * values in memory until saveOrder writes the changed ones to the database.
 */
package au.com.daldarex.solar.android.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.databinding.ObservableField;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import au.com.daldarex.android.ActivityHost;
import au.com.daldarex.android.util.UiUtils;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.a.a.SystemListItemBinding;
import au.com.daldarex.solar.a.a.SystemsBinding;
import au.com.daldarex.solar.android.DatabaseHelper;
import au.com.daldarex.solar.android.DeleteSystemTask;
import au.com.daldarex.solar.android.entities.InverterEntity;

import com.workplacesystems.utilsj.UtilsjException;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class SystemsAdapter extends RecyclerView.Adapter<SystemsAdapter.InverterViewHolder> {
	private final ActivityHost host;
	private final SystemsBinding repository;
	/**
	 * Set through setDragStartListener; the reorder handle calls it on every touch-down.
	 */
	private DragStartListener dragStartListener;
	/**
	 * Rows in display order, so indexes here are adapter positions; moveEntity keeps each entity's
	 * order value matched to its position.
	 */
	private final List<InverterEntity> entities = new ArrayList<>();
	private final Context context;

	/**
	 * Non-null only while the contextual action bar is showing; onDestroyActionMode and
	 * toggleSelection reset it to null.
	 */
	private ActionMode actionMode;
	/**
	 * Entities the user has selected; while it is non-empty, row taps toggle selection instead of
	 * opening a system.
	 */
	private List<InverterEntity> selectedEntities = new ArrayList<>();

	/**
	 * Read by the bound layout through setViewModel; true when entities holds no items.
	 */
	public final ObservableField<Boolean> emptyState = new ObservableField<>();


	SystemsAdapter(ActivityHost host, SystemsBinding repository) {
		this.context = host.getContext();
		this.host = host;
		this.repository = repository;

		// The list is still empty here, so the layout starts with emptyState set to true before it
		// is bound.
		updateEmptyState();
		repository.setViewModel(this);
	}

	private boolean isListEmpty() {
		return !entities.iterator().hasNext();
	}

	private void updateEmptyState() {
		emptyState.set(isListEmpty());
	}

	public void addEntities(Collection<InverterEntity> entities) {
		this.entities.addAll(entities);
		notifyDataSetChanged();
		updateEmptyState();
	}

	public void removeEntity(InverterEntity entity) {
		// indexOf relies on InverterEntity equality, and the position it finds is the one reported
		// to RecyclerView so that the right row animates out.
		int pos = entities.indexOf(entity);
		entities.remove(pos);
		notifyItemRemoved(pos);
		updateEmptyState();
	}

	public void clearEntities() {
		entities.clear();
		// invalidateAll makes the data binding re-evaluate its expressions on the next frame.
		repository.invalidateAll();
		notifyDataSetChanged();
		updateEmptyState();
	}

	@Override
	public int getItemCount() {
		return entities.size();
	}

	@Override
	public InverterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		SystemListItemBinding itemBinding = SystemListItemBinding.inflate(inflater, parent, false);
		return new InverterViewHolder(itemBinding);
	}

	@Override
	public void onBindViewHolder(final InverterViewHolder holder, int position) {
		final InverterEntity entity = entities.get(position);
		holder.binding.setInverter(entity);
		holder.bindEntity(entity);
		// Selected rows use the platform activated background and other rows use the theme's card
		// background; the attribute is resolved to a resource id through the theme, with 0 as the
		// fallback.
		final int[] attrs = {selectedEntities.contains(entity)
				? android.R.attr.activatedBackgroundIndicator : R.attr.card_bkgrnd};
		TypedArray a = context.obtainStyledAttributes(attrs);
		int resId = a.getResourceId(0, 0);
		holder.binding.getRoot().setBackgroundResource(resId);
		// A TypedArray must be recycled after use.
		a.recycle();
		holder.binding.getRoot().setActivated(selectedEntities.contains(entity));
		holder.setClickListener(new InverterViewHolder.OnItemClickListener() {
			@Override
			public void onItemClick() {
				// While anything is selected, a row tap extends or shrinks the selection instead
				// of navigating.
				if (hasSelection()) {
					toggleSelection(entity);
				}
				else {
					InverterEntity queriedEntity = null;
					DatabaseHelper helper = null;
					Dao<InverterEntity, Integer> dao = null;
					try {
						// The entity is reloaded by id so SystemActivity receives the stored row;
						// a missing row or any DAO error is rethrown unchecked.
						helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
						dao = helper.getInverterEntityDao();
						queriedEntity = dao.queryForSameId(entity);
						if (queriedEntity == null) {
							throw new IllegalStateException("InverterEntity for id " + entity.getId()
									+ "doesn't exist.");
						}
					}
					catch (Exception e) {
						throw new UtilsjException(e);
					}
					finally {
						// Calling releaseHelper only when getHelper succeeded keeps
						// OpenHelperManager's reference count balanced.
						if (helper != null) {
							OpenHelperManager.releaseHelper();
						}
					}
					Intent intent = new Intent(context, SystemActivity.class);
					intent.putExtra("inverter_entity", queriedEntity);
					context.startActivity(intent);
				}
			}
		});
		holder.binding.reorder.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//noinspection deprecation
				if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
					dragStartListener.startDrag(holder);
				}
				return false;
			}

		});
		holder.binding.sysIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			toggleSelection(entity);
			}
		});
	}

	/**
	 * Adds the entity to the selection or removes it, then redraws its row. On the first selection
	 * it starts the action mode, and on every change it sets the title to the count formatted into
	 * menu_selected, so two selected rows give a count of 2. When the selection becomes empty, it
	 * finishes the mode.
	 */
	private void toggleSelection(final InverterEntity entity) {
		if (selectedEntities.contains(entity)) {
			selectedEntities.remove(entity);
		}
		else {
			selectedEntities.add(entity);
		}
		final int pos = entities.indexOf(entity);
		notifyItemChanged(pos);
		if (hasSelection()) {
			if (actionMode == null) {
				actionMode = repository.getRoot().startActionMode(new ActionMode.Callback() {
					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						mode.getMenuInflater().inflate(R.menu.list_select, menu);
						TypedValue themeColour = new TypedValue();
						Resources.Theme theme = UiUtils.createTheme(context);
						theme.resolveAttribute(R.attr.colour_cab_ic_tint, themeColour, true);
						UiUtils.tintMenuIcons(menu,
								ContextCompat.getColor(repository.getRoot().getContext(), themeColour.resourceId));
						return true;
					}

					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						// Returning false tells the framework the menu was not changed.
						return false;
					}

					@Override
					public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
						if (item.getItemId() == R.id.delete) {
							TypedValue icon = new TypedValue();
							Resources.Theme theme = context.getTheme();
							theme.resolveAttribute(android.R.attr.alertDialogIcon, icon, true);
							android.support.v7.app.AlertDialog.Builder builder =
									new android.support.v7.app.AlertDialog.Builder(context);
							builder.setIcon(icon.resourceId)
									.setTitle(R.string.system_remove_system)
									.setMessage(R.string.are_you_sure).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// If nothing is selected when Yes is tapped, only the action
									// mode is finished.
									if (!selectedEntities.isEmpty()) {
										// Hands over an array copy of the current selection
										// together with this adapter and the mode.
										DeleteSystemTask.startWithActions(context, SystemsAdapter.this,
												mode, selectedEntities.toArray(new InverterEntity[0]));
									}
									else {
										mode.finish();
									}
								}
							}).setNegativeButton(R.string.no, null).show();
							return true;
						}
						return false;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						// Positions are collected before the selection is cleared, so each
						// deselected row can then be redrawn with its normal background.
						List<Integer> deselect = new ArrayList<>();
						for (InverterEntity e : selectedEntities) {
							deselect.add(entities.indexOf(e));
						}
						selectedEntities.clear();
						for (int i : deselect) {
							notifyItemChanged(i);
						}
						actionMode = null;
					}
				});
			}
			int count = selectedEntities.size();
			actionMode.setTitle(String.format(context.getResources().getString(R.string.menu_selected), count));
		}
		else if (actionMode != null) {
			// finish also triggers onDestroyActionMode, which clears the selection and resets the
			// field as well.
			actionMode.finish();
			actionMode = null;
		}
	}

	private boolean hasSelection() {
		return !selectedEntities.isEmpty();
	}

	/**
	 * Removes the row at position at once and shows a Snackbar. Undo puts the same entity back at
	 * the same index and scrolls the layout manager to it. Any other dismissal, such as a timeout
	 * or a swipe, starts a silent background delete.
	 */
	public void removeWithUndo(final RecyclerView.LayoutManager adapter, View view, int position) {
		final InverterEntity removed = entities.remove(position);
		notifyItemRemoved(position);
		updateEmptyState();
		final int finalPosition = position;
		Snackbar snackbar = Snackbar.make(view, R.string.deleted, Snackbar.LENGTH_LONG)
				.setAction(R.string.undo, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						entities.add(finalPosition, removed);
						notifyItemInserted(finalPosition);
						updateEmptyState();
						adapter.scrollToPosition(finalPosition);
					}
				}).addCallback(new Snackbar.Callback() {
					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						// DISMISS_EVENT_ACTION means Undo was tapped, so the entity is kept.
						if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
							DeleteSystemTask.startSilently(context, removed);
						}
					}
				}
				);
		UiUtils.applyBottomMargin(host, snackbar.getView());
		snackbar.show();
	}

	/**
	 * Moves one row by swapping neighbours one step at a time and exchanging their order values at
	 * each swap, so order values stay with positions. Example: moving from 0 to 2 with A, B and C
	 * at orders 10, 20 and 30 gives B, C and A with orders 10, 20 and 30. Always returns true.
	 */
	public boolean moveEntity(int fromPosition, int toPosition) {
		if (fromPosition < toPosition) {
			for (int i = fromPosition; i < toPosition; i++) {
				int temp = entities.get(i).getOrder();
				entities.get(i).setOrder(entities.get(i + 1).getOrder());
				entities.get(i + 1).setOrder(temp);

				Collections.swap(entities, i, i + 1);
			}
		}
		else {
			for (int i = fromPosition; i > toPosition; i--) {
				int temp = entities.get(i).getOrder();
				entities.get(i).setOrder(entities.get(i - 1).getOrder());
				entities.get(i - 1).setOrder(temp);

				Collections.swap(entities, i, i - 1);
			}
		}
		notifyItemMoved(fromPosition, toPosition);
		return true;
	}

	/**
	 * Writes order changes on a background thread. Each stored entity that equals one in the list
	 * gets the list's order value and is updated only if that value differs. Rows whose order
	 * already matches are removed from the fetched list, and stored rows not found in the list are
	 * left as they are.
	 */
	public void saveOrder() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				DatabaseHelper helper = null;
				try {
					helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
					Dao<InverterEntity, Integer> dao = helper.getInverterEntityDao();
					for (Iterator<InverterEntity> iter = dao.queryForAll().iterator(); iter.hasNext(); ) {
						InverterEntity entity = iter.next();
						int pos = entities.indexOf(entity);
						if (pos != -1) {
							InverterEntity dragged = entities.get(pos);
							if (dragged.getOrder() == entity.getOrder()) {
								iter.remove();
							}
							else {
								entity.setOrder(entities.get(pos).getOrder());
								dao.update(entity);
							}
						}
					}
				}
				catch (Exception e) {
					throw new UtilsjException(e);
				}
				finally {
					if (helper != null) {
						OpenHelperManager.releaseHelper();
					}
				}
				return null;
			}
		}.execute((Void) null);
	}

	void setDragStartListener(DragStartListener dragStartListener) {
		this.dragStartListener = dragStartListener;
	}

	public interface ItemStateListener {
		void onItemSelected();

		void onItemCleared();

		void onItemDropped();
	}

	public interface DragStartListener {
		void startDrag(RecyclerView.ViewHolder viewHolder);
	}


	/**
	 * Holds one row's binding, forwards row clicks to the listener set in onBindViewHolder, and
	 * dims itself while being dragged through ItemStateListener.
	 */
	public static class InverterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ItemStateListener {
		private SystemListItemBinding binding;
		private OnItemClickListener listener;

		public InverterViewHolder(SystemListItemBinding binding) {
			super(binding.getRoot());
			this.binding = binding;
			binding.getRoot().setOnClickListener(this);
			Context context = binding.getRoot().getContext();

			// Tints the reorder handle with the colour from the colour_inv_ic_tint theme
			// attribute, resolved once per holder.
			TypedValue colorId = new TypedValue();
			Resources.Theme theme = UiUtils.createTheme(context);
			theme.resolveAttribute(R.attr.colour_inv_ic_tint, colorId, true);
			int color = ContextCompat.getColor(context, colorId.resourceId);
			this.binding.reorder.setImageDrawable(UiUtils.getTintedDrawable(context,
					R.drawable.ic_reorder_black_24dp, color));
		}

		/**
		 * Picks the row icon. It uses the app icon when PVOutput is not configured, and the
		 * PVOutput icon when PVOutput is configured but the address is null or blank. Otherwise it
		 * draws a composite of both icons.
		 */
		private void bindEntity(InverterEntity entity) {
			if (entity.getAddress() == null || entity.getAddress().trim().equals("") || !entity.isPVOutputConfigured()) {
				if (!entity.isPVOutputConfigured()) {
					binding.sysIcon.setImageResource(R.mipmap.ic_launcher);
				}
				else {
					binding.sysIcon.setImageResource(R.drawable.pvoutput);
				}
				return;
			}
			// Combine the left half of the app icon with the right half of the PVOutput icon.
			Bitmap splitBitmapA, logo, pvo;
			try {
				Resources res = itemView.getContext().getResources();

				logo = BitmapFactory.decodeResource(res, R.mipmap.ic_launcher);
				pvo = BitmapFactory.decodeResource(res, R.drawable.pvoutput);

				splitBitmapA = Bitmap.createBitmap(logo.getWidth(), logo.getHeight(), Bitmap.Config.ARGB_8888);

				Canvas canvas = new Canvas(splitBitmapA);

				// Taking the app icon up to 2 px short of its middle and the PVOutput icon from 2
				// px past its middle leaves a 4-pixel clear gap in the centre. The canvas takes
				// the app icon's size, and the PVOutput half is scaled into it. Example: a
				// 96-pixel-wide icon gives source x ranges 0–46 and 50–96.
				Rect sourceLogoRec = new Rect(0, 0, logo.getWidth() / 2 - 2, logo.getHeight());
				Rect destLogoRec = new Rect(0, 0, splitBitmapA.getWidth() / 2 - 2, splitBitmapA.getHeight());

				canvas.drawBitmap(logo, sourceLogoRec, destLogoRec, null);


				Rect sourcePVORec = new Rect(pvo.getWidth() / 2 + 2, 0, pvo.getWidth(), pvo.getHeight());
				Rect destPVORec = new Rect(splitBitmapA.getWidth() / 2 + 2, 0, splitBitmapA.getWidth(), splitBitmapA.getHeight());

				canvas.drawBitmap(pvo, sourcePVORec, destPVORec, null);

			}
			catch (Exception e) {
				throw new UtilsjException(e);
			}
			binding.sysIcon.setImageBitmap(splitBitmapA);
		}

		@Override
		public void onItemSelected() {
			// Dims the row while it is being dragged; onItemCleared restores full opacity.
			itemView.setAlpha(0.75f);
		}

		@Override
		public void onItemCleared() {
			itemView.setAlpha(1.0f);
		}

		@Override
		public void onItemDropped() {
			// No op.
		}

		@Override
		public void onClick(View view) {
			if (listener != null) {
				listener.onItemClick();
			}
		}

		public void setClickListener(OnItemClickListener clickListener) {
			listener = clickListener;
		}

		public interface OnItemClickListener {
			void onItemClick();
		}
	}
}
