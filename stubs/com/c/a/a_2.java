// Stand-in for an unidentified third-party class (LIBRARIES.md section 17) that TutorialLauncher starts: (Activity), a(int, int, int, int), g(); it shows nothing.
package com.c.a;

import android.app.Activity;

public class a_2 {
    private final Activity activity;
    private int[] thresholds = new int[0];

    public a_2(Activity activity) {
        this.activity = activity;
    }

    /**
     * Keeps the four numbers the caller passes; what they count is not known.
     */
    public a_2 a(int first, int second, int third, int fourth) {
        thresholds = new int[] { first, second, third, fourth };
        return this;
    }

    /**
     * The unknown library would act here; the stand-in does nothing.
     */
    public void g() {
    }
}
