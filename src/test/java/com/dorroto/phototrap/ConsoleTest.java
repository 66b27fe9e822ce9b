/*
 * Robolectric tests of the Console activity, which lists the cameras named in the "camNames"
 * preference, each backed by a folder of that name under the "photoDirConsole" directory. setUp
 * points that preference at a "console" folder in the app's files directory, and the file helper
 * builds camera folders holding empty files with chosen modification times. The tests check the
 * list titles, newest-file paths and row views, the five-item menu each camera opens with the
 * extras it passes on, the add button, and the "upgrade" action when billing gives no answer.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConsoleTest {
    private Application app;
    private SharedPreferences prefs;
    private File dir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dir = new File(app.getFilesDir(), "console");
        // The intents the console starts are expected to carry this same path as "path" and
        // "consoleDir".
        prefs.edit().putString("photoDirConsole", dir.getPath()).apply();
    }

    private File file(String camera, String name, long modified) throws Exception {
        // The camera name becomes the parent folder, which mkdirs creates when it is missing.
        File f = new File(dir, camera + "/" + name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        // The console picks each camera's file by these times, so the values set here decide which
        // file is shown.
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void listShowsEachCameraWithTheNewestFileOfItsFolder() throws Exception {
        file("cam1", "old.jpg", 1000000L);
        File newest = file("cam1", "new.jpg", 3000000L);
        File clip = file("Back_yard", "clip.mp4", 2000000L);
        // Registering a frame for the clip lets a thumbnail be taken from the video, which is why
        // its row is expected to hold a BitmapDrawable.
        ShadowMediaMetadataRetriever.addFrame(clip.getAbsolutePath(), 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // cam3 gets a folder with no files in it, which is expected to give the "dummy" path and
        // the app icon.
        new File(dir, "cam3").mkdirs();
        // The list ends with a semicolon, and the expected titles show that the trailing separator
        // adds no empty fourth camera.
        prefs.edit().putString("camNames", "cam1;Back_yard;cam3;").apply();

        Console console = Robolectric.buildActivity(Console.class).setup().get();
        // Titles follow the order in camNames, not the order of the file times.
        assertEquals(Arrays.asList("cam1", "Back_yard", "cam3"), console.titles);
        // In cam1, new.jpg at 3000000 beats old.jpg at 1000000; Back_yard holds only the clip, and
        // empty cam3 yields "dummy".
        assertEquals(Arrays.asList(newest.getAbsolutePath(), clip.getAbsolutePath(), "dummy"), console.filePaths);

        ListView list = console.findViewById(R.id.cameraList);
        View[] rows = new View[3];
        // Passing null as the recycled view makes the adapter inflate a new row for each position.
        for (int i = 0; i < 3; i++) rows[i] = list.getAdapter().getView(i, null, list);
        // The underscore in the folder name is shown as a space in the row title.
        assertEquals("Back yard", ((TextView) rows[1].findViewById(R.id.textView26)).getText().toString());
        // The play mark is expected only on the row whose newest file is a video.
        int[] play = {View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int i = 0; i < 3; i++) {
            ImageView image = rows[i].findViewById(R.id.imageView15);
            assertEquals(play[i], rows[i].findViewById(R.id.implay).getVisibility());
            // The first two rows show an image made from their files, while the empty camera falls
            // back to the phototrap_icon1 resource.
            if (i < 2) assertTrue(image.getDrawable() instanceof BitmapDrawable);
            else assertEquals(R.drawable.phototrap_icon1, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void aCameraOpensItsScreensAndAddingOpensTheAddScreen() {
        prefs.edit().putString("camNames", "cam1;").apply();
        Console console = Robolectric.buildActivity(Console.class).setup().get();
        ListView list = console.findViewById(R.id.cameraList);
        // The screens are listed in the order of the menu items, so index i is both the item
        // clicked and the expected target.
        Class<?>[] screens = {PhotogalleryView.class, Live.class, AddEditCamera.class, updatedbWithMMS.class, updatedbWithSmtp.class};
        for (int i = 0; i < screens.length; i++) {
            // The row is clicked again on each round so that getLatestAlertDialog returns a new
            // menu for this item.
            list.performItemClick(null, 0, 0);
            AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(5, shadowOf(menu).getItems().length);
            shadowOf(menu).clickOnItem(i);
            Intent started = shadowOf(console).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            assertEquals("cam1", started.getStringExtra("camname"));
            // Only the gallery gets a path, built as the console directory plus "/" plus the
            // camera name.
            if (i == 0) assertEquals(dir.getPath() + "/cam1", started.getStringExtra("path"));
            if (i == 2) {
                assertEquals("edit", started.getStringExtra("action"));
                assertEquals(dir.getPath(), started.getStringExtra("consoleDir"));
            }
        }

        console.findViewById(R.id.addCameraButton).performClick();
        Intent add = shadowOf(console).getNextStartedActivity();
        assertEquals(AddEditCamera.class.getName(), add.getComponent().getClassName());
        assertEquals("add", add.getStringExtra("action"));
        assertEquals(dir.getPath(), add.getStringExtra("consoleDir"));
    }

    @Test
    public void upgradeAsksBillingForTheConsoleProductsAndStaysUnpaidWithoutIt() {
        // The static instance is cleared so that the upgrade action has to create a new helper,
        // which the assertion below checks.
        BillingHelper.instance = null;
        Console console = Robolectric.buildActivity(Console.class,
                new Intent(app, Console.class).setAction("upgrade")).setup().get();
        // The billing result arrives through posted main-looper work, which runs only when the
        // test idles the looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(BillingHelper.instance);
        assertEquals(console.getString(R.string.billingfailed), ShadowToast.getTextOfLatestToast());
        // The default of true means this passes whether the flag was left unwritten or written as
        // true, but not if it was written false.
        assertTrue(prefs.getBoolean("notpaidconsole", true));
        assertEquals(null, shadowOf(console).getNextStartedActivity());
    }
}
