// The start command's test: starts the stand-ins, opens the app and runs typed commands (not run by mvn test).
package m7host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M7Start {

    static final String HELP = "commands: show | click ID | longclick ID | press ID | release ID | type ID TEXT"
            + " | drag ID X1 Y1 X2 Y2 | pinch ID FACTOR | pick ID N | longpick ID N | dialog ok|cancel|neutral | item N | back | rotate | wait SECONDS"
            + " | screenshot FILE.png | launch | google EMAIL TOKEN | google cancel | amazon ID NAME EMAIL"
            + " | amazon cancel | qr TEXT | network wifi|mobile | grant PERMISSION | urls | motion | push | notification N"
            + " | help | quit"
            + "   (ID: id name, android:NAME, NAME#n = n-th match from 0)";

    @Test
    public void start() throws Exception {
        StandIns.start();
        try {
            M7Host host = new M7Host();
            host.launch();
            host.show();
            String commands = System.getProperty("m7.commands");
            boolean echo = commands != null || System.console() == null;
            BufferedReader in = new BufferedReader(commands != null
                    ? new StringReader(commands.replace(';', '\n')) : new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                if (echo) {
                    System.out.println("> " + line);
                }
                if (line.equals("quit")) {
                    break;
                }
                try {
                    if (run(host, line)) {
                        host.show();
                    }
                } catch (Exception e) {
                    System.out.println("error: " + message(e));
                }
            }
        } finally {
            StandIns.stop();
        }
    }

    static String message(Throwable e) {
        if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            return e.getMessage();
        }
        return e.getCause() != null && e.getCause() != e ? e + " (" + e.getCause() + ")" : e.toString();
    }

    /** Runs one command line; true when the screen should be printed after it. */
    static boolean run(M7Host host, String line) throws Exception {
        String[] w = line.split("\\s+");
        String cmd = w[0];
        int n = w.length;
        switch (cmd + "/" + Math.min(n, 3)) {
            case "show/1":
                return true;
            case "click/2":
                host.click(w[1]);
                return true;
            case "longclick/2":
                host.longClick(w[1]);
                return true;
            case "press/2":
                host.press(w[1]);
                return true;
            case "release/2":
                host.release(w[1]);
                return true;
            case "type/2":
            case "type/3":
                host.type(w[1], line.substring(line.indexOf(w[1]) + w[1].length()).trim());
                return true;
            case "pick/3":
                host.pick(w[1], Integer.parseInt(w[2]));
                return true;
            case "longpick/3":
                host.longPick(w[1], Integer.parseInt(w[2]));
                return true;
            case "dialog/2":
                host.dialog(w[1]);
                return true;
            case "item/2":
                host.dialogItem(Integer.parseInt(w[1]));
                return true;
            case "back/1":
                host.back();
                return true;
            case "rotate/1":
                host.rotate();
                return true;
            case "wait/2":
                host.waitSeconds(Double.parseDouble(w[1]));
                return true;
            case "screenshot/2":
                host.screenshot(w[1]);
                System.out.println("wrote " + w[1]);
                return false;
            case "launch/1":
                host.launch();
                return true;
            case "google/2":
            case "google/3":
                if (n == 2 && w[1].equals("cancel")) {
                    host.googleCancel();
                } else if (n == 3) {
                    host.google(w[1], w[2]);
                } else {
                    break;
                }
                return true;
            case "amazon/2":
            case "amazon/3":
                if (n == 2 && w[1].equals("cancel")) {
                    host.amazonCancel();
                } else if (n >= 4) {
                    host.amazon(w[1], String.join(" ", Arrays.asList(w).subList(2, n - 1)), w[n - 1]);
                } else {
                    break;
                }
                return true;
            case "drag/3":
                if (n != 6) {
                    break;
                }
                host.drag(w[1], Float.parseFloat(w[2]), Float.parseFloat(w[3]), Float.parseFloat(w[4]), Float.parseFloat(w[5]));
                return true;
            case "pinch/3":
                host.pinch(w[1], Float.parseFloat(w[2]));
                return true;
            case "qr/2":
            case "qr/3":
                host.qr(line.substring(line.indexOf(w[1])).trim());
                return true;
            case "network/2":
                if (!w[1].equals("wifi") && !w[1].equals("mobile")) {
                    break;
                }
                host.network(w[1].equals("wifi"));
                System.out.println("network: " + w[1]);
                return false;
            case "grant/2":
                // the phone's settings: the user allows a permission (e.g. RECORD_AUDIO) for the app
                org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                        .grantPermissions(w[1].contains(".") ? w[1] : "android.permission." + w[1]);
                return true;
            case "motion/1":
                // the NB camera sees motion and posts an alert to the cloud
                System.out.println("motion: alert " + StandIns.nb.motion());
                return false;
            case "push/1":
                System.out.println("pushed " + host.push());
                return true;
            case "notification/2":
                host.tapNotification(Integer.parseInt(w[1]));
                return true;
            case "urls/1":
                System.out.println("urls: " + String.join("  ", host.urls));
                return false;
            default:
                break;
        }
        System.out.println(HELP);
        return false;
    }
}
