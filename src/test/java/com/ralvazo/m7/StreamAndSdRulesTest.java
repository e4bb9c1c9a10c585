package com.ralvazo.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvazo.m7.app.AppContext;
import com.ralvazo.m7.common.M7CameraConnection;
import com.ralvazo.m7.common.M7NB;
import com.ralvazo.m7.common.M7ST;
import com.ralvazo.m7.common.M7SearchSDCard;
import com.ralvazo.m7.common.M7Talk;
import com.ralvazo.m7.data.M7CameraInfo;
import com.ralvazo.m7.data.M7PtzCtrlInfo;
import com.ralvazo.m7.data.M7SDCardFileInfo;
import com.ralvazo.m7.ui.M7SDCard;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the live view and the SD card rest on: stream address, PTZ command, SD listing, download folder. */
@RunWith(RobolectricTestRunner.class)
public class StreamAndSdRulesTest {

    static M7CameraInfo camera(int model, String ip, int type, int channel) {
        M7CameraInfo c = new M7CameraInfo();
        c.setModel(model);
        c.setIp(ip);
        c.setPort(80);
        c.setRtsp(554);
        c.setUid("ad min");
        c.setPwd("p@ss");
        c.setType(type);
        c.setChannel(channel);
        c.setP2pip("10.0.0.5");
        return c;
    }

    @Test
    public void streamAddressPerModelAndChip() {
        String lan = "rtsp://ad+min:p%40ss@10.0.0.5:554", ip = "rtsp://ad+min:p%40ss@1.2.3.4:554";
        assertEquals(ip + "/11", M7NB.getStreamUrl(71, "", 3, camera(2, "1.2.3.4", 0, 0), 0, false));
        assertEquals(ip + "/12", M7NB.getStreamUrl(71, "", 3, camera(2, "1.2.3.4", 1, 0), 0, false));
        assertEquals(ip + "/13", M7NB.getStreamUrl(71, "", 3, camera(2, "1.2.3.4", 2, 0), 0, false));
        assertEquals(ip + "/12", M7NB.getStreamUrl(71, "", 2, camera(2, "1.2.3.4", 2, 0), 0, false));
        assertEquals(lan + "/11", M7NB.getStreamUrl(71, "", 3, camera(3, "ID", 1, 0), 0, true));
        assertEquals(ip + "/1/h264minor", M7NB.getStreamUrl(72, "", 3, camera(2, "1.2.3.4", 1, 0), 0, false));
        assertEquals(lan + "/1/h264major", M7NB.getStreamUrl(72, "", 3, camera(3, "ID", 1, 0), 0, true));
        assertEquals(ip + "/av_stream/ch0", M7NB.getStreamUrl(73, "", 3, camera(2, "1.2.3.4", 0, 0), 0, false));
        assertEquals(ip + "/sub_2", M7NB.getStreamUrl(74, "", 3, camera(2, "1.2.3.4", 1, 2), 0, false));
        assertEquals(ip + "/stream1", M7NB.getStreamUrl(76, "", 3, camera(2, "1.2.3.4", 1, 0), 0, false));
        // over the relay: the camera's stream through 127.0.0.1:554 with the encoded user name
        String relay = "rtsp://ad+min:p%40ss@127.0.0.1:554";
        assertEquals(relay + "/12", M7NB.getStreamUrl(71, "", 3, camera(3, "ID", 1, 0), 7, false));
        assertEquals(relay + "/main_1", M7NB.getStreamUrl(74, "", 3, camera(3, "ID", 0, 1), 7, false));
        assertEquals(relay + "/stream0", M7NB.getStreamUrl(76, "", 3, camera(3, "ID", 0, 0), 7, false));
        assertEquals("ID", M7NB.getStreamUrl(71, "", 3, camera(3, "ID", 1, 0), 0, false));
        assertEquals("rtsp://1.2.3.4:554/ch=1/sl=1", M7ST.getStreamUrl(camera(0, "1.2.3.4", 1, 1)));
        assertEquals("rtsp://1.2.3.4:554/tcp/av0_0", M7ST.getStreamUrl(camera(1, "1.2.3.4", 0, 0)));
        assertEquals("rtsp://1.2.3.4:554/tcp/av2_1", M7ST.getStreamUrl(camera(1, "1.2.3.4", 1, 2)));
        assertEquals("rtsp://h/x", M7ST.getStreamUrl(camera(99, "rtsp://h/x", 1, 0)));
    }

