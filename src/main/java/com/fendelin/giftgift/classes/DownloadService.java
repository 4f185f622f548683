/*
 * Runs on the IntentService worker thread, streaming the url into the update file in 8 KB chunks.
 * A percentage goes out after each chunk while the size is known, then one final result is sent;
 * any exception turns that final result into -1.
 */
package com.fendelin.giftgift.classes;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads the new version from the extra "url" to {@link #file()} and sends its progress in
 * percent (-1 on failure, 100 when complete) to the ResultReceiver in the extra "receiver".
 */
public class DownloadService extends IntentService {
    /**
     * Sent as the result code on every send; DownloadReceiver reads only the bundle.
     */
    public static final int UPDATE_PROGRESS = 8344;

    public DownloadService() {
        super("DownloadService");
    }

    public static File file() {
        // Same path for every download, so a new download overwrites the last one;
        // DownloadReceiver opens this same path.
        return new File(S.context.getExternalFilesDir(null), "update.apk");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        int progress = 100;
        try {
            URLConnection connection = new URL(intent.getStringExtra("url")).openConnection();
            int length = connection.getContentLength();
            InputStream input = connection.getInputStream();
            OutputStream output = new FileOutputStream(file());
            byte[] data = new byte[8192];
            // long, so total * 100 cannot overflow: as an int it would pass the int limit once
            // total exceeded about 21 MB.
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
                total += count;
                // Stops short of the full length, so 100 goes out once, from the final send; a
                // length of -1 (size unknown) means no intermediate sends. Example: 8192 of 40960
                // bytes sends 20.
                if (length > 0 && total < length)
                    send(receiver, (int) (total * 100 / length));
            }
            output.close();
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
            progress = -1;
        }
        send(receiver, progress);
    }

    private void send(ResultReceiver receiver, int progress) {
        Bundle b = new Bundle();
        b.putInt("progress", progress);
        receiver.send(UPDATE_PROGRESS, b);
    }
}
