/*
 * Data-binding class for one system list row. It shows an InverterEntity's system name and
 * connection description in two text views. Setting the inverter, or invalidating, sets dirty bits
 * under the object's lock and requests a rebind. executeBindings later takes and clears those bits
 * and pushes the text. Bit 0x1 marks a new inverter and bit 0x2 a full refresh.
 */
package au.com.daldarex.solar.a.a;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.databinding.adapters.TextViewBindingAdapter;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import au.com.daldarex.solar.BR;
import au.com.daldarex.solar.R;
import au.com.daldarex.solar.android.entities.InverterEntity;

public class SystemListItemBinding extends ViewDataBinding
{
	private static final ViewDataBinding.IncludedLayouts sIncludes =
	null;

	private static final SparseIntArray sViewsWithIds;
	/**
	 * Views that have ids but no binding expressions map to binding slots 3 and 4. Slot 0 is the
	 * root, and slots 1 and 2 are the bound text views.
	 */
	static
	{
		sViewsWithIds = new SparseIntArray();
		sViewsWithIds.put(R.id.sysIcon, 3);
		sViewsWithIds.put(R.id.reorder, 4);
	}

	private final LinearLayout rootLayout;
	public final ImageView reorder;
	public final ImageView sysIcon;
	public final TextView systemName;
	public final TextView connectionDescription;
	private InverterEntity inverter;
	/**
	 * Starts at -1, with all bits set, until the constructor's invalidateAll call replaces it with
	 * 0x2.
	 */
	private long dirtyFlags = -1;

	public SystemListItemBinding(final DataBindingComponent bindingComponent, final View root)
	{
		// The 0 tells the base class that no observable fields are watched, which is why
		// onFieldChange reports no change.
		super(bindingComponent, root, 0);
		final Object[]bindings = mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds);
		rootLayout = ((LinearLayout)bindings[0]);
		rootLayout.setTag(null);
		reorder = ((ImageView)bindings[4]);
		sysIcon = ((ImageView)bindings[3]);
		systemName = ((TextView)bindings[1]);
		systemName.setTag(null);
		connectionDescription = ((TextView)bindings[2]);
		connectionDescription.setTag(null);

		setRootTag(root);
		// rebind dirty UI per data renders.
		invalidateAll();
	}

	@Override
	public void invalidateAll()
	{
		synchronized (this)
		{
			dirtyFlags = 0x2;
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

	public void setInverter(final InverterEntity inverter)
	{
		this.inverter = inverter;
		synchronized (this)
		{
			dirtyFlags |= 0x1;
		}
		notifyPropertyChanged(2);
		super.requestRebind();
	}

	@Override
	public boolean setVariable(final int variableId, final Object variable)
	{
		switch (variableId)
		{
		case BR.inverter:
			setInverter((InverterEntity)variable);
			return true;
		}
		// Any variable id other than BR.inverter returns false, telling the caller the value was
		// not applied.
		return false;
	}

	@Override
	protected boolean onFieldChange(final int localFieldId, final Object object, final int fieldId)
	{
		return false;
	}

	@Override
	protected void executeBindings()
	{
		// The flags are copied and zeroed under the lock. A change that arrives during binding
		// then sets fresh bits and is picked up by a later pass instead of being wiped.
		long dirtyFlags = 0;
		synchronized (this)
		{
			dirtyFlags = this.dirtyFlags;
			this.dirtyFlags = 0;
		}
		final InverterEntity currentInverter = inverter;
		String systemNameJavaLangStringnullInverterSystemName = null;
		String connectionDescriptionJavaLangStringnullConnConnectionDescription = null;

		// With a null inverter, both strings stay null, and the two text views are set to null,
		// which blanks the row.
		if (((dirtyFlags & 0x3) != 0) && (currentInverter != null))
		{
			// read inverter.connectionDescription
			connectionDescriptionJavaLangStringnullConnConnectionDescription = currentInverter.getConnectionDescription();
			// read inverter.systemName
			systemNameJavaLangStringnullInverterSystemName = currentInverter.getSystemName();
		}
		if ((dirtyFlags & 0x3) != 0)
		{
			TextViewBindingAdapter.setText(this.systemName, systemNameJavaLangStringnullInverterSystemName);
			TextViewBindingAdapter.setText(this.connectionDescription, connectionDescriptionJavaLangStringnullConnConnectionDescription);
		}
	}

	public static SystemListItemBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot)
	{
		return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
	}

	public static SystemListItemBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent)
	{
		return (SystemListItemBinding)DataBindingUtil.inflate(inflater, R.layout.system_list_item, root, attachToRoot, bindingComponent);
	}

	public static SystemListItemBinding bind(final View view, final DataBindingComponent bindingComponent)
	{
		// Accepts only a view tagged with this layout's generated tag. Any other view, including
		// one with no tag, throws a RuntimeException.
		if (!"layout/system_list_item_0".equals(view.getTag()))
		{
			throw new RuntimeException("view tag isn't correct on view:" + view.getTag());
		}
		return new SystemListItemBinding(bindingComponent, view);
	}
}
