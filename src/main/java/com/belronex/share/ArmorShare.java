/*
 * Connects a Godot game to Android's document picker, save dialog and share sheet for blueprint
 * files, and reports each outcome through two signals. Opening and saving both start a system
 * activity whose result comes back in onMainActivityResult. Between those two calls, saving keeps
 * its validated export file in pendingSave. Sharing and result handling copy bytes on the
 * single-thread IO executor through transfer, which aborts any stream longer than FILE_LIMIT.
 * Files handed in by other apps land in the inbox file, and received_blueprint reports that file
 * to the game.
 */
package com.belronex.share;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;
import android.text.format.DateUtils;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class ArmorShare extends GodotPlugin {
    /**
     * Request codes let onMainActivityResult pick out results from this plugin's own picker and
     * save dialog and ignore all other results.
     */
    private static final int REQUEST_OPEN = 16720;
    private static final int REQUEST_SAVE = 16721;
    /**
     * The cap is 40 × 1024 × 1024 = 41,943,040 bytes. It is checked against a file's length in
     * localExport and against the bytes streamed in transfer.
     */
    static final long FILE_LIMIT = 40L * 1024 * 1024;
    static final String MIME_BLUEPRINT = "application/vnd.armorengineer.blueprint";
    /**
     * One shared worker thread, also used by BlueprintReceiver, so copies run one at a time in
     * submission order, off the UI thread.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Carries the path of the picked copy and an error message; both are empty when the user
     * cancelled.
     */
    private static final SignalInfo OPENED = new SignalInfo(
        "blueprint_opened",
        String.class,
        String.class
    );
    /**
     * Carries a single status message for both success and failure of saving and sharing.
     */
    private static final SignalInfo SAVED = new SignalInfo(
        "blueprint_saved",
        String.class
    );

    public ArmorShare(final Godot godot) {
        super(godot);
    }

    @Override
    public String getPluginName() {
        return "ArmorShare";
    }

    @Override
    public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(OPENED, SAVED));
    }

    @UsedByGodot
    public void open_blueprint() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Intents are started on the UI thread; if nothing can handle the picker, the failure is
        // reported through the signal instead of being thrown.
        activity.runOnUiThread(() -> {
            final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            try {
                activity.startActivityForResult(intent, REQUEST_OPEN);
            } catch (final RuntimeException error) {
                emitSignal(OPENED, "", "无法打开系统文件选择器。");
            }
        });
    }

    @UsedByGodot
    public void save_blueprint(
        final String source,
        final String fileName,
        final String mimeType
    ) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> {
            // The export is validated before the dialog opens and kept for onMainActivityResult,
            // which writes it to the chosen URI. A second save started before the first result
            // arrives replaces it.
            pendingSave = localExport(activity, source);
            if (pendingSave == null) {
                emitSignal(SAVED, "无法读取本次导出的文件。");
                return;
            }
            final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(mimeType).putExtra(Intent.EXTRA_TITLE, fileName);
            try {
                activity.startActivityForResult(intent, REQUEST_SAVE);
            } catch (final RuntimeException error) {
                // Cleared so that a later result cannot write this export.
                pendingSave = null;
                emitSignal(SAVED, "无法打开系统保存对话框。");
            }
        });
    }

    @UsedByGodot
    public void share_blueprint(
        final String source,
        final String fileName,
        final String mimeType
    ) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Validation, cache cleanup and copying run on the IO thread; only the chooser launch goes
        // back to the UI thread.
        IO.execute(() -> {
            final File local = localExport(activity, source);
            if (local == null) {
                emitSignal(SAVED, "无法读取本次导出的文件。");
                return;
            }
            final Uri uri;
            try {
                final File root = new File(activity.getCacheDir(), "vehicle_share");
                // Remove share directories older than one day.
                final File[] old = root.listFiles();
                if (old != null) {
                    for (final File stale : old) {
                        // Children are deleted first because File.delete fails on a non-empty
                        // directory. Only one level of nesting is emptied, and failed deletes are
                        // ignored.
                        if (System.currentTimeMillis() - stale.lastModified() > DateUtils.DAY_IN_MILLIS) {
                            final File[] nested = stale.listFiles();
                            if (nested != null) {
                                for (final File item : nested) {
                                    item.delete();
                                }
                            }
                            stale.delete();
                        }
                    }
                }
                // Each share gets a fresh random subdirectory, so two shares with the same file
                // name do not overwrite each other's copy.
                final File directory = new File(root, UUID.randomUUID().toString());
                if (!directory.mkdirs()) {
                    throw new IOException("cache");
                }
                // getName drops any directory parts of fileName, so "a/b.bp" becomes "b.bp" inside
                // the new directory.
                final File temporary = new File(directory, new File(fileName).getName());
                try (
                    InputStream input = new FileInputStream(local);
                    OutputStream output = new FileOutputStream(temporary)
                ) {
                    transfer(input, output);
                }
                // The authority is the package name plus ".vehicle_share". If no provider covers
                // the file, getUriForFile throws IllegalArgumentException, which the
                // RuntimeException catch below handles.
                uri = FileProvider.getUriForFile(
                    activity,
                    activity.getPackageName() + ".vehicle_share",
                    temporary
                );
            } catch (final IOException | RuntimeException error) {
                emitSignal(SAVED, "无法准备分享文件。");
                return;
            }
            activity.runOnUiThread(() -> {
                final Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(mimeType);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // The ClipData together with the read-grant flag lets the target chosen in the
                // chooser read the URI.
                intent.setClipData(ClipData.newRawUri(fileName, uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    // The chooser title depends on whether the file is the diagnostics text file.
                    // Success is signalled once the chooser opens, not when the user finishes
                    // sharing.
                    activity.startActivity(Intent.createChooser(
                        intent,
                        "BelroNex-diagnostics.txt".equals(fileName)
                            ? "分享启动诊断"
                            : "分享车辆设计"
                    ));
                    emitSignal(SAVED, "已打开系统分享菜单。");
                } catch (final RuntimeException error) {
                    emitSignal(SAVED, "无法打开系统分享菜单。");
                }
            });
        });
    }

    @UsedByGodot
    public String received_blueprint() {
        final Activity activity = getActivity();
        if (activity == null) {
            return "";
        }
        final File file = inbox(activity);
        // Returns an empty string when nothing has been received, so the game can call this
        // without a separate check.
        return file.isFile() ? file.getAbsolutePath() : "";
    }

    @Override
    public void onMainActivityResult(
        final int requestCode,
        final int resultCode,
        final Intent data
    ) {
        if (requestCode != REQUEST_OPEN && requestCode != REQUEST_SAVE) {
            return;
        }
        final Activity activity = getActivity();
        // Read before it is cleared, so the worker below still has the file after pendingSave is
        // reset.
        final File payload = pendingSave;
        if (requestCode == REQUEST_SAVE) {
            pendingSave = null;
        }
        final Uri uri = data != null ? data.getData() : null;
        // A cancel, a missing URI or a missing activity all end here. A cancelled open emits two
        // empty strings, which the game can tell apart from an error.
        if (activity == null || resultCode != Activity.RESULT_OK || uri == null) {
            if (requestCode == REQUEST_SAVE) {
                emitSignal(SAVED, "已取消保存。");
            } else {
                emitSignal(OPENED, "", "");
            }
            return;
        }
        IO.execute(() -> {
            if (requestCode == REQUEST_OPEN) {
                // A random name keeps successive picks from colliding.
                final File destination = new File(
                    activity.getCacheDir(),
                    "vehicle_picker_" + UUID.randomUUID()
                );
                try {
                    receive(activity, uri, destination);
                    emitSignal(OPENED, destination.getAbsolutePath(), "");
                } catch (final IOException | RuntimeException error) {
                    emitSignal(
                        OPENED,
                        "",
                        "无法读取文件，或文件超过 40 MiB。"
                    );
                }
                return;
            }
            // Mode "wt" truncates the target, so overwriting a longer existing document leaves no
            // trailing old bytes.
            try (
                InputStream input = new FileInputStream(payload);
                OutputStream output = activity.getContentResolver()
                    .openOutputStream(uri, "wt")
            ) {
                transfer(input, output);
                emitSignal(SAVED, "已保存到选定位置。");
            } catch (final IOException | RuntimeException error) {
                emitSignal(
                    SAVED,
                    "写入失败。请选择另一个可用位置。"
                );
            }
        });
    }

    /**
     * The export validated by save_blueprint while it waits for the save dialog's result; it is
     * null when no save is pending.
     */
    private File pendingSave;

    static File inbox(final Activity activity) {
        // Fixed path, so each newly received file replaces the previous one.
        return new File(activity.getCacheDir(), "shared_vehicle.inbox");
    }

    /**
     * Copies a content URI into a ".tmp" sibling and then renames it onto destination. Destination
     * therefore holds either its old contents or the complete new file, never a partial copy. URIs
     * with any other scheme are refused.
     */
    static void receive(
        final Activity activity,
        final Uri uri,
        final File destination
    ) throws IOException {
        if (!"content".equals(uri.getScheme())) {
            throw new IOException("content URI required");
        }
        final File temporary = new File(destination.getPath() + ".tmp");
        try {
            try (
                InputStream input = activity.getContentResolver()
                    .openInputStream(uri);
                OutputStream output = new FileOutputStream(temporary)
            ) {
                transfer(input, output);
            }
            try {
                Os.rename(temporary.getPath(), destination.getPath());
            } catch (final ErrnoException error) {
                throw new IOException(error);
            }
        } finally {
            // After a successful rename the temp path no longer exists, so this only removes what
            // is left of a failed copy.
            temporary.delete();
        }
    }

    /**
     * Accepts only a regular file of at most FILE_LIMIT bytes whose parent directory is named
     * blueprint_share, somewhere under the app's data directory after both paths are
     * canonicalised. Anything else, or an I/O error, yields null.
     */
    private static File localExport(
        final Activity activity,
        final String value
    ) {
        try {
            final File source = new File(value).getCanonicalFile();
            final File root = activity.getDataDir().getCanonicalFile();
            // The trailing separator stops a sibling from matching by prefix. For example, root
            // "/data/data/x" gives "/data/data/x/", which "/data/data/xy/blueprint_share/f" does
            // not start with.
            final String rootPath = root.getPath() + File.separator;
            if (
                source.getPath().startsWith(rootPath)
                && source.getParentFile().getName().equals("blueprint_share")
                && source.isFile()
                && source.length() <= FILE_LIMIT
            ) {
                return source;
            }
        } catch (final IOException error) {
            return null;
        }
        return null;
    }

    private static void transfer(
        final InputStream input,
        final OutputStream output
    ) throws IOException {
        // A content resolver can return null streams; they are reported as an I/O failure.
        if (input == null || output == null) {
            throw new IOException("document unavailable");
        }
        final byte[] buffer = new byte[32_768];
        long total = 0;
        for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
            total += count;
            // The total is checked before the write, so a chunk that crosses the limit is never
            // written. For example, a 40 MiB + 1 byte stream fails on its last chunk after the
            // earlier chunks were written.
            if (total > FILE_LIMIT) {
                throw new IOException("document size");
            }
            output.write(buffer, 0, count);
        }
    }

    public static final class Provider extends FileProvider {
    }
}
