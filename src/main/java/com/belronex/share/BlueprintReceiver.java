/*
 * Takes a blueprint that another app sent or opened, copies it into ArmorShare's inbox file, then
 * brings the app's launcher activity forward and closes. The URI comes from the data of a VIEW
 * intent, otherwise from EXTRA_STREAM, and falls back to the first ClipData item. Only content
 * URIs go on to the copy, which runs on ArmorShare's IO thread under the same size cap. On failure
 * a toast is shown instead.
 */
package com.belronex.share;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import java.io.IOException;

public final class BlueprintReceiver extends Activity {
    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        final Intent intent = getIntent();
        final Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        Uri uri = Intent.ACTION_VIEW.equals(intent.getAction())
            ? intent.getData()
            : stream instanceof Uri ? (Uri) stream : null;
        if (
            uri == null
            && intent.getClipData() != null
            && intent.getClipData().getItemCount() > 0
        ) {
            // Covers senders that put the stream only in ClipData.
            uri = intent.getClipData().getItemAt(0).getUri();
        }
        if (uri == null || !"content".equals(uri.getScheme())) {
            finish();
            return;
        }
        final Uri received = uri;
        ArmorShare.IO.execute(() -> {
            try {
                ArmorShare.receive(
                    BlueprintReceiver.this,
                    received,
                    ArmorShare.inbox(BlueprintReceiver.this)
                );
                runOnUiThread(() -> {
                    final Intent launch = getPackageManager()
                        .getLaunchIntentForPackage(getPackageName());
                    if (launch != null) {
                        // CLEAR_TOP with SINGLE_TOP reuses a running instance at the top of the
                        // task rather than starting another one.
                        launch.addFlags(
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        );
                        startActivity(launch);
                    }
                    // Finishes on both success and failure, so this activity never stays on
                    // screen.
                    finish();
                });
            } catch (final IOException | RuntimeException error) {
                runOnUiThread(() -> {
                    Toast.makeText(
                        BlueprintReceiver.this,
                        "无法读取文件，或文件超过 40 MiB。",
                        Toast.LENGTH_LONG
                    ).show();
                    finish();
                });
            }
        });
    }
}
