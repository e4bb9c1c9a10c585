// The stand-in servers on this machine, started once a process for the start and the tests.
package m7host;

import java.io.IOException;
import java.io.UncheckedIOException;

import m7cam.Camera;
import m7cam.Master;
import m7cloud.CloudServer;

public final class StandIns {
    public static final String NB_ID = "M7NB00000001", NB_PIN = "4321", NB_USER = "admin", NB_PWD = "admin123";
    public static final String ST_USER = "admin", ST_PWD = "admin";

    public static CloudServer cloud;
    public static Master master;
    public static Camera nb, st;

    /** Starts the cloud (with the account demo@example.com / demo1234), the P2P master and two cameras. */
    public static synchronized void start() {
        if (cloud != null) {
            return;
        }
        try {
            cloud = CloudServer.start(CloudServer.PORT);
            cloud.addAccount("demo@example.com", "demo1234", "Demo", "User");
            master = Master.start(17000);
            nb = Camera.nb(NB_ID, NB_PIN, NB_USER, NB_PWD, 18080, 18554, 18888).start();
            st = Camera.st("M7ST00000001", "0000", ST_USER, ST_PWD, 19660, 19554, 19080).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized void stop() {
        if (cloud == null) {
            return;
        }
        st.stop();
        nb.stop();
        master.stop();
        cloud.stop();
        cloud = null;
    }
}
