/*
 * Feeds a ViewPager with fragments and keeps each page's SavedState when its fragment is
 * destroyed, so the page comes back with its state when shown again. Three parallel lists indexed
 * by position (itemIds, savedStates and fragments) are remapped together in notifyDataSetChanged
 * by matching old and new ids, so a moved page keeps its fragment and state. instantiateItem and
 * destroyItem queue adds and removes on one lazily begun transaction that finishUpdate commits and
 * executes. setPrimaryItem gives menu visibility and the user-visible hint to the current page
 * only.
 */
package au.com.daldarex.solar.android.util;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.Fragment.SavedState;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implementation of {@link PagerAdapter} that
 * uses a {@link Fragment} to manage each page of the pager.
 * This class also handles saving and restoring of fragment's state.
 * <p>
 * The code is adapted from android.support.v4.app.FragmentStatePagerAdapter.
 * <p>
 * This version of the pager is more more useful for views with many
 * fragments, where we want to save their state when not needed while
 * still maintaining a reasonable set in memory. It behaves similarly to
 * {@link android.app.FragmentStatePagerAdapter}.
 * <p>
 * Subclasses must implement {@link #getItem(int)} to return an instance of
 * {@link Fragment} associated with the item at a given position.
 * <p>
 * Call {@link #notifyDataSetChanged()} when the list of fragments has changed to have the pager
 * views updated. If the new list of fragments represents a list of pages, changing to the new list
 * without altering the number of fragments will cause the pager to retain the same number of
 * fragments but they will be rebound to the underlying fragments based on position (fragment 1
 * moves to position 2 etc.). For a fragment list representing a list of pages (e.g. apps), this can
 * be overridden by implementing the item identification mechanism using {@link #getItemId(int)}. If
 * this a reordered list of the same fragments, the a 1:1 mapping should be used, if a new item
 * list, then use -1 for new items.
 */
public abstract class SavedStateFragmentPagerAdapter extends PagerAdapter {

	/**
	 * The {@link FragmentManager} used in {@link #SavedStateFragmentPagerAdapter(FragmentManager)}
	 * for the fragment management operations in this adapter.
	 */
	private final FragmentManager fragmentManager;

	/**
	 * The {@link FragmentTransaction} used in batching multiple fragment operations until
	 * {@link #finishUpdate(ViewGroup)} commits it.
	 */
	private FragmentTransaction currentTransaction = null;

	/**
	 * The IDs returned by {@link #getItemId(int)} for the current positions, used to move the saved
	 * states and fragments to their new positions when the data set changes.
	 */
	private long[] itemIds = new long[0];

	/**
	 * A copy of {@link SavedState}s provided by the {@link FragmentManager} when a {@link Fragment} is
	 * destroyed ({@link #destroyItem(ViewGroup, int, Object)}) so that it can be re-created via
	 * {@link #instantiateItem(ViewGroup, int)} and the state restored.
	 */
	private ArrayList<SavedState> savedStates = new ArrayList<>();

	/**
	 * The current instantiated fragments that is always in step with {@link #itemIds}.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<>();

	/**
	 * The fragment manage by this class that is setup via {@link #setPrimaryItem(ViewGroup, int,
	 * Object)} i.e. that is the primarily (current) fragment.
	 */
	private Fragment primaryFragment = null;

	/**
	 * Constructs an adapter that uses a {@link FragmentManager}.
	 *
	 * @param fragmentManager
	 * 		to manage the fragments in this adapter.
	 */
	public SavedStateFragmentPagerAdapter( FragmentManager fragmentManager ) {
		this.fragmentManager = fragmentManager;
		// getCount and getItemId run here, before any subclass constructor body, so they must not
		// depend on fields the subclass sets in its constructor.
		this.itemIds = new long[ getCount() ];
		for( int i = 0; i < itemIds.length; i++ )
			itemIds[ i ] = getItemId( i );
	}

	/**
	 * Return the {@link Fragment} associated with a specified position.
	 *
	 * @param position
	 * 		position of the item.
	 * @return Fragment
	 * 		associated with the position.
	 */
	public abstract Fragment getItem( int position );

	/**
	 * Simple implementation that assumes the ID of each item is 1:1 mapped with its current
	 * position. This is the most common scenario is a static list where the only updated involves
	 * configuration, style etc. Override it for lists where the ID should represent the data item
	 * and not the position (reusability).
	 *
	 * @param position
	 * 		to get an ID for.
	 * @return long
	 * 		a number whose value must be the same for items that are identical, including their
	 * 		ordering. For new items passed in by the new ArrayList then they can be -1.
	 */
	public long getItemId( int position ) {
		return position;
	}

	/**
	 * Overridden to implement dynamic changes (per {@link #itemIds}) to the list of {@link Fragment} in
	 * the pager.
	 */
	@Override
	public void notifyDataSetChanged() {

		// Remaps only when the id list differs; with the default position ids this happens only
		// when the count changes.
		long[] newItemIds = new long[ getCount() ];
		for( int i = 0; i < newItemIds.length; i++ )
			newItemIds[ i ] = getItemId( i );

		if( !Arrays.equals( itemIds, newItemIds ) ) {

			ArrayList<SavedState> newSavedStates = new ArrayList<>();
			ArrayList<Fragment> newFragments = new ArrayList<>();

			// For each old id, the first new position with the same id receives its saved state
			// and live fragment; ids that no longer appear keep the sentinel -2 and their state is
			// dropped. Example: old ids [0,1,2] and new ids [2,0] move entry 0 to position 1, move
			// entry 2 to position 0 and drop entry 1. Two old entries with the same id both target
			// the first match, so the later one wins.
			for( int i = 0; i < itemIds.length; i++ ) {
				int position = -2;
				for( int j = 0; j < newItemIds.length; j++ ) {
					if( itemIds[ i ] == newItemIds[ j ] ) {
						position = j;
						break;
					}
				}

				if( position >= 0 ) {
					if( i < savedStates.size() ) {
						SavedState fssi = savedStates.get( i );
						if( fssi != null ) {
							// The new lists are padded with nulls only up to the highest position
							// filled, so they can be shorter than getCount; instantiateItem and
							// destroyItem pad again on demand.
							while( newSavedStates.size() <= position ) {
								newSavedStates.add( null );
							}
							newSavedStates.set( position, fssi );
						}
					}
					if( i < fragments.size() ) {
						Fragment f = fragments.get( i );
						if( f != null ) {
							while( newFragments.size() <= position ) {
								newFragments.add( null );
							}
							newFragments.set( position, f );
						}
					}
				}
			}

			itemIds = newItemIds;
			savedStates = newSavedStates;
			fragments = newFragments;
		}

		// Called after the lists are swapped, so the pager sees the remapped state when it queries
		// the adapter.
		super.notifyDataSetChanged();
	}

	/**
	 * Nothing to prepare here; the transaction is begun lazily by instantiateItem or destroyItem.
	 */
	@Override
	public void startUpdate( ViewGroup view ) {
		// do nothing.
	}

	/**
	 * Return a {@link Fragment} currently at the position with which, if current, is returned (i.e. no
	 * need to create a new one) or a new one obtained via {@link #getItem(int)}. If its state was
	 * saved it is restored via the {@link SavedState}. In either case, it is added to the pager as part
	 * of a overall transaction.
	 *
	 * @param view
	 * 		the view containing the pager and hosting the fragment.
	 * @param position
	 * 		of the pager view for which to display the fragment.
	 * @return Fragment
	 * 		to instantiate for the specified position.
	 */
	@Override
	public Object instantiateItem( ViewGroup view, int position ) {

		// if we already have a fragment for this position, just return it.
		{
			Fragment fragment;
			// A live fragment at this slot is returned without joining any transaction.
			if( fragments.size() > position ) {
				fragment = fragments.get( position );
				if( fragment != null )
					return fragment;
			}
		}

		// if required start a new transaction for this view pager.
		if( currentTransaction == null )
			currentTransaction = fragmentManager.beginTransaction();

		// instantiate a fragment to display the item at the specified position.
		Fragment fragment = getItem( position );

		// restore the saved state for this fragment.
		if( savedStates.size() > position ) {
			// The saved state is applied before the fragment is added, because the fragment
			// manager accepts an initial saved state only for a fragment that is not yet added.
			SavedState fragmentSavedState = savedStates.get( position );
			if( fragmentSavedState != null )
				fragment.setInitialSavedState( fragmentSavedState );
		}

		while( fragments.size() <= position )
			fragments.add( null );

		// New pages start hidden from the menu and the user; setPrimaryItem turns both on for the
		// current page only.
		fragment.setMenuVisibility( false );
		fragment.setUserVisibleHint( false );
		fragments.set( position, fragment );
		// The add is only queued, with the pager's id as container; the fragment gets a view when
		// finishUpdate commits and executes the transaction.
		currentTransaction.add( view.getId(), fragment );

		// set the class loader of the fragment's saved state bundle so its contents can be restored.
		try {
			// Reads the support Fragment's private saved-state field by reflection. If the field
			// is missing or inaccessible, a warning is logged and the fragment is still returned.
			final Field fragment_savedstate = Fragment.class.getDeclaredField( "mSavedFragmentState" );
			fragment_savedstate.setAccessible( true );
			final Bundle savedFragmentState = (Bundle)fragment_savedstate.get( fragment );

			if( savedFragmentState != null ) {
				// add this app to the class loader for this deserialising this bundle.
				savedFragmentState.setClassLoader( Fragment.class.getClassLoader() );
			}
		}
		catch( final Exception e ) {
			Log.w( "FragmentStatePagerAdapter", "Could not get mSavedFragmentState field: " + e );
		}
		return fragment;
	}

	/**
	 * Destroys the specified {@link Fragment} at the specified position in the view pager but first
	 * saves its {@link SavedState} from {@link FragmentManager} so that it can be
	 * restored when instantiated via {@link #instantiateItem(ViewGroup, int)}.
	 *
	 * @param view
	 * 		pager containing the fragment.
	 * @param position
	 * 		of the fragment.
	 * @param object
	 * 		the fragment to destroy.
	 */
	@Override
	public void destroyItem( ViewGroup view, int position, Object object ) {
		Fragment fragment = (Fragment)object;

		// if required start a new transaction for this view pager.
		if( currentTransaction == null )
			currentTransaction = fragmentManager.beginTransaction();

		// get the position in case it has changed.
		position = fragments.indexOf( fragment );

		if( position >= 0 ) {
			while( savedStates.size() <= position )
				savedStates.add( null );
			{
				// The state is captured before the queued remove, while the fragment is still
				// attached to the manager. The slot is then cleared so the next instantiateItem
				// rebuilds the page from this state.
				SavedState fragmentSavedState = fragmentManager.saveFragmentInstanceState( fragment );
				savedStates.set( position, fragmentSavedState );
			}
			fragments.set( position, null );
		}

		currentTransaction.remove( fragment );
	}

	@Override
	public void setPrimaryItem( ViewGroup view, int position, Object object ) {
		// sets the supplied fragment as the primary one for this pager.
		Fragment fragment = (Fragment)object;
		// The identity check avoids toggling flags when the pager repeats the same primary item; a
		// null object just clears the previous primary.
		if( fragment != primaryFragment ) {
			if( primaryFragment != null ) {
				primaryFragment.setMenuVisibility( false );
				primaryFragment.setUserVisibleHint( false );
			}
			if( fragment != null ) {
				fragment.setMenuVisibility( true );
				fragment.setUserVisibleHint( true );
			}
			primaryFragment = fragment;
		}
	}

	/**
	 * Executes the {@link #currentTransaction} and then also the pending transactions that may have
	 * been partially executed by {@link #currentTransaction}.
	 *
	 * @param view
	 * 		pager to finish updating.
	 */
	@Override
	public void finishUpdate( ViewGroup view ) {
		if( currentTransaction != null ) {
			// commitAllowingStateLoss lets the commit go through even after the host's state was
			// saved. executePendingTransactions then runs it at once, so new fragments have views
			// before the pager calls isViewFromObject.
			currentTransaction.commitAllowingStateLoss();
			currentTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject( View view, Object object ) {
		// A fragment whose transaction has not run yet has a null view, so it matches no page
		// view.
		return ( (Fragment)object ).getView() == view;
	}
}
