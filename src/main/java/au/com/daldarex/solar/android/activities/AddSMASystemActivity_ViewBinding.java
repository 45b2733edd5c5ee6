/*
 * Looks up the required ok and cancel views and attaches debouncing click listeners that forward
 * to AddSMASystemActivity's ok and cancel. unbind detaches both listeners and nulls the
 * references. Construction fails through findRequiredView if the layout lacks either id.
 */
package au.com.daldarex.solar.android.activities;

import android.view.View;

import au.com.daldarex.solar.R;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AddSMASystemActivity_ViewBinding
    implements Unbinder
{
    private AddSMASystemActivity    target;

    /**
     * Stored so that unbind can clear the listener on the exact view it was set on.
     */
    private View                    okView;
    private View                    cancelView;

    public AddSMASystemActivity_ViewBinding(
        AddSMASystemActivity        target,
        View                        source )
    {
        this.target = target;

        View view;
        view = Utils.findRequiredView( source, R.id.ok, "method 'ok'" );
        okView = view;
        // The debouncing listener drops a repeat tap that arrives before the first finishes, so ok
        // is not triggered twice by a quick double tap.
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void
            doClick( View clicked )
            {
                target.ok();
            }
        });
        view = Utils.findRequiredView( source, R.id.cancel, "method 'cancel'" );
        cancelView = view;
        view.setOnClickListener( new DebouncingOnClickListener()
        {
            @Override
            public void
            doClick( View clicked )
            {
                target.cancel();
            }
        });
    }

    @Override
    public void
    unbind()
    {
        // Calling unbind a second time throws because target has already been cleared.
        if ( target == null ) throw new IllegalStateException( "Bindings already cleared." );
        target = null;

        okView.setOnClickListener(null);
        okView = null;
        cancelView.setOnClickListener(null);
        cancelView = null;
    }
}
