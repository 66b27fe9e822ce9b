/*
 * Deletes gallery files through the Storage Access Framework or java.io.File, choosing one of
 * three scopes: every pending item, the single current item, or a range from a start position. The
 * name, display-name and path arrays are edited as lists and written back to the gallery once per
 * branch. Sizes and modified times are rebuilt after each deletion. Afterwards the pager is
 * notified, the list view gets a new adapter, and the progress overlay is hidden again. Deletion
 * counts go into the task's deletedCount for the toast shown later.
 */
package com.dorroto.phototrap;

import android.content.res.Configuration;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.ArrayAdapter;
import androidx.documentfile.provider.DocumentFile;

import com.google.common.primitives.Longs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * Posted to the main looper by DeleteTask, so it deletes files and updates views on the UI thread.
 * It keeps fileNames, displayNames, filePaths, fileSizes and modifiedTimes in step by dropping the
 * same position from each.
 */
class PhotogalleryView$DeleteTask$DeleteFilesRunnable implements Runnable {
    /**
     * Supplies the gallery, mode, deleteAll, offset and direction. deletedCount is raised here
     * once for each file actually removed.
     */
    final PhotogalleryView$DeleteTask task;

    PhotogalleryView$DeleteTask$DeleteFilesRunnable(PhotogalleryView$DeleteTask deleteTask) {
        this.task = deleteTask;
    }

