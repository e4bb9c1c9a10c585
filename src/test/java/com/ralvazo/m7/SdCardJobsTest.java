/*
 * Tests the SD card screens of the NB2 camera: sdCard signs in, opens the camera's properties and
 * then its SD card screen, and waits for the two day entries at the top. folder goes from the
 * newest day into one named folder, and the tests then browse back and forth, download an image
 * and a record, play a record with pause, seek and mute, and preview an image. Tests that stop
 * StandIns.nb to reach the error and refresh paths restart it in finally, and @After clears
 * AppConfig's static.
 */
package com.ralvazo.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.data.M7SDCardFileInfo;
import com.ralvazo.m7.ui.M7PreviewImage;
import com.ralvazo.m7.ui.M7PreviewRecord;
import com.ralvazo.m7.ui.M7SDCard;

import java.io.File;

import m7host.M7Host;
import m7host.StandIns;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdCardJobsTest {

    static M7Host sdCard() throws Exception {
        M7Host host = Jobs.signIn(Jobs.account(), LiveViewJobsTest.NB2);
        host.click("item_more");
        host.click("properties_sdcard_ll");
        assertTrue(host.current() instanceof M7SDCard);
        // The top level is expected to list exactly two entries, compared newest first in
        // browseBackRefreshAndEmpty.
        Jobs.waitFor(host, () -> files(host).getCount() == 2, 10);
        return host;
    }

    static ListView files(M7Host host) {
        return (ListView) Jobs.view(host, "frame_listview_files");
    }

    static String name(M7Host host, int i) {
        return ((M7SDCardFileInfo) files(host).getItemAtPosition(i)).getFileName();
    }

    /** Opens the newest day's folder (record000 or images000). */
    static void folder(M7Host host, String name) throws Exception {
        // Index 0 is the newest day; within it the named folder is taken at index 0 if it is
        // listed first, otherwise at index 1.
        host.pick("frame_listview_files", 0);
        host.pick("frame_listview_files", name(host, 0).equals(name) ? 0 : 1);
        // Folder names such as record000 have no underscore, so a first name containing "_" shows
        // that the folder's file list has loaded.
        Jobs.waitFor(host, () -> name(host, 0).contains("_"), 10);
    }

    @After
    public void signedOut() throws Exception {
        Jobs.forgetConfig();
    }

    @Test
    public void browseBackRefreshAndEmpty() throws Exception {
        M7Host host = sdCard();
        String day = name(host, 0);
        // Day names must be sorted newest first, compared as strings.
        assertTrue(day.compareTo(name(host, 1)) > 0);
        host.pick("frame_listview_files", 0);
        assertEquals("record000", name(host, 0));
        assertEquals("images000", name(host, 1));
        host.pick("frame_listview_files", 1);
        assertTrue(name(host, 0).endsWith(".jpg"));
        host.back();
        assertEquals("record000", name(host, 0));
        host.back();
        assertEquals(day, name(host, 0));
        try {
            StandIns.nb.stop();
            host.click("head_refresh");
            // With StandIns.nb stopped, a refresh must empty the list and show sdcard_load_error
            // within 15 s.
            Jobs.waitFor(host, () -> files(host).getCount() == 0 && host.screen().contains(Jobs.str(R.string.sdcard_load_error)), 15);
        } finally {
            StandIns.nb.start();
        }
        host.click("head_refresh");
        // After the restart a refresh must bring back both entries.
        Jobs.waitFor(host, () -> files(host).getCount() == 2, 15);
        host.back();
        assertFalse(host.current() instanceof M7SDCard);
    }

    @Test
    public void downloadIntoPicturesAndMovies() throws Exception {
        M7Host host = sdCard();
        folder(host, "images000");
        String image = name(host, 0);
        host.longPick("frame_listview_files", 0);
        host.dialogItem(0);
        Jobs.waitFor(host, () -> host.screen().contains(Jobs.str(R.string.sdcard_download_ok)), 15);
        // The success dialog is dismissed before going back, so the day folder is the next screen.
        host.dialog("ok");
        File pictures = new File(AppContext.getAppContext().getDownloadPath("", false), image);
        // An image must land under Pictures/ralvazo with more than 1000 bytes.
        assertTrue(pictures.getPath(), pictures.getPath().contains("/Pictures/ralvazo/") && pictures.length() > 1000);
        host.back();
        // Index 0 of the day folder is record000, the order browseBackRefreshAndEmpty asserts.
        host.pick("frame_listview_files", 0);
        String record = name(host, 0);
        host.longPick("frame_listview_files", 0);
        host.dialogItem(0);
        Jobs.waitFor(host, () -> host.screen().contains(Jobs.str(R.string.sdcard_download_ok)), 15);
        File movies = new File(AppContext.getAppContext().getDownloadPath("", true), record);
        // A record must land under Movies/ralvazo with more than 4096 bytes; the second argument
        // of getDownloadPath picks that place.
        assertTrue(movies.getPath(), movies.getPath().contains("/Movies/ralvazo/") && movies.length() > 4096);
    }

    @Test
    public void playRecord() throws Exception {
        M7Host host = sdCard();
        folder(host, "record000");
        // a playing record changes the screen at every tick, so the host would settle to its timeout
        host.settleTimeoutMs = 1000;
        host.pick("frame_listview_files", 0);
        assertTrue(host.current() instanceof M7PreviewRecord);
        // Time reads position/length; the 30 s record is expected at 1 to 4 s shortly after it
        // opens.
        Jobs.waitFor(host, () -> Jobs.text(host, "preview_record_time").matches("00:0[1-4]/00:30"), 10);
        host.click("preview_record_pause");
        String paused = Jobs.text(host, "preview_record_time");
        host.waitSeconds(1);
        assertEquals(paused, Jobs.text(host, "preview_record_time"));
        assertTrue(Jobs.shown(host, "preview_record_play"));
        host.click("preview_record_play");
        Jobs.waitFor(host, () -> !Jobs.text(host, "preview_record_time").equals(paused), 5);
        SeekBar timeline = (SeekBar) Jobs.view(host, "preview_record_timeline");
        SeekBar.OnSeekBarChangeListener l = shadowOf(timeline).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(timeline);
        // setProgress between the start and stop tracking calls stands for a user drag; integer
        // math takes 9/10 of the maximum, which on 30 s lands at 27 s, so 00:27 to 00:29 is
        // expected.
        timeline.setProgress(timeline.getMax() * 9 / 10);
        l.onStopTrackingTouch(timeline);
        Jobs.waitFor(host, () -> Jobs.text(host, "preview_record_time").matches("00:2[7-9]/00:30"), 5);
        host.click("preview_record_mute_off");
        assertTrue(Jobs.shown(host, "preview_record_mute_on"));
        // At its end the record resets to 00:00/00:00 and shows play again.
        Jobs.waitFor(host, () -> Jobs.text(host, "preview_record_time").equals("00:00/00:00") && Jobs.shown(host, "preview_record_play"), 10);
        host.back();
        assertTrue(host.current() instanceof M7SDCard);
    }

    @Test
    public void previewImageAndRefresh() throws Exception {
        M7Host host = sdCard();
        folder(host, "images000");
        host.pick("frame_listview_files", 0);
        assertTrue(host.current() instanceof M7PreviewImage);
        Jobs.waitFor(host, () -> ((ImageView) Jobs.view(host, "preview_image")).getDrawable() != null, 10);
        ImageView image = (ImageView) Jobs.view(host, "preview_image");
        assertNotNull(image.getDrawable());
        host.back();
        try {
            StandIns.nb.stop();
            host.pick("frame_listview_files", 0);
            // With StandIns.nb stopped, opening the image must show the refresh button and the
            // error message.
            Jobs.waitFor(host, () -> Jobs.shown(host, "main_head_refresh") && Jobs.shown(host, "preview_image_msg"), 15);
        } finally {
            StandIns.nb.start();
        }
        host.click("main_head_refresh");
        // The refresh must load the image and hide its own button again.
        Jobs.waitFor(host, () -> ((ImageView) Jobs.view(host, "preview_image")).getDrawable() != null
                && !Jobs.shown(host, "main_head_refresh"), 10);
    }
}
