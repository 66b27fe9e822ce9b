/*
 * A ListView adapter that shows one card per camera, with a title and a thumbnail. Titles and file
 * paths are parallel lists indexed by position, and the string "dummy" marks a placeholder icon.
 * Video files get a first-frame JPEG written to the cache. Images are decoded through the content
 * resolver when the "photoDirConsole" preference is a content URI, and from the file system
 * otherwise. Any failure falls back to the centered app icon.
 */
package com.dorroto.phototrap;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.shape.CornerFamily;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.ArrayList;

public class CameraListAdapter extends BaseAdapter {
    private ArrayList<String> titles;
    /**
     * Must be empty or at least as long as titles, since getCount uses titles. An out-of-range
     * index lands in getView's catch and shows the icon.
     */
    private ArrayList<String> filePaths;

    private Context context;

    CameraListAdapter(Context context,ArrayList<String> titles,ArrayList<String> filePaths){

        this.context = context;
        this.titles = titles;
        this.filePaths = filePaths;
    }

    /**
     * Returns the path of a cached JPEG of the video's first sync frame, or "dummy" when the
     * source or frame cannot be read. Every call overwrites the same frame.jpg, so callers must
     * decode it before the next row generates its own.
     */
    private String createVideoThumbnail(String mediaFile) throws IOException {

        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            // Strings starting with "content" are treated as content URIs and need the context to
            // resolve. Anything else is used as a plain file path.
            if(mediaFile.startsWith("content"))
                mediaMetadataRetriever.setDataSource(context, Uri.parse(mediaFile));
            else{
                mediaMetadataRetriever.setDataSource(mediaFile);
            }
        }catch (Exception e){
            e.printStackTrace();
            mediaMetadataRetriever.release();
            // The retriever is released on this early return, because the finally block below is
            // never reached.
            return "dummy";
        }
        File file = new File(context.getCacheDir() + File.separator , "frame.jpg");
        Bitmap bitmap;

        try (OutputStream outputStream = new FileOutputStream(file)) {

            // Takes the sync frame nearest to time 0, which avoids decoding non-key frames.
            bitmap = mediaMetadataRetriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);

            if(bitmap == null)
                return "dummy";

            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);


            outputStream.flush();

        } catch (Exception e) {

            e.printStackTrace();
        } finally {
            // Releases the retriever on success, on a null frame and on an exception alike.
            mediaMetadataRetriever.release();
        }

        return file.getAbsolutePath();
    }


    /**
     * Swaps both lists together and redraws, so the two lists stay aligned by position.
     */
    public  void updateData(ArrayList<String> titles,ArrayList<String> filePaths) {

        this.titles = titles;
        this.filePaths = filePaths;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * The lint warning is suppressed because a fresh view is inflated on every call instead of
     * reusing the recycled view.
     */
    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        LayoutInflater li = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = li.inflate(R.layout.camera_list_item_cardview, viewGroup, false);

        TextView title = v.findViewById(R.id.textView26);
        // Underscores in camera names become spaces, so "Front_Door" is shown as "Front Door".
        title.setText(titles.get(position).replace("_"," "));

        ShapeableImageView imageView = v.findViewById(R.id.imageView15);

        // Converts 64dp to pixels for the placeholder. At density 2.0 this gives 128 px.
        int imageSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64, context.getResources().getDisplayMetrics());

        try {
            if (filePaths.size() == 0 || filePaths.get(position).equals("dummy")) {
                imageView.setImageResource(R.drawable.phototrap_icon1);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
                params.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageView.setLayoutParams(params);
            } else {

                // Real thumbnails get 16 px rounded corners, while placeholders keep the default
                // shape.
                imageView.setShapeAppearanceModel(
                        new ShapeAppearanceModel()
                                .toBuilder()
                                .setAllCorners(CornerFamily.ROUNDED,16)
                                .build());

                String filePath = filePaths.get(position);

                // The MIME type is guessed from the extension only; for example "clip.mp4" gives
                // "video/mp4", and an unknown extension gives null and is treated as an image.
                String mimeType = URLConnection.guessContentTypeFromName(filePath);
                if (mimeType != null && mimeType.startsWith("video")) {
                    try {
                        filePath = createVideoThumbnail(filePath);
                        // The play overlay is shown only once a thumbnail was produced. If
                        // generation throws, the overlay stays in its layout state and the icon is
                        // shown.
                        v.findViewById(R.id.implay).setVisibility(View.VISIBLE);
                    } catch (Exception e) {
                        e.printStackTrace();
                        filePath = "dummy";
                    }
                } else {
                    v.findViewById(R.id.implay).setVisibility(View.INVISIBLE);

                }

                if (filePath.equals("dummy")) {
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    imageView.setLayoutParams(params);
                    imageView.setImageResource(R.drawable.phototrap_icon1);
                } else {
                    Bitmap bitmap = null;
                    // Content-URI decoding applies only to images, because video paths were
                    // already replaced by the cached JPEG's file path.
                    if ((mimeType == null || !mimeType.startsWith("video")) && PreferenceManager.getDefaultSharedPreferences(context).getString("photoDirConsole","").startsWith("content")) {
                        try {
                            InputStream fileStream = context.getContentResolver().openInputStream(Uri.parse(filePath));
                            bitmap = BitmapFactory.decodeStream(fileStream);
                            fileStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        // Used for plain image paths and for generated video thumbnails.
                        bitmap = BitmapFactory.decodeFile(filePath);
                    }

                    // A file that cannot be decoded gets the same centered 64dp icon as the
                    // "dummy" case.
                    if (bitmap == null) {
                        imageView.setImageResource(R.drawable.phototrap_icon1);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
                        params.addRule(RelativeLayout.CENTER_IN_PARENT);
                        imageView.setLayoutParams(params);
                    } else {

                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }catch (Exception e){
            // Any unexpected error in building the row, such as an index out of range, still
            // returns a usable view showing the icon.
            imageView.setImageResource(R.drawable.phototrap_icon1);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageSize, imageSize);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(params);
        }
        return v;
    }




}
