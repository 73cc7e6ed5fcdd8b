/*
 * Delivers messages from a local messaging server and checks how ComposeMessageActivity shows
 * them. Each test has the server send to ME, then runs the "Get Inbox" push and
 * CommunicateWithServerService's scheduled jobs so the message reaches the device, and then opens
 * the sender's thread with openConversation. The audio test registers the received part's URI with
 * Robolectric's media shadows before the screen opens, so the row's length label and the shared
 * player both see a 65-second file; audioPart finds that URI through the app's multimedia
 * provider. The location test follows the row's click to LocationActivity.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.providers.Telephony;
import com.tm.mms.TeleMessageClientApp.R;
import com.tm.mms.TeleMessageClientApp.TestSupport;
import com.tm.mms.TeleMessageClientApp.data.database.UriDeclarationsMsg;
import com.tm.mms.TeleMessageClientApp.multimedia.IPMultimedia;
import com.tm.mms.TeleMessageClientApp.multimedia.TmAudioMediaPlayer;
import com.tm.mms.TeleMessageClientApp.server.comunication.CommunicateWithServerService;
import com.tm.mms.TeleMessageClientApp.utils.CommonUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import messagingserver.MessagingServer;

/**
 * Received messages that carry audio or a location, from the conversation screen that shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioAndLocationTest {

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
    public void receivedAudioPlaysAndAnIncomingCallPausesIt() {
        // The 4096 zero bytes are never decoded. The length and playback state come from the
        // shadow media info registered below.
        server.sendFile(ALICE, ME, "", "voice.mp3", "audio/mpeg", new byte[4096]);
        TestSupport.push("Get Inbox");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
        // the recording as the player and the length lookup are given it: 65 s long
        DataSource audio = DataSource.toDataSource(TestSupport.context(), audioPart());
        // MediaInfo(65000, 0) is 65000 ms long with no preparation delay, so a single main-looper
        // idle after the click finishes preparing.
        ShadowMediaPlayer.addMediaInfo(audio, new ShadowMediaPlayer.MediaInfo(65000, 0));
        ShadowMediaMetadataRetriever.addMetadata(audio, MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        ListView list = openConversation(ALICE).findViewById(R.id.history);
        TestSupport.waitFor(() -> list.getChildCount() == 1
                && list.getChildAt(0).findViewById(R.id.audio_wrrap).getVisibility() == View.VISIBLE); // downloaded
        View row = list.getChildAt(0);
        // 65000 ms is 65 s, which is 1 minute 5 seconds, shown as "1:05".
        assertEquals("1:05", ((TextView) row.findViewById(R.id.audio_time)).getText().toString());

        row.findViewById(R.id.play_audio_button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // prepared
        // TmAudioMediaPlayer is reached through getInstance, so the test inspects the same player
        // the row's button started.
        TmAudioMediaPlayer player = TmAudioMediaPlayer.getInstance();
        assertEquals(audio, shadowOf(player).getDataSource());
        assertEquals(TmAudioMediaPlayer.MP_STATE.PLAYING, player.getState());
        assertTrue(player.isPlaying());

        // a call rings: the phone-state broadcast reaches CallReceiver, which pauses the playback
        shadowOf((TelephonyManager) TestSupport.context().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_RINGING, "+12025550199");
        TestSupport.context().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        // The broadcast is delivered on the main looper, so the looper must idle before the pause
        // can be seen.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TmAudioMediaPlayer.MP_STATE.PAUSED, player.getState());
        assertFalse(player.isPlaying());
    }

    @Test
    public void locationMessageOpensLocationActivityAtItsCoordinates() {
        // The body is a geo: URI of latitude,longitude, which the row shows as a location rather
        // than as text.
        server.sendMessage(ALICE, ME, "geo:32.0853,34.7818");
        TestSupport.push("Get Inbox");
        TestSupport.runScheduledJobs(CommunicateWithServerService.class);
        ComposeMessageActivity compose = openConversation(ALICE);
        ListView list = compose.findViewById(R.id.history);
        TestSupport.waitFor(() -> list.getChildCount() == 1);

        list.getChildAt(0).findViewById(R.id.multimedia_view).performClick();
        // The click records the started activity on compose instead of launching it. That intent
        // then builds LocationActivity.
        Intent location = shadowOf(compose).getNextStartedActivity();
        assertEquals(LocationActivity.class.getName(), location.getComponent().getClassName());
        LocationActivity screen = Robolectric.buildActivity(LocationActivity.class, location).setup().get();
        // The expected text goes through the same format strings, so only the coordinate values
        // are compared, as the exact strings from the geo: body.
        assertEquals(screen.getString(R.string.location_latitude, "32.0853"),
                ((TextView) screen.findViewById(R.id.location_latitude_text)).getText().toString());
        assertEquals(screen.getString(R.string.location_longitude, "34.7818"),
                ((TextView) screen.findViewById(R.id.location_longitude_text)).getText().toString());
    }

    /** The received audio part, as the app reads it from its multimedia provider. */
    private static Uri audioPart() {
        ContentResolver resolver = TestSupport.context().getContentResolver();
        // The first inbox row is taken as the message, since only one has been received. An empty
        // cursor would make getLong fail.
        try (Cursor message = resolver.query(CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMMms.CONTENT_URI, "inbox")),
                new String[] { "_id" }, null, null, null)) {
            message.moveToFirst();
            try (Cursor part = resolver.query(CommonUtils.appendIPParameter(Uri.withAppendedPath(UriDeclarationsMsg.TMMms.CONTENT_URI,
                    message.getLong(0) + "/part")), new String[] { "_id" }, "ct=?", new String[] { "audio/mpeg" }, null)) {
                part.moveToFirst();
                return IPMultimedia.getMultimediaUri(Uri.parse("content://mms/part/" + part.getLong(0)));
            }
        }
    }

    private static ComposeMessageActivity openConversation(String sender) {
        // The thread is looked up from the sender's number in the app's local thread table.
        long threadId = Telephony.Threads.getLocalThreadId(TestSupport.context(), sender);
        return Robolectric.buildActivity(ComposeMessageActivity.class,
                ComposeMessageActivity.createIntent(TestSupport.context(), threadId)).setup().get();
    }
}
