/*
 * Holds a CoreActivity; runTutorial builds a com.c.a.a_2 on it, calls a with four numbers, then
 * calls g.
 */
package au.com.daldarex.android;

public class TutorialLauncher {
    private final CoreActivity activity;
    public TutorialLauncher(CoreActivity activity) {
        this.activity = activity;
    }

    void runTutorial() {
        final com.c.a.a_2 sv = new com.c.a.a_2(activity);
        sv.a(10, 14, 20, 28);
        sv.g();
    }
}
