/*
 * Copies bundled Android assets to the file system and reads a text asset into a string. copyAsset
 * treats an asset path that lists children as a directory: it creates the matching destination
 * folder and recurses into each child. A path with no children is handed to copyAssetFile, which
 * streams the bytes in 4096-byte chunks. Each method catches its I/O errors and prints the stack
 * trace, reporting failure as false or, for the string reader, as whatever text was read before
 * the error.
 */
package com.cyvizo.xcs.assets;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;

public class AssetsManager {
    public static boolean copyAsset(Context context, AssetFile assetFile, File destination) {
        return copyAsset(context.getAssets(), assetFile, destination);
    }

    public static boolean copyAsset(AssetManager assetManager, AssetFile assetFile, File destination) {
        try {
            // The target is the given directory plus the asset's own name, so each level of
            // recursion nests one folder deeper.
            destination = new File(destination, assetFile.getName());
            String source = assetFile.getAssetPath();

            // AssetManager.list returns the names of the entries under the path, and an empty
            // array is the leaf case taken below.
            String[] files = assetManager.list(source);
            if (files.length <= 0) {
                // A path missing from the assets opens nothing and leaves no file: nothing to copy.
                if (!copyAssetFile(assetManager, source, destination) && destination.exists()) {
                    return false;
                }
            } else {
                // The mkdirs result is not checked; an existing directory is reused, and its files
                // are truncated and rewritten by the child copies.
                if (!destination.exists()) {
                    destination.mkdirs();
                }

                for (String file : files) {
                    // Stops at the first child that fails, leaving the children already copied in
                    // place.
                    if (!copyAsset(assetManager, new AssetFile(source, file), destination)) {
                        return false;
                    }
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean copyAssetFile(Context context, String source, File destination) {
        return copyAssetFile(context.getAssets(), source, destination);
    }

    /**
     * This catches Exception, not only IOException, so a failure to open the asset or to create
     * the output file both yield false; the destination's parent folders are not created here.
     */
    public static boolean copyAssetFile(AssetManager assetManager, String source, File destination) {
        try (BufferedInputStream in = new BufferedInputStream(assetManager.open(source));
             BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(destination.toPath()))) {

            // Each read fills at most 4096 bytes, so a 10000-byte asset is written as 4096 + 4096
            // + 1808.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }

            out.close();
            in.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The reader gets no charset, so the platform default is used; after an I/O error the method
     * still returns the text gathered so far, which is empty if open failed.
     */
    public static String readStringFromAssets(Context context, String assetsName) {
        InputStream open = null;
        BufferedInputStream in = null;
        StringBuffer out = new StringBuffer();
        try {
            open = context.getAssets().open(assetsName);
            in = new BufferedInputStream(open);
            InputStreamReader reader = new InputStreamReader(in);
            char[] buffer = new char[4096];
            int len;
            while ((len = reader.read(buffer)) != -1) {
                out.append(buffer, 0, len);
            }
            in.close();
            open.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (open != null) {
                    open.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return out.toString();
    }
}