    /** A camera on a free local port that records each request and answers 200. */
    static HttpServer recorder(List<String> got, String body) throws Exception {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            got.add(x.getRequestURI().getRawPath() + (x.getRequestURI().getRawQuery() == null ? "" : "?" + x.getRequestURI().getRawQuery()));
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        return s;
    }

    static void ptz(int chip, String devType, M7CameraInfo cam, int direct, int speed, int preset) {
        M7PtzCtrlInfo i = new M7PtzCtrlInfo();
        i.direct = direct;
        i.speed = speed;
        i.presetNo = preset;
        M7NB.ptzControl(chip, devType, i, cam, 0, false);
    }

    @Test
    public void ptzCommandPerDirection() throws Exception {
        List<String> got = new ArrayList<>();
        HttpServer s = recorder(got, "ok");
        try {
            M7CameraInfo cam = camera(2, "127.0.0.1", 1, 0);
            cam.setPort(s.getAddress().getPort());
            int[][] moves = {{1, 0}, {2, 0}, {3, 0}, {5, 0}, {7, 0}, {20, 0}, {22, 0}, {24, 0}, {26, 0}, {28, 0}, {45, 0}, {17, 4}, {18, 4}};
            for (int[] m : moves)
                ptz(71, "MYM7-HX-1080P", cam, m[0], 50, m[1]);
            ptz(71, "MYM74MP-HX-X", cam, 1, 50, 0);
            String hx = "/cgi-bin/hi3510/ptzctrl.cgi?-step=0&-act=";
            assertEquals(List.of(hx + "up&-speed=63", hx + "stop&-speed=63", hx + "down&-speed=63", hx + "left&-speed=63",
                    hx + "right&-speed=63", hx + "zoomin&-speed=63", hx + "zoomout&-speed=63", hx + "focusin&-speed=63",
                    hx + "focusout&-speed=63", hx + "home&-speed=63",
                    "/cgi-bin/hi3510/param.cgi?cmd=preset&-act=set&-status=1&-number=4",
                    "/cgi-bin/hi3510/param.cgi?cmd=preset&-act=goto&-status=1&-number=4", hx + "up&-speed=8"), got);
            got.clear();
            for (int[] m : new int[][] {{1, 0}, {8, 0}, {20, 0}, {26, 0}, {17, 4}, {18, 4}, {45, 0}})
                ptz(72, "", cam, m[0], 50, m[1]);
            String hv = "/cgi/ptz_set?Channel=1&Group=PTZCtrlInfo&";
            assertEquals(List.of(hv + "Direction=1", hv + "Stop=0", hv + "Zoom=1", hv + "Focus=0", hv + "Preset=0&PresetNumber=5",
                    hv + "Preset=1&PresetNumber=5"), got);
            got.clear();
            for (int[] m : new int[][] {{3, 0}, {4, 0}, {30, 0}, {18, 4}})
                ptz(76, "", cam, m[0], 5, m[1]);
            assertEquals(List.of("/cgi-bin/ptz_ctrl?move_x=0&move_y=-1&speed=5&username=ad+min&password=p%40ss",
                    "/cgi-bin/ptz_ctrl?stop=1&username=ad+min&password=p%40ss", "/cgi-bin/ptz_ctrl?iris=-1&username=ad+min&password=p%40ss",
                    "/cgi-bin/ptz_ctrl?call_preset=4&username=ad+min&password=p%40ss"), got);
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void ptzSpeedOnChip76IsTheSliderInTenths() throws Exception {
        List<String> got = new ArrayList<>();
        HttpServer s = recorder(got, "var chip_type=\"76\";\n<user_management>OK</user_management>");
        M7CameraConnection c = new M7CameraConnection(RuntimeEnvironment.getApplication());
        try {
            M7CameraInfo cam = camera(2, "127.0.0.1", 1, 0);
            cam.setPort(s.getAddress().getPort());
            c.setCamera(cam, 0);
            assertTrue(c.loginCamera());
            assertEquals(76, c.getChipType());
            got.clear();
            c.ptzControl(3, 55, 0);
            for (int i = 0; i < 100 && got.isEmpty(); i++)
                Thread.sleep(50);
            assertEquals(List.of("/cgi-bin/ptz_ctrl?move_x=0&move_y=-1&speed=5&username=ad+min&password=p%40ss"), got);
        } finally {
            c.cleanup();
            s.stop(0);
        }
    }

    @Test
    public void talkStoppedRightAfterItStartsEnds() throws Exception {
        CountDownLatch stopped = new CountDownLatch(1);
        M7Talk talk = new M7Talk(new M7Talk.M7TalkListener() {
            public int audio(byte[] data, int size, long timestamp) {
                return 1;
            }

            public void error() {
            }

            public void stopped() {
                stopped.countDown();
            }
        });
        talk.start();
        talk.stop();
        assertTrue(stopped.await(3, TimeUnit.SECONDS));
    }

    static String row(String href, String name, String time, String size) {
        return "<tr><td><a href=\"" + href + "\">" + name + "</a></td><td>&nbsp;" + time + "</td><td>&nbsp;&nbsp;" + size + "</td></tr>\r\n";
    }

    @Test
    public void sdListingParsingAndOrder() throws Exception {
        String listing = "<html><body><table>\r\n" + row("/sd/", "Parent Directory", "01-Dec-2026 10:00", "-")
                + row("/sd/d/a.mp4", "a.mp4", "02-Dec-2026 09:00", "2048K") + row("/sd/d/sub/", "sub/", "03-Dec-2026 08:00", "[DIRECTORY]")
                + row("/sd/d/notes.txt", "notes.txt", "04-Dec-2026 08:00", "1K") + row("/sd/d/b.JPG", "b.JPG", "02-Dec-2026 11:30", "6K")
                + row("/sd/d/c.avi", "c.avi", "bad date", "1K") + "</table></body></html>";
        List<String> got = new ArrayList<>();
        HttpServer s = recorder(got, listing);
        try {
            M7CameraInfo cam = camera(2, "127.0.0.1", 1, 0);
            cam.setPort(s.getAddress().getPort());
            List<M7SDCardFileInfo> files = M7SearchSDCard.SearchFiles(cam, "/sd/d/", 0, false, 3000, false);
            assertEquals(List.of("/sd/d/"), got);
            List<String> names = new ArrayList<>();
            for (M7SDCardFileInfo f : files)
                names.add(f.getFileName() + (f.isDirectory() ? "/dir" : f.isRecord() ? "/rec" : "/img") + ":" + f.getFilePath());
            // no parent row, no unknown kind; undated first, then newest first
            assertEquals(List.of("c.avi/rec:/sd/d/c.avi", "sub/dir:/sd/d/sub/", "b.JPG/img:/sd/d/b.JPG", "a.mp4/rec:/sd/d/a.mp4"), names);
            assertEquals("", files.get(1).getFileSize());
            assertEquals("6K", files.get(2).getFileSize());
            assertTrue(M7SearchSDCard.SearchFiles(camera(99, "127.0.0.1", 1, 0), "/sd/d/", 0, false, 3000, false).isEmpty());
        } finally {
            s.stop(0);
        }
    }

    @Test
    public void downloadPathFolderCheck() throws Exception {
        Method inside = M7SDCard.class.getDeclaredMethod("isInsideFolder", String.class, String.class);
        inside.setAccessible(true);
        assertTrue((Boolean) inside.invoke(null, "/a/Movies/ralvazo", "/a/Movies/ralvazo/P1.mp4"));
        assertTrue((Boolean) inside.invoke(null, "/a/Movies/ralvazo/", "/a/Movies/ralvazo/x/../P1.mp4"));
        assertFalse((Boolean) inside.invoke(null, "/a/Movies/ralvazo", "/a/Movies/ralvazo/../../etc/P1.mp4"));
        assertFalse((Boolean) inside.invoke(null, "/a/Movies/ralvazo", "/a/Movies/ralvazoX/P1.mp4"));
        assertFalse((Boolean) inside.invoke(null, "/a/Movies/ralvazo", "/a/Movies/ralvazo"));
        // without shared storage, downloads go to the app's own alerts folder
        ShadowEnvironment.setExternalStorageState("unknown");
        AppContext ac = AppContext.getAppContext();
        assertEquals(ac.getAlertPicPath("M7NB00000001"), ac.getDownloadPath("M7NB00000001", true));
    }
}
