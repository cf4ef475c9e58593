package com.calviza.internetboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** A phone without root: the pom runs this class alone, with no su on the PATH. */
@RunWith(RobolectricTestRunner.class)
public class NoRootTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rootCheckWithoutSuDisablesThePatchButtons() throws Exception {
        File conf = tmp.newFile("sysctl.conf");
        tmp.newFile("sysctl.conf.BAK");
        String systemFile = MainActivityTest.useFile(conf.getPath());
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            for (int id : new int[] {R.id.ApplyPatch, R.id.removePatch, R.id.DeleteBackup}) {
                assertFalse(activity.findViewById(id).isEnabled());
            }
            assertTrue(activity.findViewById(R.id.noRootSpeed).isEnabled());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.textView2).getVisibility());
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Root access rejected"));
        } finally {
            MainActivityTest.useFile(systemFile);
        }
    }
}
