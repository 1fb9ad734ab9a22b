/*
 * Providers are cached per tag in a static map. Each one keeps the application's asset manager,
 * its asset folder and its target folder. Every query about a pack goes through getPackDir, which
 * copies the pack from the assets on first use; after that, answers come from the copied files.
 * Sticker paths are the sorted file list without the texture, and the texture path needs only one
 * existence check. A copy goes into a .tmp sibling folder that is renamed at the end, so a pack
 * folder that exists is taken as complete.
 */
package com.renlenex.animator.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.renlenex.animator.AnimatorConstants;
import com.renlenex.animator.common.AnimatorLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Sticker packs of the sticker brush, one provider per tag. A pack ships in the assets as the
 * folder stickers_&lt;tag&gt;/&lt;packId&gt;/: its images are the stickers, and an image named
 * texture.png is the pack's texture. The brush reads files, so a pack is copied once to
 * &lt;dataStickersDir&gt;/&lt;tag&gt;/&lt;packId&gt;/ the first time it is asked for.
 */
public class StickerProvider {

    private static final String TAG = StickerProvider.class.getSimpleName();
    private static final String TEXTURE_NAME = "texture.png";
    /**
     * Keyed by tag and guarded by the class lock through the synchronized getInstance. Entries are
     * never removed.
     */
    private static final HashMap<String, StickerProvider> instances = new HashMap<String, StickerProvider>();

    private final AssetManager assets;
    private final String assetDir;
    private final File rootDir;

    private StickerProvider(Context context, String tag) {
        // The provider stays in a static map for the life of the process, so it keeps the
        // application context rather than the caller's.
        assets = context.getApplicationContext().getAssets();
        assetDir = "stickers_" + tag;
        rootDir = new File(AnimatorConstants.dataStickersDir, tag);
    }

    public static synchronized StickerProvider getInstance(Context context, String tag) {
        // Only the context from the first call for a tag is used; later calls just look up the
        // provider.
        StickerProvider provider = instances.get(tag);
        if (provider == null) {
            provider = new StickerProvider(context, tag);
            instances.put(tag, provider);
        }
        return provider;
    }

    /**
     * Paths of the pack's sticker images in name order, without the texture. A pack that is not
     * shipped gives an empty array.
     */
    public String[] getStickerPaths(int packId) {
        // listFiles returns null when the folder is missing, for example after a failed copy, and
        // the null check turns that into an empty array.
        File[] files = getPackDir(packId).listFiles();
        List<String> paths = new ArrayList<String>();
        if (files != null) {
            // Files sort by path, which within one folder is name order compared character by
            // character, so 10.png comes before 2.png.
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().equals(TEXTURE_NAME)) {
                    paths.add(file.getAbsolutePath());
                }
            }
        }
        return paths.toArray(new String[paths.size()]);
    }

    /**
     * Path of the pack's texture, or null when the pack has none.
     */
    public String getTexturePath(int packId) {
        // Like getStickerPaths, this starts the first-time copy through getPackDir.
        File texture = new File(getPackDir(packId), TEXTURE_NAME);
        return texture.exists() ? texture.getAbsolutePath() : null;
    }

    /**
     * Synchronized on the provider, so the existence check and the copy happen under one lock and
     * two threads can't copy the same pack at once.
     */
    private synchronized File getPackDir(int packId) {
        File packDir = new File(rootDir, String.valueOf(packId));
        if (!packDir.exists()) {
            // Asset paths always use "/", as in stickers_<tag>/3 for pack 3.
            copyPack(assetDir + "/" + packId, packDir);
        }
        return packDir;
    }

    /**
     * Copies into a temporary folder that is renamed when complete, so an interrupted copy is
     * started again next time.
     */
    private void copyPack(String assetPath, File packDir) {
        // The sibling folder is named after the pack folder plus .tmp, for example 3.tmp for pack
        // 3.
        File tempDir = new File(packDir.getPath() + ".tmp");
        try {
            String[] names = assets.list(assetPath);
            // A pack that is not in the assets lists no names, so nothing is created and the pack
            // stays missing. A temporary folder left by an interrupted copy is reused, and its
            // files are overwritten.
            if (names == null || names.length == 0 || !(tempDir.isDirectory() || tempDir.mkdirs())) {
                return;
            }
            for (String name : names) {
                // Each listed name is opened as a single file and copied under the same name.
                copyAsset(assetPath + "/" + name, new File(tempDir, name));
            }
            // When the rename fails, packDir still does not exist, so the next request copies the
            // pack again.
            if (!tempDir.renameTo(packDir)) {
                AnimatorLog.errorAll(TAG, ": can't move ", tempDir, " to ", packDir);
            }
        } catch (IOException e) {
            AnimatorLog.errorWithTag(TAG, "Can't copy sticker pack " + assetPath, e);
        }
    }

    private void copyAsset(String assetPath, File target) throws IOException {
        InputStream in = assets.open(assetPath);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                // Copies in 16 KB chunks.
                byte[] buffer = new byte[16 * 1024];
                int read;
                // read returns -1 at the end of the stream, and the > 0 test also stops on 0.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                // The nested finally blocks close the output before the input, and each stream is
                // closed even when a read or write throws.
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
