package com.renlenex.animator.project;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.renlenex.animator.AnimatorApplication;
import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.utils.AppUtils;
import com.renlenex.animator.utils.DraftPreviewTask;
import com.renlenex.px.R;
import garteto.recycler.ActionCallback;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/** This class manages the current project.
 *  Long running operations use AsyncTask and report back through callbacks.
 * ==Singleton==
 */

public class ProjectManager {
    /**
     * Instance of ProjectManager (singleton)
     */
    private static ProjectManager instance;

    public static final String TAG = ProjectManager.class.getSimpleName();
    /**
     * The current project
     */
    public AnimatorProjectFile projectFile;
    /**
     * Indicates drawn layer
     */
    private int drawLayerIndex;
    /**
     * Indicates sticker layer
     */
    private int stickerLayerIndex;
    /**
     * Indicates is current draft dirty
     */
    public boolean dirty = false;

    /**
     * Meta of the current draft
     */
    public DraftMeta draftMeta = null;

    /**
     * private constructor blocks the instantiation from other classes
     */
    private ProjectManager() {
    }

    /**
     * @return instance of ProjectManager
     */
    public static ProjectManager getInstance() {
        // Created on the first call and then kept in the static field.
        if (instance == null) {
            instance = new ProjectManager();
        }
        return instance;
    }

    /**
     * Changes current draft state
     */
    public void markDirty() {
        dirty = true;
    }

    /**
     * Changes current draw layer
     * @param layer new layer
     */
    public void selectDrawLayer(DrawLayer layer) {
        // The index is reset first, so a null layer leaves nothing selected and does not mark the
        // project dirty.
        drawLayerIndex = -1;
        if (layer != null) {
            drawLayerIndex = projectFile.indexOf(layer);
            // A layer that is not found in the project falls back to the last draw layer index.
            if (drawLayerIndex == -1) {
                drawLayerIndex = projectFile.getDrawLayersCount() - 1;
            }
            markDirty();
        }
    }

    /**
     * Changes current sticker layer
     * @param layer new layer
     */
    public void selectStickerLayer(StickerLayer layer) {
        stickerLayerIndex = -1;
        if (layer != null) {
            stickerLayerIndex = projectFile.indexOf(layer);
            if (stickerLayerIndex == -1) {
                stickerLayerIndex = projectFile.getStickerLayersCount() - 1;
            }
            markDirty();
        }
    }

    /**
     * @return current drawn layer
     */
    public DrawLayer getSelectedDrawLayer() {
        // An index of -1, or no loaded project, gives null.
        return drawLayerIndex != -1 && projectFile != null ?
                projectFile.getDrawLayer(drawLayerIndex) : null;
    }

    /**
     * @return current sticker layer
     */
    public StickerLayer getSelectedStickerLayer() {
        return stickerLayerIndex != -1 && projectFile != null ?
                projectFile.getStickerLayer(stickerLayerIndex) : null;
    }

    /**
     * @return index of current draw layer
     */
    public int getDrawLayerIndex() {
        return drawLayerIndex;
    }

