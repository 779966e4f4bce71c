/*
 * Background task that points a media retriever at the byte range an asset descriptor marks and
 * builds StreamMetadata from it for the result handler passed to InfoTask.
 */
package com.tormetro.newalbum;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset file. The descriptor is closed once the retriever has it.
 */
final class AssetInfoTask extends InfoTask<AssetFileDescriptor> {

    AssetInfoTask(InfoResultHandler resultHandler) {
        super(resultHandler);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... files) {

        // Only the first argument is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are needed because an asset descriptor marks a range inside the
            // packed app file, not a file of its own.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(),
                    file.getLength());
            return new StreamMetadata(retriever);
        } catch (RuntimeException rex) {
            // The file is not a readable media file.
            release(retriever);
            return null;
        } finally {
            // Runs on every path, the successful return included, so the descriptor is closed
            // whether or not the tags could be read.
            try {
                file.close();
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

    }

}
