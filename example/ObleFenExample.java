import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

import oblefen.ObleFenListener;
import oblefen.ObleFenPanel;

/**
 * Shows a site in an ObleFenPanel inside a Frame and prints every browser event.
 *
 * java -Djava.library.path=target -cp target/classes example/ObleFenExample.java SITE [KEY]
 */
public class ObleFenExample
{
    /**
     * Runs the example.
     *
     * @param args The URL or file to show, then the registration key, if any.
     * @throws Exception
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length > 1)
        {
            ObleFenPanel.setRegistrationKey(args[1]);
        }

        ObleFenPanel panel = new ObleFenPanel();
        // Events come on other threads while AWT may hold its tree lock, so the listener only
        // prints.
        panel.addObleFenListener(
            new ObleFenListener()
            {
                public void statusChange(String status)
                {
                    System.out.println("status: " + status);
                }

                public void titleChange(String title)
                {
                    System.out.println("title: " + title);
                }

                public void enableBack(boolean show)
                {
                    System.out.println("back enabled: " + show);
                }

                public void enableForward(boolean show)
                {
                    System.out.println("forward enabled: " + show);
                }

                public void securityChange(boolean secured, int level)
                {
                    System.out.println("secured: " + secured + ", level " + level);
                }

                public void loadingSite(String url)
                {
                    System.out.println("loading: " + url);
                }

                public void loadedSite(String url)
                {
                    System.out.println("loaded: " + url);
                }
            }
            );

        final Frame frame = new Frame("ObleFen");
        frame.add(panel);
        frame.setSize(800, 600);
        frame.addWindowListener(
            new WindowAdapter()
            {
                public void windowClosing(WindowEvent e)
                {
                    frame.dispose();
                    System.exit(0);
                }
            }
            );
        frame.setVisible(true);

        // A site with a scheme: prefix is a URL, anything else a file.
        if (args.length > 0)
        {
            if (args[0].matches("[A-Za-z][A-Za-z0-9+.-]*:.*"))
            {
                panel.setSite(new URL(args[0]));
            }
            else
            {
                panel.setSite(new File(args[0]));
            }
        }
    }
}
