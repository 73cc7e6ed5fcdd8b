package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;
import com.tm.mms.TeleMessageClientApp.utils.UriChooser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import messagingserver.MessagingServer;

/**
 * Pictures and videos of received IP messages: the conversation downloads each from the server,
 * shows its thumbnail, and a tap opens it (a picture full size in the app's Viewer, a video in the
 * phone's player).
 */
@RunWith(RobolectricTestRunner.class)
public class ImageAttachmentTest {

    private static final String ME = "+12025550100";
    private static final String ALICE = "+12025550111";
    private MessagingServer server;

    @Before
    public void setUp() {
        server = TestSupport.startServer();
        TestSupport.signIn(server, ME, "secret");
    }

    @After
    public void tearDown() {
        server.stop();
        TestSupport.endProcess();
    }

    @Test
    public void receivedPictureShowsItsThumbnailAndOpensFullSizeInTheViewer() {
        server.sendFile(ALICE, ME, "", "photo.png", "image/png", png(64, 48, Color.RED));
        receive();
        View row = openConversationAtItsDownloadedAttachment();
        assertColor(Color.RED, thumbnail(row));

        row.findViewById(R.id.multimedia_view).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Viewer.class.getName(), open.getComponent().getClassName());
        Viewer viewer = Robolectric.buildActivity(Viewer.class, open).setup().get();
        SubsamplingScaleImageView image = viewer.findViewById(R.id.imageViewer);
        TestSupport.waitFor(() -> image.getSWidth() > 0); // the picture read from the downloaded part
        assertEquals("64x48", image.getSWidth() + "x" + image.getSHeight());
    }

    @Test
    public void receivedVideoShowsItsFirstFrameAndPlaysInThePhonesPlayer() throws Exception {
        byte[] video = "\0\0\0\030ftypmp42\0\0\0\0mp42isom".getBytes("ISO-8859-1");
        server.sendFile(ALICE, ME, "", "clip.mp4", "video/mp4", video);
        receive();
        // the phone's decoder reads no video here: its first frame, as it would give it for the file
        Uri file = attachmentPart();
        ShadowMediaMetadataRetriever.addFrame(TestSupport.context(), file, -1, frame(320, 240, Color.BLUE));

        View row = openConversationAtItsDownloadedAttachment();
        assertColor(Color.BLUE, thumbnail(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.multimedia_play_video).getVisibility());

        row.findViewById(R.id.multimedia_play_video).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " video/mp4 " + file, play.getAction() + " " + play.getType() + " " + play.getData());
        try (InputStream in = TestSupport.context().getContentResolver().openInputStream(play.getData())) {
            assertArrayEquals(video, in.readAllBytes());
        }
    }

    /** The server's "Get Inbox" push and the job it schedules: the message is stored and notified. */
    private static void receive() {
        TestSupport.push("Get Inbox");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
    }

    /**
     * Opens the conversation from the new message's notification, as the user would, and waits for
     * its one row to show the thumbnail of the attachment it downloads; returns the row.
     */
    private static View openConversationAtItsDownloadedAttachment() {
        NotificationManager notifications = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, tap).setup().get();
        ListView list = compose.findViewById(R.id.history);
        TestSupport.waitFor(() -> {
            shadowOf(list).populateItems();
            return list.getChildCount() == 1 && thumbnail(list.getChildAt(0)) != null;
        });
        return list.getChildAt(0);
    }

    /** The thumbnail the row shows, or null while it shows none. */
    private static Bitmap thumbnail(View row) {
        ImageView image = row.findViewById(R.id.multimedia_view);
        return image.getVisibility() == View.VISIBLE && image.getDrawable() instanceof BitmapDrawable
                ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** The thumbnail's middle is the color (the app keeps thumbnails as JPEG, so nearly). */
    private static void assertColor(int color, Bitmap thumbnail) {
        int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
        assertTrue(Integer.toHexString(pixel), Math.abs(Color.red(pixel) - Color.red(color)) < 16
                && Math.abs(Color.green(pixel) - Color.green(color)) < 16 && Math.abs(Color.blue(pixel) - Color.blue(color)) < 16);
    }

    /** The file part of the one received multimedia message, by the URI the app reads it with. */
    private static Uri attachmentPart() {
        ContentResolver resolver = TestSupport.context().getContentResolver();
        long message;
        try (Cursor c = resolver.query(app("content://mms/inbox"), new String[] { "_id" }, null, null, null)) {
            c.moveToFirst();
            message = c.getLong(0);
        }
        try (Cursor c = resolver.query(app("content://mms/" + message + "/part"), new String[] { "_id" }, null, null, null)) {
            c.moveToFirst();
            return IPMultimedia.getMultimediaUri(Uri.parse("content://mms/part/" + c.getLong(0)));
        }
    }

    private static Uri app(String uri) {
        return CommonUtils.appendIPParameter(UriChooser.getUri(Uri.parse(uri)));
    }

    private static Bitmap frame(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static byte[] png(int width, int height, int color) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame(width, height, color).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
