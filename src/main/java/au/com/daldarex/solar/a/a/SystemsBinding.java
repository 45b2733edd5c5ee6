/*
 * Data-binding class for the systems screen. It shows or hides the container layout according to
 * the SystemsAdapter's emptyState observable; the RecyclerView is mapped by id only. Setting the
 * view model, invalidating, or changing emptyState sets a dirty bit. executeBindings then re-reads
 * emptyState, re-registers its listener, and sets the container VISIBLE when the value is true and
 * GONE otherwise.
 */
package au.com.daldarex.solar.a.a;

import android.databinding.DataBindingComponent;
import android.databinding.DynamicUtil;
import android.databinding.ObservableField;
import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import au.com.daldarex.solar.BR;
import au.com.daldarex.solar.android.activities.SystemsAdapter;

public class SystemsBinding extends ViewDataBinding
{
	private static final ViewDataBinding.IncludedLayouts sIncludes =
	null;

	private static final SparseIntArray sViewsWithIds;
	static
	{
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(android.R.id.list, 2);
	}

	private final RelativeLayout rootLayout;
	public final RelativeLayout container;
	public final RecyclerView list;
	private SystemsAdapter viewModel;
	private long dirtyFlags = -1;

	public SystemsBinding(final DataBindingComponent bindingComponent, final View root)
	{
		// The 1 reserves one observed-field slot. Local field 0 is the emptyState observable
		// registered in executeBindings.
		super(bindingComponent, root, 1);
		final Object[]bindings = mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds);
		container = ((RelativeLayout)bindings[1]);
		container.setTag(null);
		list = ((RecyclerView)bindings[2]);
		rootLayout = ((RelativeLayout)bindings[0]);
		rootLayout.setTag(null);

		setRootTag(root);
		// rebind dirty UI per data renders.
		invalidateAll();
	}

	@Override
	public void invalidateAll()
	{
		synchronized (this)
		{
			// Bit 0x4 is the full-refresh bit. Bit 0x2 marks a new view model and bit 0x1 an
			// emptyState change.
			dirtyFlags = 0x4;
		}
		requestRebind();
	}

	@Override
	public boolean hasPendingBindings()
	{
		synchronized (this)
		{
			return dirtyFlags != 0;
		}
	}

	public void setViewModel(final SystemsAdapter viewModel)
	{
		this.viewModel = viewModel;
		synchronized (this)
		{
			dirtyFlags |= 0x2;
		}
		notifyPropertyChanged(1);
		super.requestRebind();
	}

	@Override
	public boolean setVariable(final int variableId, final Object variable)
	{
		switch (variableId)
		{
		case BR.viewModel:
			setViewModel((SystemsAdapter)variable);
			return true;
		}
		return false;
	}

	@Override
	protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId)
	{
		switch (localFieldId)
		{
		case 0:
			// Local field 0 is the emptyState observable, so its changes go to updateVisibility.
			return updateVisibility((ObservableField<Boolean>)object, fieldId);
		}
		return false;
	}

	private boolean updateVisibility(final ObservableField<Boolean> ViewModelEmptyStateGetB, final int fieldId)
	{
		// Field id 0 means the whole observable changed, which is how an ObservableField reports a
		// set; any other id is ignored.
		if (fieldId == 0)
		{
			synchronized (this)
			{
				dirtyFlags |= 0x1;
			}
			return true;
		}
		return false;
	}

	@Override
	protected void executeBindings()
	{
		long dirtyFlags = 0;
		synchronized (this)
		{
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
		final SystemsAdapter viewModel = this.viewModel;
		boolean viewModelEmptyStateGetB = false;
		int viewModelEmptyStateGetBViewVISIBLEViewGONE = 0;
		ObservableField<Boolean> viewModelEmptyState = null;

		if (((dirtyFlags & 0x7) != 0))
		{
			// read viewModel.emptyState
			viewModelEmptyState = (viewModel != null) ? viewModel.emptyState : null;
			// Registering on every pass moves the listener onto the current view model's
			// emptyState, or drops the listener when that is null.
			updateRegistration(0, viewModelEmptyState);

			// read DynamicUtil.safeUnbox(viewModel.emptyState.get())
			viewModelEmptyStateGetB = DynamicUtil.safeUnbox((viewModelEmptyState != null) ? viewModelEmptyState.get() : null);
			if((dirtyFlags & 0x7) != 0) {
					if(viewModelEmptyStateGetB) {
							dirtyFlags |= 0x10;
					} else {
							dirtyFlags |= 0x8;
					}
			}

				// read viewModel.emptyState.get() ? View.VISIBLE : View.GONE
				viewModelEmptyStateGetBViewVISIBLEViewGONE = viewModelEmptyStateGetB ? View.VISIBLE : View.GONE;
		}
		if ((dirtyFlags & 0x7) != 0)
		{
			this.container.setVisibility(viewModelEmptyStateGetBViewVISIBLEViewGONE);
		}
	}

	public static SystemsBinding bind(final View view, final DataBindingComponent bindingComponent)
	{
		if (!"layout/systems_0".equals(view.getTag()))
		{
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new SystemsBinding(bindingComponent, view);
	}
}
