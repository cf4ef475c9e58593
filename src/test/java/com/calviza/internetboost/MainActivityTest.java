/*
 * Drives MainActivity under Robolectric against a sysctl.conf and its .BAK copy in a temporary
 * folder. Before each test it swaps the activity's static FileName through reflection, and after
 * each test it puts the old value back. Each test builds the activity and presses its buttons with
 * click, which also runs queued main-looper work. It then checks the files on disk, the dialogs,
 * the toasts and which buttons are enabled.
 */
package com.calviza.internetboost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The jobs of MainActivity, run through the machine's own su, on a sysctl.conf in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh folder for each test, so conf and bak never carry over from another test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * FileName as it stood before the test; restoreFileName writes it back so that later tests and
     * NoRootTest, which share the static field, start from it.
     */
    private String systemFile;
    /**
     * Paths only: each test creates the files it needs, and a missing .BAK is itself a case, as in
     * remove without a backup.
     */
    File conf, bak;

    /** Points MainActivity's private FileName at another file and gives back the one it held. */
    static String useFile(String name) throws Exception {
        // FileName is read and written with a null target, so it must be static; setAccessible
        // lets the test reach it even though it is private.
        Field field = MainActivity.class.getDeclaredField("FileName");
        field.setAccessible(true);
        String old = (String) field.get(null);
        field.set(null, name);
        return old;
    }

    @Before
    public void pointAtTemporaryFolder() throws Exception {
        conf = new File(tmp.getRoot(), "sysctl.conf");
        bak = new File(tmp.getRoot(), "sysctl.conf.BAK");
        // The old path is kept so that @After can restore it even when the test fails.
        systemFile = useFile(conf.getPath());
    }

    @After
    public void restoreFileName() throws Exception {
        useFile(systemFile);
    }

    private MainActivity start() {
        // setup runs create, start and resume, so onResume's root check begins here too.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Starts on a patched sysctl.conf whose original stands in the .BAK. */
    private MainActivity startPatchedWithBackup() throws Exception {
        write(conf, "patched\n");
        write(bak, "original\n");
        return start();
    }

    private static void click(View view) {
        view.performClick();
        // Idling the main looper runs whatever the click posted, such as a dialog or toast, before
        // the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String read(File file) throws Exception {
        // Both helpers use UTF-8, so file contents compare exactly with the literal strings in the
        // tests.
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    @Test
    public void startShowsTheMainScreenWithItsFourButtons() {
        MainActivity activity = start();
        // ids and texts pair by index, so both arrays must keep the same length and order.
        int[] ids = {R.id.ApplyPatch, R.id.removePatch, R.id.DeleteBackup, R.id.noRootSpeed};
        int[] texts = {R.string.Patch, R.string.Patch_remove, R.string.Patch_deleteBkp, R.string.SpeedUp};
        for (int i = 0; i < ids.length; i++) {
            Button button = activity.findViewById(ids[i]);
            assertEquals(activity.getString(texts[i]), button.getText().toString());
        }
    }

    @Test
    public void warningShowsOnFirstStartUntilItsOkIsPressed() {
        MainActivity activity = start();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(activity.getString(R.string.warning_title), shadowOf(warning).getTitle().toString());
        ScrollView body = warning.findViewById(R.id.ScrollView01);
        assertEquals(activity.getString(R.string.dialog_warning_text),
                ((TextView) body.getChildAt(0)).getText().toString());

        // The negative button serves as the warning's OK; pressing it stores dialog=false in
        // misPreferencias.
        click(warning.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertFalse(activity.getSharedPreferences("misPreferencias", Context.MODE_PRIVATE)
                .getBoolean("dialog", true));

        // The second start reads the stored false and shows no warning, so the count stays at the
        // first start's one dialog.
        start();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void applyMovesTheOriginalAsideOnceAndAppendsThePatch() throws Exception {
        // PATCH is read by reflection so that the test follows whatever text the activity appends,
        // with the newline that follows it.
        Field field = MainActivity.class.getDeclaredField("PATCH");
        field.setAccessible(true);
        String patch = field.get(null) + "\n";
        write(conf, "original\n");
        MainActivity activity = start();
        Button apply = activity.findViewById(R.id.ApplyPatch);

        // On the first apply, original\n moves to the .BAK and conf ends up holding only the
        // patch, so the original is moved rather than kept under the patch.
        click(apply);
        assertEquals("original\n", read(bak));
        assertEquals(patch, read(conf));
        assertEquals("Patch Aplied", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.DeleteBackup).isEnabled());

        // On the second apply the .BAK already exists and still holds the original, and the patch
        // is added after the first one: P\n becomes P\nP\n.
        click(apply);
        assertEquals("original\n", read(bak));
        assertEquals(patch + patch, read(conf));
    }

    @Test
    public void applyToAFileThatRefusesWritesTellsOfTheMountProblem() throws Exception {
        // Even root cannot write /proc/version, as none can write /system while it is mounted read-only.
        useFile("/proc/version");
        click(start().findViewById(R.id.ApplyPatch));
        assertEquals("There was a problem with the Patch trying mounting /system partition",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeWithABackupAsksThenRestoresIt() throws Exception {
        MainActivity activity = startPatchedWithBackup();
        View remove = activity.findViewById(R.id.removePatch);

        click(remove);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.RestoreBk_title), shadowOf(dialog).getMessage().toString());
        // Declining leaves both files exactly as they were.
        click(dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
        assertEquals("patched\n", read(conf));
        assertTrue(bak.exists());

        click(remove);
        // Accepting copies the .BAK back over conf and deletes it; with no backup left, its delete
        // button turns off.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals("original\n", read(conf));
        assertFalse(bak.exists());
        assertEquals("Patch Removed", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.DeleteBackup).isEnabled());
    }

    @Test
    public void removeWithoutABackupAsksThenDeletesThePatchedFile() throws Exception {
        write(conf, "patched\n");
        MainActivity activity = start();

        click(activity.findViewById(R.id.removePatch));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.Backup_title), shadowOf(dialog).getMessage().toString());
        // With no .BAK there is nothing to restore, so accepting deletes conf outright and the
        // remove button turns off.
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(conf.exists());
        assertFalse(activity.findViewById(R.id.removePatch).isEnabled());
    }

    @Test
    public void deleteBackupRemovesItAndDisablesItsButton() throws Exception {
        MainActivity activity = startPatchedWithBackup();
        View delete = activity.findViewById(R.id.DeleteBackup);

        // Only the .BAK goes; conf keeps its patched text.
        click(delete);
        assertFalse(bak.exists());
        assertTrue(conf.exists());
        assertFalse(delete.isEnabled());
        assertEquals(activity.getString(R.string.Done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speedUpKillsTheBrowserThroughSu() throws Exception {
        // The pom's PS_FORMAT gives ps a phone's columns: user, PID, name.
        File browser = new File(tmp.getRoot(), "browser");
        // A copy of sleep named browser gives ps a process by that name, which lives 60 s unless
        // something kills it.
        Files.copy(new File("/bin/sleep").toPath(), browser.toPath());
        browser.setExecutable(true);
        Process process = new ProcessBuilder(browser.getPath(), "60").start();
        try {
            MainActivity activity = start();
            click(activity.findViewById(R.id.noRootSpeed));
            // waitFor returns true only if the process ended within 5 s, which means the click
            // killed it; destroy in finally stops it either way.
            assertTrue(process.waitFor(5, TimeUnit.SECONDS));
            assertEquals(activity.getString(R.string.SpeedUp_message), ShadowToast.getTextOfLatestToast());
        } finally {
            process.destroy();
        }
    }

    @Test
    public void rootCheckWithSuHidesTheNoticeAndLeavesTheButtonsToTheFiles() throws Exception {
        MainActivity activity = startPatchedWithBackup();
        // onResume checks root in the background; an empty log line means su answered uid 0.
        for (int i = 0; i < 100 && ShadowLog.getLogsForTag("InternetBooster").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals("", ShadowLog.getLogsForTag("InternetBooster").get(0).msg);
        // The check's UI update reaches the main thread after the log line, so the test waits a
        // little longer and then idles the looper to run it.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView2).getVisibility());
        for (int id : new int[] {R.id.ApplyPatch, R.id.removePatch, R.id.DeleteBackup}) {
            assertTrue(activity.findViewById(id).isEnabled());
        }
        // No toast at all means no refusal message was shown.
        assertNull(ShadowToast.getLatestToast());
    }
}
