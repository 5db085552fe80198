/*
 * Tests for the ArmorShare plugin and BlueprintReceiver. open_blueprint copies a picked document
 * into a "vehicle_picker_" cache file and signals blueprint_opened with the path and an error
 * text. save_blueprint copies an export from the blueprint_share folder into a created document,
 * and share_blueprint offers a provider copy through the system chooser. The receiver copies VIEW
 * or SEND content into the inbox file and relaunches the game. Copies run on ArmorShare.IO and
 * report back through the UI thread, so tests call settle() before checking results; FILE_LIMIT
 * bounds every copy.
 */
package com.belronex.share;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.syvora.game.GameHost;
import com.syvora.game.GodotApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The sample blueprint is 21 bytes.
     */
    private static final byte[] TANK = "tank: hull=3 tracks=2".getBytes(UTF_8);
    /**
     * The same message covers both an unreadable document and one over the limit.
     */
    private static final String UNREADABLE = "无法读取文件，或文件超过 40 MiB。";
    private final Uri document = Uri.parse("content://com.android.externalstorage.documents/document/tank.blueprint");
    private GodotApp game;
    private ArmorShare share;

    @Before
    public void startGame() throws Exception {
        GameHost.newProcess();
        game = GameHost.follow(GameHost.start(GameHost.icon()).get());
        share = GameHost.plugin(game, "ArmorShare");
    }

    /** Lets the IO thread finish, then runs what it posted to the UI thread. */
    private static void settle() throws Exception {
        // The empty task waits behind earlier work on the IO thread; the idle call then runs
        // whatever that work posted back.
        ArmorShare.IO.submit(() -> { }).get();
        GameHost.idle();
    }

    /** A document of the given size, made as it is read. */
    private void offer(Uri uri, long size) {
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri, new InputStream() {
            // The stream serves size bytes of 'x' without holding them all in memory. For example,
            // size 3 reads as "xxx", which the inbox test relies on.
            private long left = size;

            @Override
            public int read() {
                return left-- > 0 ? 'x' : -1;
            }

            @Override
            public int read(byte[] buffer, int offset, int length) {
                // Bulk reads return at most what is left, and -1 once nothing is left.
                if (left == 0) return -1;
                var count = (int) Math.min(length, left);
                Arrays.fill(buffer, offset, offset + count, (byte) 'x');
                left -= count;
                return count;
            }
        });
    }

    private File blueprint(String path, long size) throws Exception {
        // The path is relative to the data directory and may contain "..", which the export-folder
        // test uses to land outside it.
        var file = new File(game.getDataDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TANK);
        // Larger sizes are reached with setLength, which makes a sparse file of exactly size bytes
        // without writing it. Sizes at or below 21 keep just the sample bytes.
        if (size > TANK.length) try (var sparse = new RandomAccessFile(file, "rw")) {
            sparse.setLength(size);
        }
        return file;
    }

    private Intent answer(String action, int result, Uri uri) {
        // Takes the request the plugin started, checks its action, and answers it; a null URI
        // sends no data intent.
        var request = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        shadowOf(game).receiveResult(request, result, uri == null ? null : new Intent().setData(uri));
        return request;
    }

    private List<String> signals() {
        return GameHost.signals(game);
    }

    private String[] cacheFiles() {
        // Picker copies are recognised by their name prefix.
        return game.getCacheDir().list((dir, name) -> name.startsWith("vehicle_picker_"));
    }

    @Test
    public void openBlueprintCopiesChosenDocumentIntoCache() throws Exception {
        shadowOf(game.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(TANK));
        share.open_blueprint();
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, document);
        settle();
        var copy = new File(game.getCacheDir(), cacheFiles()[0]);
        // A successful open signals the copy's absolute path and an empty error.
        assertEquals(List.of("ArmorShare.blueprint_opened[" + copy.getAbsolutePath() + ", ]"), signals());
        assertArrayEquals(TANK, Files.readAllBytes(copy.toPath()));
        share.open_blueprint();
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        // A cancelled pick signals both fields empty.
        assertEquals("ArmorShare.blueprint_opened[, ]", signals().get(1));
    }

    @Test
    public void openBlueprintRefusesUnreadableOrOversizedDocumentAndKeepsNoPart() throws Exception {
        var edge = Uri.parse("content://documents/edge");
        offer(edge, ArmorShare.FILE_LIMIT);
        share.open_blueprint();
        answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, edge);
        settle();
        // A document of exactly FILE_LIMIT bytes is accepted whole.
        assertEquals(ArmorShare.FILE_LIMIT, new File(game.getCacheDir(), cacheFiles()[0]).length());
        // The accepted copy is removed so the final count shows only what the failed opens left
        // behind.
        new File(game.getCacheDir(), cacheFiles()[0]).delete();
        var over = Uri.parse("content://documents/over");
        offer(over, ArmorShare.FILE_LIMIT + 1);
        for (var uri : new Uri[] {over, Uri.parse("content://documents/missing")}) {
            share.open_blueprint();
            answer(Intent.ACTION_OPEN_DOCUMENT, Activity.RESULT_OK, uri);
        }
        settle();
        // Both the over-limit and the missing document give the unreadable message, and no partial
        // cache file remains.
        assertEquals(List.of("ArmorShare.blueprint_opened[, " + UNREADABLE + "]", "ArmorShare.blueprint_opened[, " + UNREADABLE + "]"),
                signals().subList(1, 3));
        assertEquals(0, cacheFiles().length);
    }

    @Test
    public void saveBlueprintWritesExportIntoChosenDocument() throws Exception {
        var written = new ByteArrayOutputStream();
        shadowOf(game.getContentResolver()).registerOutputStream(document, written);
        var source = blueprint("files/blueprint_share/tank.blueprint", 0).getPath();
        share.save_blueprint(source, "tank.blueprint", ArmorShare.MIME_BLUEPRINT);
        var request = answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_OK, document);
        // The suggested file name reaches the save picker as EXTRA_TITLE.
        assertEquals("tank.blueprint", request.getStringExtra(Intent.EXTRA_TITLE));
        settle();
        assertArrayEquals(TANK, written.toByteArray());
        share.save_blueprint(source, "tank.blueprint", ArmorShare.MIME_BLUEPRINT);
        answer(Intent.ACTION_CREATE_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("ArmorShare.blueprint_saved[已保存到选定位置。]", "ArmorShare.blueprint_saved[已取消保存。]"), signals());
    }

    @Test
    public void onlyShareFolderFilesInAppDataUpToLimitAreExported() throws Exception {
        var data = game.getDataDir();
        // The sibling directory's name starts with the data directory's name, so the path check
        // has to compare whole directories to reject it.
        blueprint("../" + data.getName() + "x/blueprint_share/tank.blueprint", 0);
        blueprint("files/other/tank.blueprint", 0);
        // The four rejected sources are outside the data directory, outside blueprint_share,
        // missing, and one byte over the limit.
        for (var source : new String[] {data + "/../" + data.getName() + "x/blueprint_share/tank.blueprint",
                data + "/files/other/tank.blueprint", data + "/files/blueprint_share/missing.blueprint",
                blueprint("files/blueprint_share/big.blueprint", ArmorShare.FILE_LIMIT + 1).getPath()}) {
            share.save_blueprint(source, "tank.blueprint", ArmorShare.MIME_BLUEPRINT);
        }
        // None of the four opened the save picker; each signalled the unreadable-export message
        // instead.
        assertFalse(Intent.ACTION_CREATE_DOCUMENT.equals(shadowOf(game).getNextStartedActivityForResult().intent.getAction()));
        assertEquals(4, signals().stream().filter("ArmorShare.blueprint_saved[无法读取本次导出的文件。]"::equals).count());
        // A file of exactly FILE_LIMIT bytes in the share folder does reach the picker.
        share.save_blueprint(blueprint("files/blueprint_share/edge.blueprint", ArmorShare.FILE_LIMIT).getPath(),
                "edge.blueprint", ArmorShare.MIME_BLUEPRINT);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void shareBlueprintOffersProviderCopyAndClearsStaleFolders() throws Exception {
        // The provider must exist for the shared content URI to be read back below.
        Robolectric.buildContentProvider(ArmorShare.Provider.class).create();
        var stale = new File(game.getCacheDir(), "vehicle_share/old");
        stale.mkdirs();
        new File(stale, "tank.blueprint").createNewFile();
        // The stale folder is backdated two days, and sharing deletes it.
        stale.setLastModified(System.currentTimeMillis() - 2 * 86_400_000L);
        share.share_blueprint(blueprint("files/blueprint_share/tank.blueprint", 0).getPath(), "tank.blueprint",
                ArmorShare.MIME_BLUEPRINT);
        settle();
        assertFalse(stale.exists());
        var chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.syvora.game.vehicle_share", uri.getAuthority());
        // The read grant is on the SEND intent, and the same URI goes into its ClipData.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(uri, send.getClipData().getItemAt(0).getUri());
        try (var input = game.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(TANK, input.readAllBytes());
        }
        // Only the new share folder remains under vehicle_share.
        assertEquals(1, new File(game.getCacheDir(), "vehicle_share").list().length);
        assertEquals(List.of("ArmorShare.blueprint_saved[已打开系统分享菜单。]"), signals());
    }

    private Activity receive(Intent intent) throws Exception {
        // Starts the receiver explicitly, then settles so its copy and relaunch have happened.
        var receiver = GameHost.start(intent.setClassName(game, BlueprintReceiver.class.getName())).get();
        settle();
        return receiver;
    }

    @Test
    public void receivedBlueprintReachesGameThroughInbox() throws Exception {
        var view = new Intent(Intent.ACTION_VIEW).setDataAndType(document, ArmorShare.MIME_BLUEPRINT);
        // A VIEW of the blueprint MIME type resolves to the receiver.
        assertEquals(BlueprintReceiver.class.getName(),
                game.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        shadowOf(game.getContentResolver()).registerInputStream(document, new ByteArrayInputStream(TANK));
        var receiver = receive(view);
        assertTrue(receiver.isFinishing());
        // The receiver finishes after starting the launcher; following that launcher gives a game
        // whose plugin reports the inbox path.
        var launcher = GameHost.start(shadowOf(receiver).getNextStartedActivity()).get();
        ArmorShare opened = GameHost.plugin(GameHost.follow(launcher), "ArmorShare");
        var inbox = opened.received_blueprint();
        assertEquals(ArmorShare.inbox(game).getAbsolutePath(), inbox);
        assertArrayEquals(TANK, Files.readAllBytes(new File(inbox).toPath()));
    }

    @Test
    public void sendReachesInboxFromStreamOrClipDataAndReplacesItWhole() throws Exception {
        // An existing, longer inbox file has to be replaced whole, not partly overwritten.
        Files.write(ArmorShare.inbox(game).toPath(), "an older and longer blueprint".getBytes(UTF_8));
        var clip = Uri.parse("content://documents/clip");
        shadowOf(game.getContentResolver()).registerInputStream(clip, new ByteArrayInputStream(TANK));
        var send = new Intent(Intent.ACTION_SEND).setType(ArmorShare.MIME_BLUEPRINT);
        // With no EXTRA_STREAM, the receiver reads the ClipData URI.
        send.setClipData(ClipData.newRawUri("", clip));
        receive(send);
        assertArrayEquals(TANK, Files.readAllBytes(ArmorShare.inbox(game).toPath()));
        offer(document, 3);
        // When EXTRA_STREAM is present it wins over the ClipData still set, giving "xxx".
        receive(send.putExtra(Intent.EXTRA_STREAM, document));
        assertEquals("xxx", Files.readString(ArmorShare.inbox(game).toPath()));
    }

    @Test
    public void receiverReadsOnlyContentUrisAndToastsUnreadable() throws Exception {
        var file = Uri.fromFile(blueprint("files/blueprint_share/tank.blueprint", 0));
        // A file: URI and a SEND with nothing attached both finish without starting the game.
        for (var intent : new Intent[] {new Intent(Intent.ACTION_VIEW).setData(file), new Intent(Intent.ACTION_SEND)}) {
            var receiver = receive(intent);
            assertTrue(receiver.isFinishing());
            assertNull(shadowOf(receiver).getNextStartedActivity());
        }
        try {
            // Reading a file: URI throws IOException and leaves no inbox file.
            ArmorShare.receive(game, file, ArmorShare.inbox(game));
            throw new AssertionError("file URI read");
        } catch (IOException expected) {
            assertFalse(ArmorShare.inbox(game).exists());
        }
        var receiver = receive(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("content://documents/missing")));
        // An unreadable content URI shows the toast and still finishes without starting anything.
        assertEquals(UNREADABLE, ShadowToast.getTextOfLatestToast());
        assertTrue(receiver.isFinishing());
        assertNull(shadowOf(receiver).getNextStartedActivity());
    }
}