    /**
     * Creates new project with given bitmap
     * @param firstFrame target bitmap
     * @return true if action is successful, else false
     */
    public boolean createProject(Bitmap firstFrame) {
        if (firstFrame != null) {

            // Each new project gets a freshly generated directory name under projectsDir.
            String fullPath = AnimatorConstants.projectsDir + "/" + AnimatorProjectFile.uniqueFileNameForPath();
            projectFile = AnimatorProjectFile.create(fullPath, firstFrame);

            if (projectFile != null) {
                DraftMeta meta = new DraftMeta(
                        projectFile.getProjectRealName(),
                        projectFile.getProjectRealName(),
                        true);
                DraftProvider.getInstance().addDraft(meta);
                getInstance().projectFile.title = meta.getDisplayName();

                /**
                 * Creates new drawing layer
                 */
                getInstance().projectFile.initLayers(1, new DrawLayer());
                /**
                 * Creates new drawing item
                 */
                Bitmap i = Bitmap.createBitmap(firstFrame.getWidth(),
                        firstFrame.getHeight(), Bitmap.Config.ARGB_8888);
                // A blank transparent bitmap the size of the first frame becomes item 0 of layer
                // 1. That layer is then selected.
                getInstance().projectFile.initLayerItem(1, 0, i);
                /**
                 * Changes current drawing layer
                 */
                selectDrawLayer(getInstance().projectFile.getDrawLayer(1));
                /**
                 * Selects the speed for current project
                 */
                getInstance().projectFile.setSpeed(0.125f);

                getInstance().projectFile.setDraftMeta(meta);
                // Cleared after selectDrawLayer, which marks the project dirty, so a freshly
                // created project starts clean.
                dirty = false;
                draftMeta = meta;
                return true;
            } else {
                Log.d("fail", "Something went wrong");
            }
        }

        return false;
    }

