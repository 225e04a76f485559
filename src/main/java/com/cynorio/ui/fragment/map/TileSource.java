package com.cynorio.ui.fragment.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.ReusableBitmapDrawable;
import org.osmdroid.tileprovider.tilesource.BitmapTileSourceBase;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

/**
 * Tile source that decodes tiles itself, using reusable drawables and handling low memory.
 */
class TileSource extends XYTileSource {

    public TileSource(String aName, int aZoomMinLevel, int aZoomMaxLevel, int aTileSizePixels, String aImageFilenameEnding, String[] aBaseUrl) {
        super(aName, aZoomMinLevel, aZoomMaxLevel, aTileSizePixels, aImageFilenameEnding, aBaseUrl);
    }

    @Override
    public Drawable getDrawable(final String aFilePath) {
        try {
            // default implementation will load the file as a bitmap and create
            // a BitmapDrawable from it
            final Bitmap bitmap = BitmapFactory.decodeFile(aFilePath);
            if (bitmap != null) {
                return new ReusableBitmapDrawable(bitmap);
            } else {
                // if we couldn't load it then it's invalid - delete it
                try {
                    // An undecodable cached file is deleted so it is downloaded again; any failure
                    // to delete is ignored.
                    new File(aFilePath).delete();
                } catch (final Throwable e) {
                }
                return null;
            }
        } catch (final OutOfMemoryError e) {
            // On low memory this path returns null and the tile stays missing.
            System.gc();
            return null;
        }
    }

    @Override
    public Drawable getDrawable(final InputStream aFileInputStream) throws BitmapTileSourceBase.LowMemoryException {
        try {
            // default implementation will load the file as a bitmap and create
            // a BitmapDrawable from it
            final Bitmap bitmap = BitmapFactory.decodeStream(aFileInputStream);
            if (bitmap != null) {
                return new ReusableBitmapDrawable(bitmap);
            } else {
                return null;
            }
        } catch (final OutOfMemoryError e) {
            System.gc();
            // The stream path reports low memory to osmdroid instead of returning null.
            throw new BitmapTileSourceBase.LowMemoryException(e);
        }
    }
}
