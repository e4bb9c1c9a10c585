package com.ralvazo.m7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.ralvazo.m7.ui.M7SDCard;

import m7host.M7Host;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdCardJobsTest {

    @Test
    public void browse() throws Exception {
        M7Host host = Jobs.signIn(Jobs.account(), "2|Door|127.0.0.1|18080|18554|admin|admin123|");
        host.click("item_more");
        System.out.println(host.screen());
        host.click("properties_sdcard_ll");
        System.out.println(host.screen());
        host.pick("frame_listview_files", 0);
        System.out.println(host.screen());
        host.pick("frame_listview_files", 1);
        System.out.println(host.screen());
        host.pick("frame_listview_files", 1);
        System.out.println(host.screen());
        host.pick("frame_listview_files", 1);
        host.waitSeconds(8);
        System.out.println(host.screen());
        host.back();
        System.out.println(host.screen());
    }
}