    /**
     * Creates new AsyncTask to work in background
     * @param draft target draft
     * @param callback callback to handle the results
     */
    public void openDraftAsync(final DraftMeta draft,
                               final DraftCallback callback) {
        AsyncTask<Void, Void, Boolean> opdrTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // A task cancelled before it runs returns false, which reports onFailed.
                return !isCancelled() && ProjectManager.this.openDraft(draft);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // onPostExecute runs on the main thread, so the callbacks run there as well.
                if (callback != null) {
                    if (result) {
                        callback.onLoaded(draft);
                    } else {
                        callback.onFailed();
                    }
                }
            }
        };

        // Runs on the thread pool executor, so this task can overlap other tasks started here.
        opdrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the given draft.
     * A temporary draft is loaded in place; any other draft is copied
     * into a new temporary draft first
     *
     * @param draft target draft
     * @return true is open is successful, else false
     */
    public boolean openDraft(final DraftMeta draft) {

        final String rootPath = AnimatorConstants.projectsDir;

        if (draft.isTemporary()) { // is this a temp project ?
            String draftPath = draft.getLocalPath();
            if (draftPath != null) {
                if (loadProject(rootPath + "/" + draftPath)) {
                    /**
                     * Updates project title
                     */
                    Bitmap file = projectFile.getLayerItem(0, 0);
                    // The frame size is taken from item 0 of layer 0. If that item is missing, the
                    // open fails.
                    if (file == null) {
                        return false;
                    }
                    getInstance().projectFile.frameWidth = file.getWidth();
                    getInstance().projectFile.frameHeight  = file.getHeight();
                    getInstance().projectFile.title = draft.getDisplayName();

                    getInstance().projectFile.setDraftMeta(draft);
                    // Temporary drafts always open dirty.
                    dirty = true;
                    draftMeta = draft;
                    return true;
                }
            } else {
                // A temporary draft without a local path is only logged and the open returns
                // false.
                Log.d(TAG, AnimatorApplication
                        .getAppContext()
                        .getString(R.string.msg_error_smtg_went_wrong));
            }
        } else { // a draft being copied
            String draftPath = draft.getLocalPath();
            if (draftPath != null) {
                String srcPath = rootPath + "/" + draftPath;
                String baseName = AnimatorProjectFile.uniqueFileNameForPath();
                String dstPath = rootPath + "/" + baseName;
                // If the copy throws, copyOk stays false, the project is not loaded and the method
                // returns false.
                boolean copyOk = false;
                try {
                    /**
                     * 1. Copies the project resource dir into a new directory named baseName
                     */
                    File src = new File(srcPath);
                    File dst = new File(dstPath);
                    AppUtils.copyFileOrDirectory(src, dst);

                    copyOk = true;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (copyOk && loadProject(dstPath)) {
                    // convert all png drawings into internal buffers
                    for (DrawLayer drawLayer : projectFile.getDrawLayers()) {
                        drawLayer.fromPngToBuffer();
                    }
                    /**
                     *  2. Creates a temp draft meta
                     */
                    DraftMeta m = new DraftMeta(baseName, baseName, true);
                    // APP drafts get a generated unique title and open dirty. USER drafts keep
                    // their display name and open clean.
                    switch (draft.getSource()) {
                        case APP:
                            dirty = true;
                            /**
                             *  3. Adds a generated title
                             */
                            m.setDisplayName(DraftProvider.getInstance().generateUniqueTitle(draft.getDisplayName()));
                            break;
                        case USER:
                            dirty = false;
                            /**
                             *  3. Copies display name
                             */
                            m.setDisplayName(draft.getDisplayName());
                            break;
                        default:
                            break;
                    }

                    /**
                     *  4. Saves a temp draft meta
                     */
                    DraftProvider.getInstance().addDraft(m);

                    /**
                     *  5. Updates project file
                     */
                    getInstance().projectFile.title = m.getDisplayName();

                    // The frame size is taken from item 0 of layer 0, as in the temporary branch.
                    getInstance().projectFile.frameWidth = projectFile.getLayerItem(0, 0).getWidth();
                    getInstance().projectFile.frameHeight  = projectFile.getLayerItem(0, 0).getHeight();
                    getInstance().projectFile.setDraftMeta(m);
                    // Records the draft this copy came from, replacing any earlier list.
                    getInstance().projectFile.baseProjects = new ArrayList<>();
                    getInstance().projectFile.baseProjects.add(draft.getName());

                    // Sets the same dirty values as the first switch. This is the last change to
                    // dirty before returning.
                    switch (draft.getSource()) {
                        case APP:
                            dirty = true;
                            break;
                        case USER:
                            dirty = false;
                            break;
                        default:
                            break;
                    }


                    /**
                     *  6. Updates the quick access field
                     */
                    draftMeta = m;
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Loads project by file path
     * @param path file path
     * @return false if action is wrong
     */
    public boolean loadProject(String path) {
        // Succeeds only when the project has more than one draw layer. The last draw layer is
        // selected and the project is marked dirty.
        AnimatorProjectFile.create(path);
        DrawLayer firstNonEmptyDrawLayer = null;
        if (getInstance().projectFile.getDrawLayersCount() > 1) {
            firstNonEmptyDrawLayer =
                    getInstance().projectFile.getDrawLayer(projectFile.getDrawLayersCount() - 1);
        }
        if (firstNonEmptyDrawLayer != null) {
            selectDrawLayer(firstNonEmptyDrawLayer);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Loads project asynchronously
     *
     * @param directory project directory
     * @param callback callback to handle the results
     */
    public void loadProjectAsync(String directory, ActionCallback callback) {
        DraftPreviewTask task = new DraftPreviewTask(directory);
        task.setListener(callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads draft by name
     * @param name draft name
     * @param callback callback to handle the results
     */
    public void openDraftByName(final String name, final ActionCallback callback) {
        AsyncTask<Void, Void, DraftMeta> task = new AsyncTask<Void, Void, DraftMeta>() {
            @Override
            protected DraftMeta doInBackground(Void... params) {
                // Runs off the main thread. Only non-temporary drafts whose display name equals
                // the given name qualify, and the first match is used.
                ArrayList<DraftMeta> draftList = DraftProvider
                        .getInstance()
                        .getDrafts();
                ArrayList<DraftMeta> list = new ArrayList<>();

                for (DraftMeta draft : draftList) {
                    if (draft.getDisplayName().equals(name) && !draft.isTemporary()) {
                        list.add(draft);
                    }
                }
                return list.size() != 0 ? list.get(0) : null;
            }

            @Override
            protected void onPostExecute(DraftMeta draftMeta) {
                super.onPostExecute(draftMeta);
                // nothing to remove when no saved draft has this name
                if (draftMeta == null) {
                    // The name itself is passed as the directory to load.
                    loadProjectAsync(name, callback);
                    return;
                }
                // The loading starts only after the removal has finished.
                removeDraft(draftMeta, new Callback2() {
                    @Override
                    public void onFinished() {
                        loadProjectAsync(name, callback);
                    }
                });
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes draft asynchronously
     * @param draft target draft
     * @param callback callback to handle the results
     */
    public void removeDraft(final DraftMeta draft, final Callback2 callback) {
        AsyncTask<Void, Void, Boolean> omptyTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // The path is read before setLocalPath("") below, so the deletion still targets
                // the old directory.
                String localPath = draft.getLocalPath().substring(0);
                // Drafts whose source is not APP are dropped from the provider. APP drafts stay
                // listed with an empty local path.
                if (draft.getSource() != SourceEnum.APP) {
                    DraftProvider.getInstance().removeDraft(draft);
                } else {
                    draft.setLocalPath("");
                }
                // The directory is deleted for both kinds of draft. An empty path names no
                // directory of its own (an APP draft not yet unpacked, or already removed), and
                // would name the whole projects folder.
                if (!localPath.isEmpty()) {
                    AppUtils.deleteRecursively(new File(AnimatorConstants.projectsDir + "/" + localPath));
                }
                // Always reports success.
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aVoid) {
                super.onPostExecute(aVoid);
                if (callback != null) {
                    callback.onFinished();
                }
            }
        };
        omptyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes drafts asynchronously
     * @param drafts target drafts
     * @param callback callback to handle the results
     */
    public void removeDrafts(final ArrayList<DraftMeta> drafts, final Callback2 callback) {
        AsyncTask<Void, Void, Boolean> omptyTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Each draft is handled as in removeDraft. The callback fires once, after all
                // drafts are done.
                for (DraftMeta draft: drafts) {
                    String localPath = draft.getLocalPath().substring(0);
                    if (draft.getSource() != SourceEnum.APP) {
                        DraftProvider.getInstance().removeDraft(draft);
                    } else {
                        draft.setLocalPath("");
                    }
                    if (!localPath.isEmpty()) {
                        AppUtils.deleteRecursively(new File(AnimatorConstants.projectsDir + "/" + localPath));
                    }
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean aVoid) {
                super.onPostExecute(aVoid);
                if (callback != null) {
                    callback.onFinished();
                }
            }
        };
        omptyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Implements AsyncTask
     *
     * @param listener incoming listener
     */
    public void runAsync(final ActionListener listener) {
        // Does nothing in the background. It only defers listener.perform to a later main-thread
        // turn, so the listener must not be null.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                listener.perform();
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Destructs current project asynchronously
     *
     * @param listener incoming listener
     */
    public void discardCurrentProject(final DiscardListener listener) {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {

                // The draft is found by the project's real name. If none matches, nothing is
                // deleted.
                String oldTmpName = projectFile.getProjectRealName();
                DraftMeta m = DraftProvider.getInstance().findByName(oldTmpName);
                boolean discarded = false;

                if (m != null) {
                    DraftProvider.getInstance().removeDraft(m); // delete from list
                    AppUtils.deleteRecursively(new File(AnimatorConstants.projectsDir + "/" + m.getLocalPath()));
                    discarded = true;
                }

                return discarded;
            }

            @Override
            protected void onPostExecute(Boolean aVoid) {
                super.onPostExecute(aVoid);
                // The listener must not be null. It is called whether or not anything was
                // discarded, and the result is not passed on.
                listener.onDiscarded();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Interface for draft callback
     */
    public interface DraftCallback {
        void onLoaded(DraftMeta draft);
        void onFailed();
    }

    /**
     *  An interface to notify the completion of some action
     */
    public interface Callback2 {
        void onFinished();
    }

    /**
     * An interface to decide what to do after the current project has been discarded
     */
    public interface DiscardListener {
        public void onDiscarded();
    }

    /**
     * Listener for running async task
     */
    public interface ActionListener {
        public void perform();
    }
}
