package au.com.daldarex.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * Abstract activity for redirecting to {@link CoreActivity}.
 * @param <C> the subclass of {@link CoreActivity}.
 */
public abstract class RedirectActivity<C extends CoreActivity> extends android.support.v7.app.AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the target and then finishes, so this activity does not stay on the back stack.
        final Intent intent = new Intent(this, getActivityClass());
        startActivity(intent);
        finish();
    }

    /**
     * Returns the {@link CoreActivity} class to redirect.
     * @return the {@link CoreActivity} class to redirect.
     */
    protected abstract Class<C> getActivityClass();
}
