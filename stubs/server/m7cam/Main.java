// Stand-in start: runs the P2P master, one NB camera (relay and LAN) and one ST camera on 127.0.0.1 until the process ends;
// a line "motion" on standard input makes the NB camera post a motion alert to the cloud.
package m7cam;

public class Main {
    public static void main(String[] args) throws Exception {
        String m = System.getProperty("m7.p2p.master", "127.0.0.1:17000");
        Master.start(Integer.parseInt(m.substring(m.lastIndexOf(':') + 1).trim()));
        Camera nb = Camera.nb("M7NB00000001", "4321", "admin", "admin123", 18080, 18554, 18888).start();
        Camera.st("M7ST00000001", "0000", "admin", "admin", 19660, 19554, 19080).start();
        System.out.println("m7cam: master " + m + "; NB camera M7NB00000001 PIN 4321 admin/admin123 http 18080 rtsp 18554 talk 18888;"
                + " ST camera admin/admin port 19660 rtsp 19554 web 19080; LAN search " + System.getProperty("m7.lan.search", "127.0.0.1:17001"));
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("motion")) {
                System.out.println("motion: alert " + nb.motion());
            }
        }
        Thread.currentThread().join();
    }
}
