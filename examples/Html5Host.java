/*
 * The host's part of the HTML5 runner (the web bridge's part, without the web): creates
 * runtime.jddd_HTML5 from its arguments (-file, -address, -params) and reads one call per line
 * from standard input, calls it and prints the reply. A PNG in a reply is saved as reply-N.png in
 * the working folder and named in its place. Calls:
 *   image FILE | load FILE [ADDRESS [PARAMS]] | click X Y BUTTON TARGET [IOS] | dblclick X Y TARGET
 *   move X Y TARGET | dragstart X Y TARGET | drag X Y TARGET | dragstop X1 Y1 X2 Y2 TARGET
 *   text STRING | choosertext STRING | chooserkey STRING | chooserupdown N | adduser USER PASS
 * BUTTON is 0 (left) or 2 (right); TARGET is "panel", "anker" (hover over the panel) or "popup".
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import runtime.jddd_HTML5;

public class Html5Host {

    static int images = 0;

    public static void main(String[] args) throws Exception {
        jddd_HTML5 page = new jddd_HTML5(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] a = line.trim().split("\\s+");
            String rest = line.trim().contains(" ") ? line.trim().substring(line.trim().indexOf(' ') + 1) : "";
            Object reply;
            try {
                switch (a[0]) {
                    case "image": reply = page.createImage() != null && ImageIO.write(page.createImage(), "png", new File(a[1])) ? a[1] : null; break;
                    case "load": page.prepareImageCreation(a[1], a.length > 2 ? a[2] : null, a.length > 3 ? a[3] : null); reply = page.panelWidth + "x" + page.panelHeight; break;
                    case "click": reply = page.click(i(a[1]), i(a[2]), i(a[3]), a[4], a.length > 5 && Boolean.parseBoolean(a[5])); break;
                    case "dblclick": reply = page.doubleClick(i(a[1]), i(a[2]), a[3]); break;
                    case "move": reply = page.mouseMove(i(a[1]), i(a[2]), a[3]); break;
                    case "dragstart": reply = page.dragStart(i(a[1]), i(a[2]), a[3]); break;
                    case "drag": page.drag(i(a[1]), i(a[2]), a[3]); reply = null; break;
                    case "dragstop": reply = page.dragStop(i(a[1]), i(a[2]), i(a[3]), i(a[4]), a[5]); break;
                    case "text": page.textfieldChanged(rest); reply = null; break;
                    case "choosertext": page.chooserTextfieldChanged(rest); reply = null; break;
                    case "chooserkey": reply = page.chooserTextfieldKeypressed(rest); break;
                    case "chooserupdown": reply = page.chooserTextfieldKeyupdown(i(a[1])); break;
                    case "adduser": reply = page.addUser(a[1], a[2]); break;
                    default: reply = "unknown call " + a[0];
                }
            } catch (RuntimeException e) {
                reply = e.toString();
            }
            System.out.println("> " + savePngs(String.valueOf(reply)));
        }
        System.exit(0);
    }

    static int i(String s) {
        return Integer.parseInt(s);
    }

    /** Base64 PNG fields of a reply go to files. */
    static String savePngs(String reply) throws Exception {
        String[] f = reply.split(";", -1);
        for (int k = 0; k < f.length; k++) {
            if (f[k].startsWith("iVBORw0KGgo")) {
                String name = "reply-" + (++images) + ".png";
                Files.write(new File(name).toPath(), Base64.getDecoder().decode(f[k]));
                f[k] = name;
            }
        }
        return String.join(";", f);
    }
}
