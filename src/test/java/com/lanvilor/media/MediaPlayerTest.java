/*
 * Checks audio playback started from the file list. The tapped song's intent is fed to
 * MediaPlayerService by hand, which plays it under an ongoing notification. The notification's
 * content intent opens MediaPlayerActivity, whose pause, play, rewind and stop buttons act on that
 * same service instance. A file with no media info must give a toast, stop the service and post no
 * notification. ShadowMediaPlayer supplies each track's length and moves its position with the
 * clock, so every time string follows from how far the looper or clock is advanced.
 */
package com.lanvilor.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.lanvilor.AppRule;
import com.lanvilor.DownloadsTest;
import com.lanvilor.R;
import com.lanvilor.RootActivity;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio player: a song tapped in the file list plays in MediaPlayerService with an ongoing
 * notification, whose PendingIntent opens MediaPlayerActivity with its controls.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest {
    @Rule
    public AppRule mApp = new AppRule();

    /**
     * Puts a downloaded song into the root, reloads the list and taps the song.
     * @return the intent the list sent to the player service.
     */
    private Intent tapSong(String name) throws IOException {
        String login = mApp.newAccount();
        ActivityController<RootActivity> root = mApp.logIn(login);
        // The ten bytes are never played; the shadow player takes the track's length from media
        // info registered for its source.
        DownloadsTest.put(mApp, login, name, new byte[10], 2000000000000L);
        // The stored file shows in the list only after a reload.
        AppRule.clickMenu(root.get(), R.id.menu_reload);
        ListView list = (ListView) root.get().findViewById(R.id.my_forshared_listview);
        AppRule.waitFor(() -> list.getAdapter().getCount() == 1);
        AppRule.idleTasks();
        DownloadsTest.tap(list, name);
        // Robolectric records startService without running it, so the intent is returned for the
        // test to start the service itself.
        return AppRule.shadowApp().getNextStartedService();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) mApp.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under id 100, which the asserts after destroy and
        // after a failure rely on.
        return shadowOf(manager).getNotification(100);
    }

    private String text(Notification notification) {
        // String.valueOf turns a null text into "null", so a missing text fails the compare
        // instead of throwing.
        return String.valueOf(shadowOf(notification).getContentText());
    }

    @Test
    public void playsWithNotificationAndControls() throws IOException {
        Intent start = tapSong("song.mp3");
        // 125000 ms is 02:05. The second argument is a preparation delay of 0, so the player is
        // ready at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp.app(), start.getData()), new ShadowMediaPlayer.MediaInfo(125000, 0));
        ServiceController<MediaPlayerService> service = AppRule.runService(MediaPlayerService.class, start);
        assertTrue(service.get().isPlaying());
        assertTrue(shadowOf(notification()).isOngoing());
        assertEquals("song.mp3", String.valueOf(shadowOf(notification()).getContentTitle()));
        // 2.1 s of looper time shows as 00:02, because seconds are cut, not rounded.
        ShadowLooper.idleMainLooper(2100, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("Playing 00:02/02:05", text(notification()));

        Intent open = shadowOf(notification().contentIntent).getSavedIntent();
        // Without this, bindService in Robolectric has no binder to hand back. Here it returns the
        // running service's own binder, so the activity and the test share one player.
        AppRule.shadowApp().setComponentNameAndServiceForBindService(
                new ComponentName(mApp.app(), MediaPlayerService.class), service.get().onBind(open));
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, open).setup().get();
        AppRule.idleTasks();
        assertEquals("song.mp3", player.mStreamTitle.getText().toString());
        assertEquals("00:02/02:05", player.mTextProgress.getText().toString());

        AppRule.click(player.mButtonPause);
        assertEquals(false, service.get().isPlaying());
        // Pausing swaps the pause button for the play button and changes the notification's prefix
        // to Paused.
        assertEquals(View.VISIBLE, player.mButtonPlay.getVisibility());
        assertEquals("Paused 00:02/02:05", text(notification()));
        AppRule.click(player.mButtonPlay);
        // Another second of playing brings the time from 00:02 to 00:03.
        ShadowLooper.idleMainLooper(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals("00:03/02:05", player.mTextProgress.getText().toString());
        AppRule.click(player.mButtonRewind);
        // Rewind moves the position back to the start.
        assertEquals("00:00/02:05", service.get().getPlayingTime());

        AppRule.click(player.mButtonStop);
        assertTrue(player.isFinishing());
        // Stop finishes the activity and asks for the service to stop. Robolectric only records
        // that request, so the test destroys the service next.
        assertEquals(MediaPlayerService.class.getName(), AppRule.shadowApp().getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Destroying the service must remove its notification.
        assertNull(notification());
    }

    @Test
    public void anUnplayableFileSaysSoAndStops() throws IOException {
        Intent start = tapSong("broken.mp3");
        // No media info is registered for broken.mp3, so the shadow player can't take this source.
        ServiceController<MediaPlayerService> service = AppRule.runService(MediaPlayerService.class, start);
        assertEquals(mApp.app().getString(R.string.media_player_creation_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    /**
     * The service's elapsed time for a track of that duration after that long.
     */
    private String playingTime(String name, int duration, long elapsed) {
        Uri uri = Uri.fromFile(new File(mApp.app().getFilesDir(), name));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp.app(), uri), new ShadowMediaPlayer.MediaInfo(duration, 0));
        // An intent that carries only the file's URI is enough to start playing.
        MediaPlayerService service = AppRule.runService(MediaPlayerService.class, new Intent(mApp.app(), MediaPlayerService.class).setData(uri)).get();
        // Only the clock moves and no looper runs, so the time comes straight from the player's
        // position.
        ShadowSystemClock.advanceBy(Duration.ofMillis(elapsed));
        return service.getPlayingTime();
    }

    @Test
    public void playingTimeShowsHoursOnlyForTracksOfAnHourOrMore() {
        // A service that has only been created has no track, so the time is empty.
        assertEquals("", Robolectric.buildService(MediaPlayerService.class).create().get().getPlayingTime());
        // 125999 ms is cut to 125 s, which is 02:05 of a 04:10 track.
        assertEquals("02:05/04:10", playingTime("a.mp3", 250000, 125999));
        // 3599999 ms is still under an hour, so both parts stay mm:ss.
        assertEquals("59:59/59:59", playingTime("b.mp3", 3599999, 3599000));
        // An hour-long track switches both parts to hh:mm:ss, even at 0 elapsed.
        assertEquals("00:00:00/01:00:00", playingTime("c.mp3", 3600000, 0));
        // 3725000 ms is 1 h 2 min 5 s, and 5400000 ms is 1 h 30 min.
        assertEquals("01:02:05/01:30:00", playingTime("d.mp3", 5400000, 3725000));
    }
}
