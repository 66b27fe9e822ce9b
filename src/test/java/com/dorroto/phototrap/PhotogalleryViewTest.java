/*
 * Exercises the PhotogalleryView activity over real files written under the app's files directory,
 * reached either by a folder path or through a document tree served by the nested FolderProvider.
 * setUp points the photoDirConsole preference at that folder and makes AsyncTask background work
 * run inline, so each test writes files, opens the gallery, acts on buttons, pager pages or
 * dialogs, then idles the main looper before asserting. The written map keeps each file's size and
 * timestamp, so assertInStep can check that the gallery's five parallel arrays, its list adapter
 * and the disk agree after every deletion.
 */
package com.dorroto.phototrap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PhotogalleryViewTest {
    /**
     * FolderProvider is registered under this authority and the tree URI is built with it; the two
     * must match for the gallery's document queries to reach the provider.
     */
    private static final String AUTHORITY = "test.documents";
    private Application app;
    private SharedPreferences prefs;
    /**
     * Console root folder; camera folders such as cam1 and cam2 are created beneath it.
     */
    private File dir;
    // name -> {size, last modified}, as written
    private final Map<String, long[]> written = new HashMap<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        dir = new File(app.getFilesDir(), "console");
        // Stored before any activity is built, so both the console and the gallery read this
        // folder; the document-tree test later replaces it with a tree URI.
        prefs.edit().putString("photoDirConsole", dir.getPath()).apply();
        // The delete task's background step runs at once; its posts run on idle().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Writes the files of cam1, the first name the newest, each of its own size. */
    private void files(String... names) throws Exception {
        // mkdirs also creates dir itself the first time a test writes files.
        new File(dir, "cam1").mkdirs();
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, "cam1/" + names[i]);
            try (FileOutputStream out = new FileOutputStream(f)) {
                // Sizes grow by one byte per position, 10 bytes for the first name and 11 for the
                // next, so a size array that drifts out of step with the names fails the check.
                out.write(new byte[10 + i]);
            }
            // Each later name is one minute older than the one before it: for three names the
            // times are a fixed base, base minus 60000 ms and base minus 120000 ms, so the first
            // name is the newest.
            f.setLastModified(1_000_000_000_000L - i * 60_000L);
            // Records f.lastModified() after setting it rather than the requested value, so the
            // comparison uses whatever precision the file system kept.
            written.put(names[i], new long[]{10 + i, f.lastModified()});
        }
    }

    private PhotogalleryView open(Intent intent) {
        // setup runs create, start and resume; the idle that follows lets posted loading work
        // finish before the gallery is handed back.
        PhotogalleryView gallery = Robolectric.buildActivity(PhotogalleryView.class, intent).setup().get();
        idle();
        return gallery;
    }

    private PhotogalleryView open() {
        // The default intent names camera cam1 and gives its folder path directly, bypassing the
        // console.
        return open(new Intent(app, PhotogalleryView.class).putExtra("camname", "cam1").putExtra("path", dir.getPath() + "/cam1"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The five arrays hold exactly these files, in this order, entry for entry. */
    private void assertInStep(PhotogalleryView g, String... names) {
        // assertArrayEquals is order-sensitive, so this also checks the newest-first sort.
        assertArrayEquals(names, g.fileNames);
        assertEquals(names.length, g.displayNames.length);
        assertEquals(names.length, g.filePaths.length);
        assertEquals(names.length, g.fileSizes.length);
        assertEquals(names.length, g.modifiedTimes.length);
        for (int i = 0; i < names.length; i++) {
            // The display name is the text before the first dot, for example b for b.mp4.
            assertEquals(names[i].substring(0, names[i].indexOf('.')), g.displayNames[i]);
            assertTrue(g.filePaths[i].endsWith(names[i]));
            assertEquals(written.get(names[i])[0], g.fileSizes[i]);
            assertEquals(written.get(names[i])[1], g.modifiedTimes[i]);
        }
        // The list adapter must shrink together with the arrays.
        assertEquals(names.length, g.listView.getAdapter().getCount());
        // Every file ever written must exist on disk exactly when it is still listed, so a
        // deletion has to remove its own files and leave every other file in place.
        for (String name : written.keySet()) {
            assertEquals(name, java.util.Arrays.asList(names).contains(name), new File(dir, "cam1/" + name).exists());
        }
    }

    /** The thumbnail at offset on a page: page frame > grid > row > image. */
    private static View thumb(PhotogalleryView g, int page, int offset) {
        // Each page holds a view tagged "video" plus its page number; that view's parent is the
        // page frame, whose first child is the thumbnail grid.
        ViewGroup frame = (ViewGroup) g.viewPager.findViewWithTag("video" + page).getParent();
        // Two thumbnails a row in four-column mode or when a right page is shown, otherwise one.
        int perRow = g.fourColumnMode || g.hasRightPage ? 2 : 1;
        // The row is offset divided by perRow and the column the remainder: with two a row, offset
        // 3 is row 1, column 1.
        return ((ViewGroup) ((ViewGroup) frame.getChildAt(0)).getChildAt(offset / perRow)).getChildAt(offset % perRow);
    }

    private static void touchLayoutButton(PhotogalleryView g) {
        // A down and up pair at the same instant is dispatched instead of a click; the idle
        // afterwards lets the new layout be built.
        long now = SystemClock.uptimeMillis();
        g.thumbButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        g.thumbButton.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        idle();
    }

    private static void confirm() {
        // Taps OK on whichever dialog was shown last, which is the confirmation, and runs what it
        // posts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static View deleteMenuButton(PhotogalleryView g, int id) {
        // Opens the delete menu and returns one of its buttons from the menu dialog that
        // getDialogB hands back.
        g.findViewById(R.id.galleryDeleteMenu).performClick();
        return PhotogalleryView.getDialogB(g).findViewById(id);
    }

    @Test
    public void theConsoleOpensACameraFolderNewestFirstAndAnEmptyFolderShowsThePlaceholder() throws Exception {
        files("c.jpg", "b.mp4", "a.jpg");
        new File(dir, "cam2").mkdirs();
        // Two camera names separated by semicolons, the trailing one included; cam2's folder stays
        // empty.
        prefs.edit().putString("camNames", "cam1;cam2;").apply();
        Console console = Robolectric.buildActivity(Console.class).setup().get();
        PhotogalleryView[] galleries = new PhotogalleryView[2];
        for (int i = 0; i < 2; i++) {
            ((ListView) console.findViewById(R.id.cameraList)).performItemClick(null, i, i);
            // Picks the first entry of the dialog the camera row opened; the console then starts
            // the gallery for that camera, and open builds it from the captured intent.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            galleries[i] = open(shadowOf(console).getNextStartedActivity());
        }
        PhotogalleryView g = galleries[0];
        // Files were written c, b, a with c newest, so the gallery lists them in that order.
        assertInStep(g, "c.jpg", "b.mp4", "a.jpg");
        assertEquals(3, g.pagerAdapter.getCount());
        // A gallery with files has no pager background; only the empty one shows the placeholder
        // drawable.
        assertEquals(null, g.viewPager.getBackground());
        assertEquals(View.GONE, g.playButton.getVisibility());
        // Jumps without smooth scrolling to page 1, the video b.mp4, and idles so the play button
        // is updated for the new page.
        g.viewPager.setCurrentItem(1, false);
        idle();
        assertEquals(View.VISIBLE, g.playButton.getVisibility());
        // A video thumbnail carries its file's URI under the implay tag.
        assertEquals(Uri.fromFile(new File(dir, "cam1/b.mp4")), thumb(g, 1, 0).getTag(R.id.implay));

        PhotogalleryView empty = galleries[1];
        assertEquals(0, empty.fileNames.length);
        assertEquals(0, empty.pagerAdapter.getCount());
        assertEquals(R.drawable.nofotoport, shadowOf(empty.viewPager.getBackground()).getCreatedFromResId());
    }

    @Test
    public void theLayoutButtonCyclesPagesOf4And6TheListAndOneAPage() throws Exception {
        // Seven files: four a page gives two pages (4 + 3) and six a page also two (6 + 1), while
        // the list and one-a-page modes keep seven pages.
        files("a5.jpg", "a4.jpg", "a3.jpg", "a2.jpg", "a1.jpg", "a0.jpg", "b.jpg");
        PhotogalleryView g = open();
        // Expected page counts and button icons after each of four taps from the opening
        // one-a-page layout; each icon is the one for the layout the following tap leads to.
        int[] pages = {2, 2, 7, 7};
        int[] icons = {R.drawable.thumb6white, R.drawable.threelines, R.drawable.nothumbwhite, R.drawable.thumb4white};
        View list = g.findViewById(R.id.galleryListPanel);
        for (int i = 0; i < 4; i++) {
            touchLayoutButton(g);
            assertEquals(pages[i], g.pagerAdapter.getCount());
            assertEquals(icons[i], shadowOf(g.thumbButton.getDrawable()).getCreatedFromResId());
            // Only the third tap, the list mode, shows the list panel.
            assertEquals(i == 2, list.getVisibility() == View.VISIBLE);
        }
        // The loop ended in the one-a-page layout; these three taps pass through four and six a
        // page back to the list.
        touchLayoutButton(g);
        touchLayoutButton(g);
        touchLayoutButton(g);
        ListView names = g.listView;
        // Choosing row 5 leaves list mode, hides the panel and turns to page 5, since with one
        // file a page the page and the file index coincide.
        names.performItemClick(null, 5, 5);
        assertFalse(g.noThumbMode);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(5, g.viewPager.getCurrentItem());
    }

    @Test
    public void deletingTheCurrentPictureKeepsTheArraysInStep() throws Exception {
        files("c.jpg", "b.jpg", "a.jpg");
        PhotogalleryView g = open();
        // Page 1 is b.jpg, the middle file.
        g.viewPager.setCurrentItem(1, false);
        idle();
        g.findViewById(R.id.galleryDelete).performClick();
        // The view returned by getConstraintLayout is visible right after the tap; the idle that
        // follows runs the deletion's posted result, which leaves it invisible.
        assertEquals(View.VISIBLE, PhotogalleryView.getConstraintLayout(g).getVisibility());
        idle();
        assertInStep(g, "c.jpg", "a.jpg");
        assertEquals(2, g.pagerAdapter.getCount());
        assertEquals(View.INVISIBLE, PhotogalleryView.getConstraintLayout(g).getVisibility());
        // The toast is the count followed by a fixed phrase, even for a single file.
        assertEquals("1 files deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAPendingSelectionOnPagesOf4RemovesJustThoseFiles() throws Exception {
        files("f0.jpg", "f1.jpg", "f2.jpg", "f3.jpg", "f4.jpg", "f5.jpg");
        PhotogalleryView g = open();
        // One tap from the opening layout gives four thumbnails a page.
        touchLayoutButton(g);
        assertTrue(g.fourColumnMode);
        // Long-clicks toggle a pending mark: offsets 1 and 3 on page 0 are f1 and f3, offset 0 on
        // page 1 is f4, and offset 2 on page 0, f2, is marked then unmarked again, leaving three.
        thumb(g, 0, 1).performLongClick();
        thumb(g, 0, 3).performLongClick();
        thumb(g, 1, 0).performLongClick();
        thumb(g, 0, 2).performLongClick();
        thumb(g, 0, 2).performLongClick();
        assertEquals(3, PhotogalleryView.getPendingItems(g).size());
        // Panel rl101 is shown while any selection is pending and hidden once it is cleared.
        assertEquals(View.VISIBLE, g.findViewById(R.id.rl101).getVisibility());

        // With a selection pending, the same delete button removes the selected files instead of
        // the current one.
        g.findViewById(R.id.galleryDelete).performClick();
        idle();
        assertInStep(g, "f0.jpg", "f2.jpg", "f5.jpg");
        assertTrue(PhotogalleryView.getPendingItems(g).isEmpty());
        assertEquals(View.GONE, g.findViewById(R.id.rl101).getVisibility());
        assertEquals("3 files deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletingAfterBeforeAndAllAskFirstThenDeleteTheRange() throws Exception {
        files("f0.jpg", "f1.jpg", "f2.jpg", "f3.jpg", "f4.jpg", "f5.jpg");
        PhotogalleryView g = open();
        // Page 2 is f2; delete after removes it together with f0 and f1, the newer files ahead of
        // it in the list, three in all.
        g.viewPager.setCurrentItem(2, false);
        idle();
        deleteMenuButton(g, R.id.galleryDelAfter).performClick();
        AlertDialog menu = PhotogalleryView.getDialogB(g);
        // The action first asks for confirmation titled with the delafter string; the menu beneath
        // that dialog is closed once OK is pressed.
        assertEquals(g.getString(R.string.delafter), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        confirm();
        assertFalse(menu.isShowing());
        assertInStep(g, "f3.jpg", "f4.jpg", "f5.jpg");
        assertEquals("3 files deleted", ShadowToast.getTextOfLatestToast());

        // Now on f4, page 1 of f3, f4, f5; delete before removes f4 and the older f5, leaving f3.
        g.viewPager.setCurrentItem(1, false);
        idle();
        deleteMenuButton(g, R.id.galleryDelBefore).performClick();
        confirm();
        assertInStep(g, "f3.jpg");
        assertEquals("2 files deleted", ShadowToast.getTextOfLatestToast());

        // Delete all removes every remaining file, and the empty gallery shows the placeholder
        // again.
        deleteMenuButton(g, R.id.galleryDelAll).performClick();
        confirm();
        assertInStep(g);
        assertEquals(R.drawable.nofotoport, shadowOf(g.viewPager.getBackground()).getCreatedFromResId());
        assertEquals("1 files deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aVideoPlaysOnItsPageAndStopsWhenItIsDeleted() throws Exception {
        files("clip.mp4", "a.jpg");
        PhotogalleryView g = open();
        View clip = thumb(g, 0, 0);
        // Tapping the video thumbnail on page 0 starts playback in the player view tagged video0
        // and hides the thumbnail behind it.
        clip.performClick();
        idle();
        ExoPlayer player = PhotogalleryView.getMedia(g).player;
        StyledPlayerView view = (StyledPlayerView) g.viewPager.findViewWithTag("video0");
        assertSame(player, view.getPlayer());
        assertEquals(Uri.fromFile(new File(dir, "cam1/clip.mp4")), player.getCurrentMediaItem().localConfiguration.uri);
        assertTrue(player.getPlayWhenReady());
        assertTrue(PhotogalleryView.isVideoPrepared(g));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(View.INVISIBLE, clip.getVisibility());
        assertEquals(View.GONE, g.findViewById(R.id.rl100).getVisibility());
        // A one-element array, so the anonymous listener can record the release.
        boolean[] released = {false};
        player.addAnalyticsListener(new AnalyticsListener() {
            @Override
            public void onPlayerReleased(EventTime eventTime) {
                released[0] = true;
            }
        });

        // Deleting the playing video must release the player, clear the prepared flag and drop the
        // player reference before its page goes away.
        g.findViewById(R.id.galleryDelete).performClick();
        idle();
        assertTrue(released[0]);
        assertFalse(PhotogalleryView.isVideoPrepared(g));
        assertNull(PhotogalleryView.getMedia(g).player);
        assertInStep(g, "a.jpg");
        // Page 0 now holds a.jpg, so its video view is hidden.
        assertEquals(View.GONE, g.viewPager.findViewWithTag("video0").getVisibility());
    }

    @Test
    public void aDocumentTreeGalleryFindsTheCameraFolderAndDeletesThroughTheProvider() throws Exception {
        files("b.jpg", "a.jpg");
        // The folder preference becomes a tree URI whose document id is the console folder path,
        // so the gallery lists files only through FolderProvider.
        Robolectric.setupContentProvider(FolderProvider.class, AUTHORITY);
        prefs.edit().putString("photoDirConsole", DocumentsContract.buildTreeDocumentUri(AUTHORITY, dir.getPath()).toString()).apply();

        // No path extra: the gallery has to find cam1 by walking the tree from its root.
        PhotogalleryView g = open(new Intent(app, PhotogalleryView.class).putExtra("camname", "cam1"));
        assertTrue(PhotogalleryView.isSafDocument(g));
        assertInStep(g, "b.jpg", "a.jpg");
        // Because document ids are paths, the listed path equals the file's real path.
        assertEquals(new File(dir, "cam1/b.jpg").getPath(), g.filePaths[0]);

        g.findViewById(R.id.galleryDelete).performClick();
        idle();
        assertInStep(g, "a.jpg");
        assertEquals("1 files deleted", ShadowToast.getTextOfLatestToast());
    }

    /** A document tree over the files under a folder, as DocumentFile asks it; a document's id is its path. */
    public static class FolderProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The document id is the file path, so the file is rebuilt straight from the URI.
            File document = new File(DocumentsContract.getDocumentId(uri));
            MatrixCursor cursor = new MatrixCursor(projection);
            // URIs ending in /children list the folder's entries, any other URI describes the
            // document itself; every non-folder is reported as a JPEG and every entry as
            // deletable.
            for (File f : uri.getPath().endsWith("/children") ? document.listFiles() : new File[]{document}) {
                // Values are added by column name, and MatrixCursor's row builder skips columns
                // that are not in the projection, so any projection the caller asks for works.
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath()).add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "image/jpeg")
                        .add(Document.COLUMN_LAST_MODIFIED, f.lastModified()).add(Document.COLUMN_SIZE, f.length())
                        .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_DELETE);
            }
            return cursor;
        }

        // What DocumentsContract.deleteDocument sends.
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // Only the delete method is handled; the target URI arrives in the extras under "uri",
            // and its document id names the file to remove.
            if (method.equals("android:deleteDocument")) new File(DocumentsContract.getDocumentId(extras.getParcelable("uri"))).delete();
            return null;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The file is opened read-only whatever mode is asked for.
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
