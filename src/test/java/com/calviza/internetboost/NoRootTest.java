/*
 * Checks that MainActivity's root check runs off the main thread. It also checks that a refused su
 * disables the three patch buttons, shows the notice and toasts the refusal, while the speed-up
 * button stays usable. The file target/su-answered controls when su answers, and
 * MainActivityTest.useFile points FileName at the test's temporary sysctl.conf.
 */
package com.calviza.internetboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A phone whose owner refuses root: the pom runs this class alone, with src/test/bin/su first on the PATH. */
@RunWith(RobolectricTestRunner.class)
public class NoRootTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rootCheckWaitsOffTheMainThreadAndARefusalDisablesThePatchButtons() throws Exception {
        // Both files exist, as in MainActivityTest's su test where the three buttons end enabled,
        // so their being disabled here comes from the refusal.
        File conf = tmp.newFile("sysctl.conf");
        tmp.newFile("sysctl.conf.BAK");
        File answer = new File("target/su-answered");
        // Any answer file left from an earlier run is removed first, so su cannot answer before
        // the screen is checked.
        answer.delete();
        String systemFile = MainActivityTest.useFile(conf.getPath());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            View notice = activity.findViewById(R.id.textView2);
            // The screen is up while su still waits for its answer.
            assertEquals(View.INVISIBLE, notice.getVisibility());

            answer.createNewFile();
            // Up to 100 rounds of 100 ms, idling the main looper each time so that the update
            // posted by the background check can run.
            for (int i = 0; i < 100 && notice.getVisibility() != View.VISIBLE; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(View.VISIBLE, notice.getVisibility());
            for (int id : new int[] {R.id.ApplyPatch, R.id.removePatch, R.id.DeleteBackup}) {
                assertFalse(activity.findViewById(id).isEnabled());
            }
            assertTrue(activity.findViewById(R.id.noRootSpeed).isEnabled());
            assertEquals("Can't get root access or denied by user", ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally because FileName is static and outlives this test.
            MainActivityTest.useFile(systemFile);
        }
    }
}
