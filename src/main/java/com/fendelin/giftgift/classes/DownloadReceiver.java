/*
 * Receives DownloadService's percentages on the handler's thread and drives the shared
 * S.mProgressDialog, which must exist before the download starts.
 */
package com.fendelin.giftgift.classes;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/** Shows DownloadService's progress in S.mProgressDialog; when complete, opens the installer. */
public class DownloadReceiver extends ResultReceiver {

    public DownloadReceiver(Handler handler) {
        super(handler);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        int progress = resultData.getInt("progress");
        S.mProgressDialog.setProgress(progress);
        // Negative means the download failed, so the dialog closes on failure as on completion;
        // only 100 opens the installer.
        if (progress == 100 || progress < 0)
            S.mProgressDialog.dismiss();
        if (progress == 100) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(DownloadService.file()), "application/vnd.android.package-archive");
            // New task flag, so the start works when S.context is not an activity.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            S.context.startActivity(i);
        }
    }
}
