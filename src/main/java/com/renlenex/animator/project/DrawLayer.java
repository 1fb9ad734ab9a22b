/*
 * A layer whose frames are a list of images, each held as a ThumbnailFile with an image path and a
 * thumbnail path. Layer supplies start, duration, scale and auto reverse, and getImagePath uses
 * them to pick the image for a timeline frame. New images are stored through the project file in
 * ProjectManager, and changes to the list call markDirty. serialize writes imagePaths and
 * thumbPaths as parallel lists, which the map constructor reads back.
 */
package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;

import com.renlenex.animator.util.BitmapLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class DrawLayer extends Layer {
    /**
     * Order is playback order; an index is the frame within the layer's own cycle.
     */
    private ArrayList<ThumbnailFile> items = new ArrayList<>();

    /**
     * Rebuilds items from imagePaths and the optional thumbPaths. When thumbPaths is present it
     * needs an entry for each image index. Null paths are skipped, which shifts the later items
     * but not their thumbnail lookups.
     */
    public DrawLayer(HashMap<String, Object> params) {
        super(params);
        if (params != null) {
            ArrayList<String> paths;
            items = new ArrayList<>();
            ArrayList<String> thumbPaths = new ArrayList<>();
            paths = (ArrayList<String>) params.get("imagePaths");
            if (params.containsKey("thumbPaths")) {
                thumbPaths = (ArrayList<String>) params.get("thumbPaths");
            }
            if (paths != null) {
                for (int i = 0; i < paths.size(); i++) {
                    String path = paths.get(i);
                    ThumbnailFile tf;
                    if (path != null) {
                        tf = new ThumbnailFile(path);
                        // A non-PNG path whose image cannot be loaded gets a new frame-size bitmap
                        // written to it: white when the project has no draw layers yet, otherwise
                        // fully transparent. PNG paths are left untouched.
                        if (!path.endsWith(".png") && tf.loadBitmap() == null) {
                            final int width = ProjectManager.getInstance().projectFile.frameWidth;
                            final int height = ProjectManager.getInstance().projectFile.frameHeight;
                            Bitmap result;
                            if (ProjectManager.getInstance().projectFile.getDrawLayersCount() == 0) {
                                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                                result.eraseColor(Color.WHITE);
                            } else {
                                result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            }
                            BitmapLoader.saveBitmap(result, path);
                        }
                        // Without saved thumbnail paths, a thumbnail is made from the loaded
                        // image.
                        if (thumbPaths.isEmpty()) {
                            tf.saveThumb(tf.loadBitmap());
                        } else {
                            tf.setThumbPath(thumbPaths.get(i));
                        }
                        items.add(tf);
                        ProjectManager.getInstance().markDirty();
                    }
                }
            }
        }
    }

    public DrawLayer() {
        super();
        items = new ArrayList<>();
    }

    /**
     * Copies every image into a new resource file, so the two layers never share files; an image
     * that cannot be copied is left out.
     */
    public DrawLayer(DrawLayer layer) {
        super(layer);
        for (ThumbnailFile thFile : layer.items) {
            String path = ProjectManager.getInstance().projectFile.copyToResources(thFile.loadBitmap());
            if (path != null) {
                ThumbnailFile tf = new ThumbnailFile(path);
                tf.saveThumb(thFile.loadBitmap());
                if (tf != null) {
                    if (items == null) {
                        items = new ArrayList<>();
                    }
                    items.add(tf);
                    ProjectManager.getInstance().markDirty();
                } else {
                    layer.delete();
                }
            }
        }
    }

    public boolean hasIndex(int x) {
        return x >= 0 && x < items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ArrayList<String> getImagePaths() {
        ArrayList<String> result = new ArrayList<>();
        for (ThumbnailFile tFile : items) {
            result.add(tFile.path);
        }
        return result;
    }

    public ArrayList<String> getImageThumbPaths() {
        ArrayList<String> result = new ArrayList<>();
        for (ThumbnailFile tFile : items) {
            result.add(tFile.getThumbPath());
        }
        return result;
    }

    /**
     * Frames before start give null, as do frames at or past start plus duration when duration is
     * nonzero; duration 0 repeats the cycle without end. Each image shows for scale frames. With
     * auto reverse and more than two images, the cycle is 2n-2 images long and its back half is
     * mirrored. Four images, scale 2, offset 9: 9 % 12 / 2 = 4, mirrored to 2*4-4-2 = 2, so the
     * order runs 0,1,2,3,2,1.
     */
    public String getImagePath(int frameIndex) {
        int x = frameIndex - start;
        if (x >= 0 && (x < duration || duration == 0)) {
            int count = items.size();
            if (count <= 0) {
                return null;
            }
            // With auto reverse the frames play forward and then backward.
            count = autoReverse && count > 2 ? 2 * count - 2 : count;
            int i;
            i = x % (scale * count) / scale;
            if (i >= items.size()) {
                i = 2 * items.size() - i - 2;
            }
            ThumbnailFile pFile = items.get(i);
            return pFile.path;
        }
        return null;
    }

    /**
     * Stores the image as a new buffer file with a thumbnail. An index inside the list inserts
     * there, and any other index not above the size appends. Returns false when the index is above
     * the size or the image could not be stored.
     */
    public boolean insertItemWithImage(Bitmap image, int index) {
        if (hasIndex(index) || index <= items.size()) {
            String path = ProjectManager.getInstance().projectFile.saveImageAsBuffer(image);
            if (path == null) {
                Log.d("DrawLayer", "Could not copy image to resources");
                return false;
            } else {
                ThumbnailFile tFile = new ThumbnailFile(path);
                tFile.saveThumb(image);
                if (hasIndex(index)) {
                    items.add(index, tFile);
                } else {
                    items.add(tFile);
                }
            }
            ProjectManager.getInstance().markDirty();
            return true;
        }
        return false;
    }

    /**
     * Deletes every image file and empties the list; the layer object itself can still be used.
     */
    public void delete() {
        for (ThumbnailFile item : items) {
            item.deleteFile();
        }
        items.clear();
        ProjectManager.getInstance().markDirty();
    }

    public Bitmap getItem(int index) {
        if (hasIndex(index)) {
            ThumbnailFile tfile = items.get(index);
            return tfile.loadBitmap();
        }
        return null;
    }

    public String getItemPath(int index) {
        if (hasIndex(index)) {
            ThumbnailFile tfile = items.get(index);
            return tfile.path;
        }
        return null;
    }

    public String getItemThumbPath(int index) {
        if (hasIndex(index)) {
            ThumbnailFile tfile = items.get(index);
            return tfile.getThumbPath();
        }
        return null;
    }

    /**
     * A non-null image at an existing index overwrites that file in place, and at any other index
     * it is added as a new file at the end. A null image at an existing index deletes the file and
     * removes the entry.
     */
    public void setItem(int index, Bitmap image) {
        if (image != null) {
            if (hasIndex(index)) {
                ThumbnailFile item = items.get(index);
                item.save(image);
            } else {
                String path = ProjectManager.getInstance().projectFile.saveImageAsBuffer(image);
                if (path == null) {
                    Log.d("DrawLayer", "Could not copy image to resources");
                } else {
                    ThumbnailFile thFile = new ThumbnailFile(path);
                    thFile.saveThumb(image);
                    items.add(thFile);
                    ProjectManager.getInstance().markDirty();
                }
            }
        } else if (hasIndex(index)) {
            ThumbnailFile item = items.get(index);
            item.deleteFile();
            items.remove(index);
            ProjectManager.getInstance().markDirty();
        }
    }

    /**
     * Swaps only the entries; each file keeps its path.
     */
    public boolean swapItems(int i1, int i2) {
        boolean success = false;
        if (hasIndex(i1) && hasIndex(i2)) {
            Collections.swap(items, i1, i2);
            success = true;
            ProjectManager.getInstance().markDirty();
        }
        return success;
    }

    /**
     * Stops at the first non-PNG path, so a layer is converted only while its paths are PNG. Each
     * PNG file is deleted once its bitmap is saved as a buffer; one that does not decode stays.
     */
    public void fromPngToBuffer() {
        // paths is a snapshot of items in the same order, so index i is the same entry for
        // items.set below.
        ArrayList<String> paths = getImagePaths();
        if (paths.size() > 0) {
            for (int i = 0; i < paths.size(); i++) {
                if (!paths.get(i).endsWith(".png")) {
                    return;
                }
                Bitmap bmp = BitmapLoader.loadBitmap(paths.get(i), 0);
                if (bmp != null) {
                    String path = ProjectManager.getInstance().projectFile.saveImageAsBuffer(bmp);
                    if (path != null) {
                        File f = new File(paths.get(i));
                        f.delete();
                        ThumbnailFile tfile = new ThumbnailFile(path);
                        tfile.saveThumb(bmp);
                        items.set(i, tfile);
                    }
                }
            }
        }
    }

    @Override
    public HashMap<String, Object> serialize() {
        HashMap<String, Object> params = super.serialize();
        ArrayList<String> imagesList = new ArrayList<>();
        ArrayList<String> thumbsList = new ArrayList<>();
        for (ThumbnailFile item : items) {
            // A failed write is settled before the paths are read, as in StickerLayer. The two
            // lists stay parallel by index for the constructor.
            item.resetFailure();
            imagesList.add(item.getRelativePath());
            thumbsList.add(item.getThumbRelativePath());
        }
        params.put("thumbPaths", thumbsList);
        params.put("imagePaths", imagesList);
        return params;
    }
}
