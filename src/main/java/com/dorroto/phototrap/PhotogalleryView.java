/*
 * Lists one camera's files from a plain folder or from a document tree, sorts them newest first
 * into parallel arrays, and shows them in a ViewPager whose adapter builds pages of 1, 4 or 6
 * items, or in a ListView of names. The mode flags decide columns(), and applyLayout sets the
 * adapter again so every page is rebuilt for the new count. refreshBars reads the current page
 * plus selectedOffset to fill the info line, the selection count and the play button. Long presses
 * gather items into pendingItems, which the delete tasks reach through the static accessors. Video
 * goes through one shared MediaHelper whose player exists while videoPrepared is true, and
 * stopVideo runs on every page change, layout change and destroy.
 */
package com.dorroto.phototrap;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.documentfile.provider.DocumentFile;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.io.File;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A camera's pictures and videos, newest first: one a page, pages of 4 or 6 thumbnails, or a list
 * of names. Opened with extra "camname", plus "path" when the console folder is a plain folder;
 * without "path" the camera's folder is looked up under the document tree of "photoDirConsole".
 */
public class PhotogalleryView extends AppCompatActivity {
    // Kept in step, one entry a file: name, name shown, path (document id in a document tree),
    // size in bytes, last modified time.
    String[] fileNames, displayNames, filePaths;
    long[] fileSizes, modifiedTimes;
    // The camera's folder, or the document tree holding the camera folders.
    String consoleDir;
    private String camName;
    /**
     * safDocument is true when no "path" extra came; loading, set through setLoading, makes the
     * layout button and both delete buttons do nothing; videoPrepared is true from prepareVideo
     * until stopVideo releases the player.
     */
    private boolean safDocument, loading, videoPrepared;
    private DocumentFile rootDocument;
    CustomViewPager viewPager;
    GalleryPagerAdapter pagerAdapter;
    ListView listView;
    // Layouts: pages of 4 (fourColumnMode), of 6 (hasRightPage), the list of names (noThumbMode),
    // else one file a page.
    boolean fourColumnMode, noThumbMode;
    Boolean hasRightPage = false;
    ImageButton thumbButton;
    /**
     * Both listeners act only on ACTION_UP and return true, so each touch is consumed and acts
     * once.
     */
    View.OnTouchListener touchListener, bigImageTouchListener;
    ImageView fullImage, playButton;
    View controlsLayout2;
    private TextView pageTitleView, infoView, selectedView;
    private ConstraintLayout constraintLayout;
    private AlertDialog dialogB;
    // Items chosen by long press: {name, index of the page's first item, offset on the page},
    // highest index first so that deleting them one by one never shifts one still to come.
    private final ArrayList<String[]> pendingItems = new ArrayList<>();
    /**
     * selectedOffset is the chosen item's place on the current page, from 0 to columns() - 1; a
     * page change or a data change sets it back to 0.
     */
    private int orientation, selectedOffset;
    private StyledPlayerView playerView;
    /**
     * One player and one surface serve every page, so only one video plays at a time.
     */
    private final MediaHelper media = new MediaHelper();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photogallery);
        // The "camname" extra is required: it names the subfolder looked up in a document tree and
        // is used for the title with underscores shown as spaces.
        camName = getIntent().getStringExtra("camname");
        getSupportActionBar().setTitle(camName.replace("_", " "));
        String path = getIntent().getStringExtra("path");
        safDocument = path == null;
        // In document mode consoleDir is the tree URI string saved under "photoDirConsole", and
        // each file path is a document id inside it; otherwise it is the folder path and paths are
        // absolute file paths.
        consoleDir = safDocument ? PreferenceManager.getDefaultSharedPreferences(this).getString("photoDirConsole", "") : path;
        orientation = getResources().getConfiguration().orientation;

        viewPager = findViewById(R.id.galleryPager);
        listView = findViewById(R.id.galleryList);
        fullImage = findViewById(R.id.galleryFullImage);
        playButton = findViewById(R.id.implay);
        controlsLayout2 = findViewById(R.id.galleryControls);
        thumbButton = findViewById(R.id.galleryThumbButton);
        constraintLayout = findViewById(R.id.galleryProgress);
        pageTitleView = findViewById(R.id.galleryProgressText);
        infoView = findViewById(R.id.galleryInfo);
        selectedView = findViewById(R.id.gallerySelected);

        // Runs before the adapters are set, since both read fileNames and a null array would break
        // getCount and the list.
        loadFiles();
        // List positions equal array indices because both come from fileNames; in list mode both
        // grid flags are already false, so a click on position 7 opens page 7 with one file a
        // page.
        listView.setAdapter(new ArrayAdapter<>(this, R.layout.listview_item, fileNames));
        listView.setOnItemClickListener((parent, view, position, id) -> {
            noThumbMode = false;
            applyLayout(position);
        });
        if (fileNames.length == 0) {
            // An empty folder gets a placeholder background chosen by orientation, and the pager
            // then has no pages.
            viewPager.setBackgroundResource(orientation == Configuration.ORIENTATION_PORTRAIT ? R.drawable.nofotoport : R.drawable.nofotoland);
        }
        pagerAdapter = new GalleryPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Fires on notifyDataSetChanged, which stopVideo and deletions call, so the info line and
        // play button follow the rebuilt pages.
        pagerAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // After a deletion the page may hold fewer files.
                selectedOffset = 0;
                refreshBars();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Swiping hides the enlarged image and stops any video, since both belong to the page
            // being left.
            @Override
            public void onPageSelected(int position) {
                selectedOffset = 0;
                fullImage.setVisibility(View.GONE);
                stopVideo();
                refreshBars();
            }
        });

        // Each touch of the layout button moves on: one a page, 4, 6, the list, one a page again.
        touchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP && !loading) {
                // The absolute index is taken before the flags change so the same file stays in
                // view: on page 2 of 4 with offset 3 it is 11, and in the 6 layout that becomes
                // page 1, offset 5.
                int first = viewPager.getCurrentItem() * columns() + selectedOffset;
                if (noThumbMode) noThumbMode = false;
                else if (fourColumnMode) {
                    fourColumnMode = false;
                    hasRightPage = true;
                } else if (hasRightPage) {
                    hasRightPage = false;
                    noThumbMode = true;
                } else fourColumnMode = true;
                applyLayout(first);
            }
            return true;
        };
        thumbButton.setOnTouchListener(touchListener);
        // Toggles both control bars on a finger lift.
        bigImageTouchListener = (v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) toggleControls();
            return true;
        };
        // The enlarged image from a grid tap closes when tapped.
        fullImage.setOnClickListener(v -> v.setVisibility(View.GONE));

        findViewById(R.id.galleryDelete).setOnClickListener(v -> {
            // Deleting does nothing while a task is running or when there are no files.
            if (loading || fileNames.length == 0) return;
            // Mode 0: the current item; a mode above 1: the pending selection.
            if (pendingItems.isEmpty()) new PhotogalleryView$DeleteTask(this, false, 0, selectedOffset, null).execute();
            else new PhotogalleryView$DeleteTask(this, false, 2, 0, null).execute();
        });
        findViewById(R.id.galleryDeleteMenu).setOnClickListener(v -> {
            if (loading || fileNames.length == 0) return;
            View menu = getLayoutInflater().inflate(R.layout.gallery_delete, null);
            // These listeners keep the selectedOffset from the moment the menu opens, so taps on
            // the page afterwards do not change which item they start from.
            menu.findViewById(R.id.galleryDelBefore).setOnClickListener(new PhotogalleryView$DeleteBeforeClickListener(this, selectedOffset, 0, false));
            menu.findViewById(R.id.galleryDelAfter).setOnClickListener(new PhotogalleryView$DeleteAfterClickListener(this, selectedOffset, 0, false));
            menu.findViewById(R.id.galleryDelAll).setOnClickListener(b -> new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorners).setTitle(R.string.gallerydelallask).setPositiveButton("Ok", (dialog, which) -> {
                // dialogB is set at the end of this click handler, before any menu button can be
                // pressed, so here it is this menu.
                dialogB.dismiss();
                // Everything from the newest file on.
                viewPager.setCurrentItem(0, false);
                deleteRange(this, 0, 0, true, "before");
            }).setNegativeButton(R.string.cancel, null).show());
            dialogB = new AlertDialog.Builder(this, R.style.AlertDialogRoundedCorners).setView(menu).show();
        });
        // Fills the info line for the first file, or leaves it blank when there are none.
        refreshBars();
    }

    @Override
    protected void onDestroy() {
        // The player and its surface are released before the activity goes.
        stopVideo();
        super.onDestroy();
    }

    /**
     * Collects rows of {name, path or document id, size, time}, skipping folders. A missing camera
     * subfolder, or a folder that listFiles cannot read (null), gives an empty gallery rather than
     * an error.
     */
    private void loadFiles() {
        ArrayList<Object[]> rows = new ArrayList<>();
        if (safDocument) {
            rootDocument = DocumentFile.fromTreeUri(this, Uri.parse(consoleDir));
            DocumentFile camDir = rootDocument.findFile(camName);
            for (DocumentFile f : camDir == null ? new DocumentFile[0] : camDir.listFiles()) {
                if (!f.isDirectory()) rows.add(new Object[]{f.getName(), DocumentsContract.getDocumentId(f.getUri()), f.length(), f.lastModified()});
            }
        } else {
            File[] files = new File(consoleDir).listFiles();
            for (File f : files == null ? new File[0] : files) {
                if (f.isFile()) rows.add(new Object[]{f.getName(), f.getAbsolutePath(), f.length(), f.lastModified()});
            }
        }
        // Sorts descending by last-modified time, so index 0 is the newest file and higher indices
        // are older.
        rows.sort((a, b) -> Long.compare((Long) b[3], (Long) a[3]));
        fileNames = new String[rows.size()];
        displayNames = new String[rows.size()];
        filePaths = new String[rows.size()];
        fileSizes = new long[rows.size()];
        modifiedTimes = new long[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            fileNames[i] = (String) rows.get(i)[0];
            int dot = fileNames[i].lastIndexOf('.');
            // Only the last extension is cut, and a name whose only dot is its first character
            // stays whole: "IMG_1.jpg" shows as "IMG_1", ".nomedia" as ".nomedia".
            displayNames[i] = dot > 0 ? fileNames[i].substring(0, dot) : fileNames[i];
            filePaths[i] = (String) rows.get(i)[1];
            fileSizes[i] = (Long) rows.get(i)[2];
            modifiedTimes[i] = (Long) rows.get(i)[3];
        }
    }

    int columns() {
        // Four-column mode wins over the 6 layout; with neither flag set, which includes list
        // mode, a page holds one file.
        return fourColumnMode ? 4 : hasRightPage ? 6 : 1;
    }

    boolean isVideo(int index) {
        // The type is guessed from the name's extension alone, so an unknown extension counts as
        // not a video.
        String mimeType = URLConnection.guessContentTypeFromName(fileNames[index]);
        return mimeType != null && mimeType.startsWith("video");
    }

    Uri fileUri(int index) {
        return safDocument ? DocumentsContract.buildDocumentUriUsingTree(rootDocument.getUri(), filePaths[index]) : Uri.fromFile(new File(filePaths[index]));
    }

    Bitmap loadBitmap(int index, int sampleSize) {
        try {
            // Videos ignore sampleSize: in document mode there is no thumbnail (null), otherwise a
            // MINI_KIND frame is made from the file path.
            if (isVideo(index)) {
                return safDocument ? null : ThumbnailUtils.createVideoThumbnail(filePaths[index], MediaStore.Images.Thumbnails.MINI_KIND);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inSampleSize shrinks each side by the factor: 2 gives half width and height, 8 an
            // eighth, which keeps grid thumbnails small in memory.
            options.inSampleSize = sampleSize;
            if (!safDocument) return BitmapFactory.decodeFile(filePaths[index], options);
            try (InputStream in = getContentResolver().openInputStream(fileUri(index))) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Shows the layout the mode flags say, on the page holding the file at index.
    private void applyLayout(int index) {
        // The player is released first, since the pages holding it are about to be rebuilt.
        stopVideo();
        thumbButton.setImageResource(noThumbMode ? R.drawable.nothumbwhite : fourColumnMode ? R.drawable.thumb6white : hasRightPage ? R.drawable.threelines : R.drawable.thumb4white);
        findViewById(R.id.galleryListPanel).setVisibility(noThumbMode ? View.VISIBLE : View.GONE);
        fullImage.setVisibility(View.GONE);
        // Setting the same adapter again makes the pager rebuild its pages and read getCount for
        // the new column count.
        viewPager.setAdapter(pagerAdapter);
        // Negative indices count as 0; index 11 with 6 columns opens page 1 with offset 5.
        viewPager.setCurrentItem(Math.max(index, 0) / columns(), false);
        selectedOffset = Math.max(index, 0) % columns();
        refreshBars();
    }

    private void refreshBars() {
        // Clamped to the last file because the last page may be part-filled or a deletion may have
        // shortened the arrays: with 10 files, page 2 of 4 at offset 3 gives 11, shown as 9. With
        // no files it is -1 and the line is blank.
        int index = Math.min(viewPager.getCurrentItem() * columns() + selectedOffset, fileNames.length - 1);
        infoView.setText(index < 0 ? "" : (index + 1) + "/" + fileNames.length + "  " + displayNames[index] + "  "
                + DateFormat.getDateTimeInstance().format(new Date(modifiedTimes[index])) + "  " + Formatter.formatShortFileSize(this, fileSizes[index]));
        selectedView.setText(getString(R.string.galleryselected, pendingItems.size()));
        findViewById(R.id.rl101).setVisibility(pendingItems.isEmpty() ? View.GONE : View.VISIBLE);
        // The play button shows only one file a page, outside list mode, for a video that is not
        // already playing.
        playButton.setVisibility(columns() == 1 && !noThumbMode && index >= 0 && isVideo(index) && !videoPrepared ? View.VISIBLE : View.GONE);
    }

    private void toggleControls() {
        // If either bar is hidden, all three groups are shown; only when both are visible are they
        // all hidden, so a half-shown state first becomes fully shown.
        boolean show = controlsLayout2.getVisibility() != View.VISIBLE || findViewById(R.id.rl100).getVisibility() != View.VISIBLE;
        controlsLayout2.setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl100).setVisibility(show ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl102).setVisibility(show ? View.VISIBLE : View.GONE);
    }

    boolean isPending(int index) {
        for (String[] item : pendingItems) {
            // Items are matched by page start plus offset, stored as strings, so an item is found
            // again whatever layout is current.
            if (Integer.parseInt(item[1]) + Integer.parseInt(item[2]) == index) return true;
        }
        return false;
    }

    // Long press: adds the item to the pending selection, or takes it out again.
    void togglePending(int pageStart, int offset) {
        // The list stays sorted by index, highest first: the loop stops at the first smaller index
        // and inserts there, so adding 7 to {9, 5} gives {9, 7, 5}.
        int index = pageStart + offset, at = 0;
        for (; at < pendingItems.size(); at++) {
            int other = Integer.parseInt(pendingItems.get(at)[1]) + Integer.parseInt(pendingItems.get(at)[2]);
            if (other == index) {
                pendingItems.remove(at);
                refreshBars();
                return;
            }
            if (other < index) break;
        }
        // The name is kept with the position, so the pending entry still shows which file was
        // chosen.
        pendingItems.add(at, new String[]{fileNames[index], String.valueOf(pageStart), String.valueOf(offset)});
        refreshBars();
    }

    private void stopVideo() {
        // The surface is detached and released even when no player is prepared.
        MediaHelper.setSurface(media, null);
        if (videoPrepared) {
            videoPrepared = false;
            MediaHelper.release(media);
            // Because getItemPosition returns POSITION_NONE, this rebuilds every page and, through
            // the observer, refreshes the bars so the play button comes back.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    // Deletes from the file at offset on the current page (mode 0) or from the first pending item
    // (mode 1), towards older files ("before") or newer ones ("after").
    static void deleteRange(PhotogalleryView gallery, int offset, int mode, boolean deleteAll, String direction) {
        new PhotogalleryView$DeleteTask(gallery, deleteAll, mode, offset, direction).execute();
    }

    /**
     * These static accessors reach the private state of the gallery passed in.
     */
    static AlertDialog getDialogB(PhotogalleryView gallery) {
        return gallery.dialogB;
    }

    static ConstraintLayout getConstraintLayout(PhotogalleryView gallery) {
        return gallery.constraintLayout;
    }

    static TextView getPageTitleView(PhotogalleryView gallery) {
        return gallery.pageTitleView;
    }

    static ArrayList<String[]> getPendingItems(PhotogalleryView gallery) {
        return gallery.pendingItems;
    }

    // The screen orientation: 1 portrait, 2 landscape.
    static int getOrientation(PhotogalleryView gallery) {
        return gallery.orientation;
    }

    static void setLoading(PhotogalleryView gallery, boolean loading) {
        gallery.loading = loading;
    }

    static boolean isSafDocument(PhotogalleryView gallery) {
        return gallery.safDocument;
    }

    static DocumentFile getRootDocument(PhotogalleryView gallery) {
        return gallery.rootDocument;
    }

    static void setRootDocument(PhotogalleryView gallery, DocumentFile document) {
        gallery.rootDocument = document;
    }

    static StyledPlayerView getPlayerView(PhotogalleryView gallery) {
        return gallery.playerView;
    }

    static void setPlayerView(PhotogalleryView gallery, StyledPlayerView view) {
        gallery.playerView = view;
    }

    static MediaHelper getMedia(PhotogalleryView gallery) {
        return gallery.media;
    }

    // True while a player is made for the video shown.
    static boolean isVideoPrepared(PhotogalleryView gallery) {
        return gallery.videoPrepared;
    }

    static void setVideoPrepared(PhotogalleryView gallery, boolean prepared) {
        gallery.videoPrepared = prepared;
    }

    // Makes the player for the player view, or stops the one there is.
    static void prepareVideo(PhotogalleryView gallery) {
        // An existing player is only stopped and reused; otherwise a new one is built and reports
        // playback errors as a toast.
        if (gallery.videoPrepared) gallery.media.player.stop();
        else {
            gallery.media.player = new ExoPlayer.Builder(gallery).build();
            gallery.media.player.addListener(new Player.Listener() {
                @Override
                public void onPlayerError(PlaybackException e) {
                    Toast.makeText(gallery, e.toString(), Toast.LENGTH_SHORT).show();
                }
            });
            gallery.videoPrepared = true;
        }
        // playerView must have been set through setPlayerView before this runs.
        gallery.playerView.setPlayer(gallery.media.player);
    }

    // Plays uri on texture; a null surfaceTexture means the texture's own, now or once it is there.
    static void setupTexture(PhotogalleryView gallery, TextureView texture, SurfaceTexture surfaceTexture, Uri uri) {
        // A given SurfaceTexture is wrapped in a new Surface that MediaHelper owns and later
        // releases; without one the player takes the view's texture itself.
        if (surfaceTexture != null) MediaHelper.setSurface(gallery.media, new Surface(surfaceTexture));
        else gallery.media.player.setVideoTextureView(texture);
        // The player must exist already, so prepareVideo has to run before this.
        gallery.media.player.setMediaItem(MediaItem.fromUri(uri));
        gallery.media.player.prepare();
        gallery.media.player.play();
    }

    /**
     * The player of the video shown and the surface it draws on.
     */
    static class MediaHelper {
        ExoPlayer player;
        private Surface surface;

        // Puts the player's picture on surface; null takes it off.
        static void setSurface(MediaHelper helper, Surface surface) {
            // After release the player is null, yet the old surface is still released and
            // replaced.
            if (helper.player != null) helper.player.setVideoSurface(surface);
            if (helper.surface != null) helper.surface.release();
            helper.surface = surface;
        }

        static void release(MediaHelper helper) {
            // Requires a player; setting it to null afterwards makes later setSurface calls skip
            // the player.
            helper.player.stop();
            helper.player.release();
            helper.player = null;
        }
    }

    /**
     * Pages of 1, 4 or 6 files. Each page also holds a player, tagged "video" + page, that a video's
     * thumbnail shows when clicked. Pages are made anew on every change.
     */
    static class GalleryPagerAdapter extends PagerAdapter {
        final PhotogalleryView gallery;

        GalleryPagerAdapter(PhotogalleryView gallery) {
            this.gallery = gallery;
        }

        @Override
        public int getCount() {
            int columns = gallery.columns();
            // Ceiling division: 10 files in pages of 4 give 3 pages, and an empty gallery gives 0.
            return (gallery.fileNames.length + columns - 1) / columns;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every page counts as changed, so each notifyDataSetChanged or adapter reset rebuilds
            // all pages.
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int page) {
            // The frame holds the grid with the page's player over it. The 4 and 6 layouts put two
            // cells a row, giving 2 or 3 rows of equal weight.
            int columns = gallery.columns();
            FrameLayout frame = new FrameLayout(gallery);
            LinearLayout grid = new LinearLayout(gallery);
            grid.setOrientation(LinearLayout.VERTICAL);
            frame.addView(grid, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            int perRow = columns == 1 ? 1 : 2;
            LinearLayout row = null;
            for (int offset = 0; offset < columns; offset++) {
                if (offset % perRow == 0) {
                    row = new LinearLayout(gallery);
                    grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                }
                // Past the last file a blank view fills the cell, so on a part-filled last page
                // the thumbnails keep their size: 10 files with 6 a page leave cells 10 and 11 of
                // page 1 empty.
                row.addView(page * columns + offset < gallery.fileNames.length ? thumb(page, offset, columns) : new View(gallery), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
            }
            View player = gallery.getLayoutInflater().inflate(R.layout.gallery_player, frame, false);
            // The tag lets the page's player be found by page number.
            player.setTag("video" + page);
            frame.addView(player);
            container.addView(frame);
            return frame;
        }

        private ImageView thumb(int page, int offset, int columns) {
            int index = page * columns + offset;
            ImageView thumb = new ImageView(gallery);
            thumb.setPadding(2, 2, 2, 2);
            thumb.setScaleType(columns == 1 ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);
            // A single file a page is decoded at half size, grid thumbnails at an eighth.
            Bitmap bitmap = gallery.loadBitmap(index, columns == 1 ? 2 : 8);
            if (bitmap != null) thumb.setImageBitmap(bitmap);
            else thumb.setImageResource(gallery.isVideo(index) ? R.drawable.video_white1 : R.drawable.phototrap_icon1);
            if (gallery.isVideo(index)) {
                // The video's URI is stored on the view under the play-button id so the click
                // listener can read it.
                thumb.setTag(R.id.implay, gallery.fileUri(index));
                thumb.setOnClickListener(new PhotogalleryView$GalleryPagerAdapter$VideoClickListener(this, thumb));
            } else if (columns == 1) {
                thumb.setOnClickListener(v -> gallery.toggleControls());
            } else {
                thumb.setOnClickListener(v -> {
                    // A grid tap makes that file the selected one and shows it enlarged at half
                    // size over the page.
                    gallery.selectedOffset = offset;
                    gallery.refreshBars();
                    gallery.fullImage.setImageBitmap(gallery.loadBitmap(index, 2));
                    gallery.fullImage.setVisibility(View.VISIBLE);
                });
            }
            // Pending items are drawn faded, also when a page is rebuilt.
            thumb.setAlpha(gallery.isPending(index) ? 0.4f : 1f);
            thumb.setOnLongClickListener(v -> {
                // The page start is passed apart from the offset because pending entries store
                // both, and the view's fading follows the new state at once.
                gallery.togglePending(page * columns, offset);
                v.setAlpha(gallery.isPending(index) ? 0.4f : 1f);
                return true;
            });
            return thumb;
        }
    }
}