    @Override
    public void run() {
        // These are copied into ArrayList because Arrays.asList is fixed-size, and remove on it
        // would throw UnsupportedOperationException.
        ArrayList nameList = new ArrayList(Arrays.asList(this.task.gallery.fileNames));
        ArrayList displayNameList = new ArrayList(Arrays.asList(this.task.gallery.displayNames));
        ArrayList pathList = new ArrayList(Arrays.asList(this.task.gallery.filePaths));
        // These hold boxed longs for Longs.toArray when fileSizes and modifiedTimes are rebuilt
        // without the deleted position.
        ArrayList sizeList = new ArrayList();
        ArrayList timeList = new ArrayList();
        // documentUri keeps this value only on the File path, where it is never read.
        String defaultUri = "";
        // On plain storage, consoleDir is created first; mkdirs returns false when the directory
        // already exists, and that result is ignored.
        if(!PhotogalleryView.isSafDocument(this.task.gallery)) {
            new File(this.task.gallery.consoleDir).mkdirs();
        }
        // Scope choice: deleteAll false with mode 2 or more deletes the pending items; for example
        // mode 0, mode 1, or any mode with deleteAll true goes to the single/range branch below.
        if(!this.task.deleteAll && this.task.mode > 1) {
            // Delete every pending item; each item holds the index parts at [1] and [2]
            Iterator iterator = PhotogalleryView.getPendingItems(this.task.gallery).iterator();
            while(iterator.hasNext()) {
                // Cleared per item because fileSizes and modifiedTimes are rebuilt from their
                // current contents after every successful deletion.
                timeList.clear();
                sizeList.clear();
                String[] item = (String[])iterator.next();
                // Both parts are parsed as numbers and added, not joined as text: "12" and "3"
                // give index 15. A non-numeric part throws NumberFormatException.
                int index = Integer.valueOf(item[1]).intValue() + Integer.valueOf(item[2]).intValue();
                String documentUri = defaultUri;
                if(PhotogalleryView.isSafDocument(this.task.gallery)) {
                    // The root DocumentFile is built once from the consoleDir tree URI and cached
                    // on the gallery; later items reuse it.
                    if(PhotogalleryView.getRootDocument(this.task.gallery) == null) {
                        PhotogalleryView.setRootDocument(this.task.gallery, DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.consoleDir)));
                    }
                    // filePaths[index] is passed as the document id under the root tree URI; the
                    // resulting string is parsed back for fromSingleUri below.
                    documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(PhotogalleryView.getRootDocument(this.task.gallery).getUri(), this.task.gallery.filePaths[index]).toString();
                }
                // gallery.filePaths is not written back until after the loop, so index addresses
                // the positions from the start of the run. A failed delete changes no list and
                // leaves the item in the pending list.
                if((PhotogalleryView.isSafDocument(this.task.gallery) ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(documentUri)).delete() : new File(this.task.gallery.filePaths[index]).delete())) {
                    // Removed by position: the pending items run from the highest position down
                    // (togglePending keeps them so), so index still names this entry here.
                    nameList.remove(index);
                    displayNameList.remove(index);
                    pathList.remove(index);
                    // Only successfully deleted items leave the pending list, so failures stay
                    // pending after this branch.
                    iterator.remove();
                    // Rebuild without the deleted position: sizes [a,b,c,d,e] with index 2 become
                    // [a,b,d,e]; modifiedTimes gets the same treatment below.
                    for(int i = 0; i < this.task.gallery.fileSizes.length; ++i) {
                        if(i != index) {
                            sizeList.add(this.task.gallery.fileSizes[i]);
                        }
                    }
                    this.task.gallery.fileSizes = Longs.toArray(sizeList);
                    for(int i = 0; i < this.task.gallery.modifiedTimes.length; ++i) {
                        if(i != index) {
                            timeList.add(this.task.gallery.modifiedTimes[i]);
                        }
                    }
                    this.task.gallery.modifiedTimes = Longs.toArray(timeList);
                    ++this.task.deletedCount;
                }
            }
            nameList.trimToSize();
            displayNameList.trimToSize();
            pathList.trimToSize();
            // The lists are written back once, after every pending item has been tried; until now
            // the loop indexed the original filePaths.
            this.task.gallery.fileNames = (String[])nameList.toArray(new String[0]);
            this.task.gallery.displayNames = (String[])displayNameList.toArray(new String[0]);
            this.task.gallery.filePaths = (String[])pathList.toArray(new String[0]);
        }
        else {
            // Start position: in mode 0 with fourColumnMode, page 2 and offset 3 give 2*4+3 = 11;
            // with hasRightPage the same inputs give 2*6+3 = 15; otherwise the current page itself
            // is used. Any other mode takes the first pending item's parts summed, so at least one
            // pending item must exist.
            int startIndex = this.task.mode == 0 ? (this.task.gallery.fourColumnMode ? this.task.gallery.viewPager.getCurrentItem() * 4 + this.task.offset : (this.task.gallery.hasRightPage ? this.task.gallery.viewPager.getCurrentItem() * 6 + this.task.offset : this.task.gallery.viewPager.getCurrentItem())) : Integer.valueOf(PhotogalleryView.getPendingItems(this.task.gallery).get(0)[1]).intValue() + Integer.valueOf(PhotogalleryView.getPendingItems(this.task.gallery).get(0)[2]);
            // A null direction deletes only the item at startIndex, and its arrays are written
            // back straight away.
            if(this.task.direction == null) {
                String documentUri = defaultUri;
                if(PhotogalleryView.isSafDocument(this.task.gallery)) {
                    if(PhotogalleryView.getRootDocument(this.task.gallery) == null) {
                        PhotogalleryView.setRootDocument(this.task.gallery, DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.consoleDir)));
                    }
                    documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(PhotogalleryView.getRootDocument(this.task.gallery).getUri(), this.task.gallery.filePaths[startIndex]).toString();
                }
                // If the delete fails, every array keeps the entry and deletedCount stays
                // unchanged.
                if((PhotogalleryView.isSafDocument(this.task.gallery) ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(documentUri)).delete() : new File(this.task.gallery.filePaths[startIndex]).delete())) {
                    nameList.remove(startIndex);
                    displayNameList.remove(startIndex);
                    pathList.remove(startIndex);
                    nameList.trimToSize();
                    displayNameList.trimToSize();
                    pathList.trimToSize();
                    this.task.gallery.fileNames = (String[])nameList.toArray(new String[0]);
                    this.task.gallery.displayNames = (String[])displayNameList.toArray(new String[0]);
                    this.task.gallery.filePaths = (String[])pathList.toArray(new String[0]);
                    for(int i = 0; i < this.task.gallery.fileSizes.length; ++i) {
                        if(i != startIndex) {
                            sizeList.add(this.task.gallery.fileSizes[i]);
                        }
                    }
                    this.task.gallery.fileSizes = Longs.toArray(sizeList);
                    for(int i = 0; i < this.task.gallery.modifiedTimes.length; ++i) {
                        if(i != startIndex) {
                            timeList.add(this.task.gallery.modifiedTimes[i]);
                        }
                    }
                    this.task.gallery.modifiedTimes = Longs.toArray(timeList);
                    ++this.task.deletedCount;
                }
            }
            else {
                // equals is called on a non-null direction here; every value except "after" takes
                // the else loop.
                if(this.task.direction.equals("after")) {
                    // Delete from the selected index down to the first item
                    for(int index = startIndex; index >= 0; --index) {
                        // Walking downward means removing a position from the per-step rebuilt
                        // fileSizes and modifiedTimes never shifts the lower positions still to be
                        // visited.
                        sizeList.clear();
                        timeList.clear();
                        String documentUri = defaultUri;
                        if(PhotogalleryView.isSafDocument(this.task.gallery)) {
                            if(PhotogalleryView.getRootDocument(this.task.gallery) == null) {
                                PhotogalleryView.setRootDocument(this.task.gallery, DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.consoleDir)));
                            }
                            documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(PhotogalleryView.getRootDocument(this.task.gallery).getUri(), this.task.gallery.filePaths[index]).toString();
                        }
                        // A failed delete skips this position and the loop goes on to the next
                        // lower index.
                        if((PhotogalleryView.isSafDocument(this.task.gallery) ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(documentUri)).delete() : new File(this.task.gallery.filePaths[index]).delete())) {
                            nameList.remove(index);
                            displayNameList.remove(index);
                            pathList.remove(index);
                            for(int i = 0; i < this.task.gallery.fileSizes.length; ++i) {
                                if(i != index) {
                                    sizeList.add(this.task.gallery.fileSizes[i]);
                                }
                            }
                            this.task.gallery.fileSizes = Longs.toArray(sizeList);
                            for(int i = 0; i < this.task.gallery.modifiedTimes.length; ++i) {
                                if(i != index) {
                                    timeList.add(this.task.gallery.modifiedTimes[i]);
                                }
                            }
                            this.task.gallery.modifiedTimes = Longs.toArray(timeList);
                            ++this.task.deletedCount;
                        }
                    }
                }
                else {
                    // Delete from the last item down to the selected index
                    for(int index = this.task.gallery.displayNames.length - 1; index >= startIndex; --index) {
                        // Same descending order as above, so lower positions in fileSizes and
                        // modifiedTimes stay aligned with the unchanged filePaths.
                        sizeList.clear();
                        // For example, with 10 display names and startIndex 7, this loop visits 9,
                        // 8 and 7.
                        timeList.clear();
                        String documentUri = defaultUri;
                        if(PhotogalleryView.isSafDocument(this.task.gallery)) {
                            if(PhotogalleryView.getRootDocument(this.task.gallery) == null) {
                                PhotogalleryView.setRootDocument(this.task.gallery, DocumentFile.fromTreeUri(this.task.gallery, Uri.parse(this.task.gallery.consoleDir)));
                            }
                            documentUri = DocumentsContract.buildChildDocumentsUriUsingTree(PhotogalleryView.getRootDocument(this.task.gallery).getUri(), this.task.gallery.filePaths[index]).toString();
                        }
                        // Failures leave that entry in place; deletedCount counts only the
                        // positions actually removed.
                        if((PhotogalleryView.isSafDocument(this.task.gallery) ? DocumentFile.fromSingleUri(this.task.gallery, Uri.parse(documentUri)).delete() : new File(this.task.gallery.filePaths[index]).delete())) {
                            nameList.remove(index);
                            displayNameList.remove(index);
                            pathList.remove(index);
                            for(int i = 0; i < this.task.gallery.fileSizes.length; ++i) {
                                if(i != index) {
                                    sizeList.add(this.task.gallery.fileSizes[i]);
                                }
                            }
                            this.task.gallery.fileSizes = Longs.toArray(sizeList);
                            for(int i = 0; i < this.task.gallery.modifiedTimes.length; ++i) {
                                if(i != index) {
                                    timeList.add(this.task.gallery.modifiedTimes[i]);
                                }
                            }
                            this.task.gallery.modifiedTimes = Longs.toArray(timeList);
                            ++this.task.deletedCount;
                        }
                    }
                }
                // These are written back once after either range loop, as in the pending branch.
                nameList.trimToSize();
                displayNameList.trimToSize();
                pathList.trimToSize();
                this.task.gallery.fileNames = (String[])nameList.toArray(new String[0]);
                this.task.gallery.displayNames = (String[])displayNameList.toArray(new String[0]);
                this.task.gallery.filePaths = (String[])pathList.toArray(new String[0]);
            }
            // The pending list is emptied after the single and range deletes, whether or not each
            // file was removed.
            PhotogalleryView.getPendingItems(this.task.gallery).clear();
        }
        // An empty gallery shows a placeholder unless noThumbMode is set. Portrait picks
        // nofotoport, and anything else picks nofotoland.
        if((this.task.gallery.displayNames == null || this.task.gallery.displayNames.length == 0) && !this.task.gallery.noThumbMode) {
            this.task.gallery.viewPager.setBackgroundResource((PhotogalleryView.getOrientation(this.task.gallery) == Configuration.ORIENTATION_PORTRAIT ? R.drawable.nofotoport : R.drawable.nofotoland));
        }
        // The pager adapter is told the arrays changed so its pages are rebuilt from the new
        // arrays.
        this.task.gallery.pagerAdapter.notifyDataSetChanged();
        // A new ArrayAdapter is needed because the old one still wraps the previous fileNames
        // array, not the reassigned field.
        this.task.gallery.listView.setAdapter(new ArrayAdapter(this.task.gallery, R.layout.listview_item, this.task.gallery.fileNames));
        // Hides the progress overlay shown in onPreExecute.
        PhotogalleryView.getConstraintLayout(this.task.gallery).setVisibility(View.INVISIBLE);
    }
}
