package oblefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tests ObleFenPanel as a host program joins it: in a Frame that is shown, with the stand-in
 * native library.
 */
public class ObleFenPanelTest
{
    /** The frames shown by a test. */
    private List<Frame> frames = new ArrayList<Frame>();

    /**
     * Begins behind the licence check, as a registered program would.
     */
    @BeforeClass
    public static void passLicenceCheck() throws Exception
    {
        Field f = ObleFenPanel.class.getDeclaredField("licenseChecked");
        f.setAccessible(true);
        f.setBoolean(null, true);
    }

    /**
     * Closes the frames the test showed.
     */
    @After
    public void closeFrames()
    {
        for (Frame frame : frames)
        {
            frame.dispose();
        }
    }

    /**
     * Shows the panel in a Frame.
     *
     * @param panel
     */
    private void show(ObleFenPanel panel)
    {
        Frame frame = new Frame("ObleFenPanelTest");
        frames.add(frame);
        frame.add(panel);
        frame.setSize(320, 240);
        frame.setVisible(true);
    }

    /**
     * Makes a panel that tells the recorder its events and shows it in a Frame.
     *
     * @param events
     * @return The panel, its browser ready.
     */
    private ObleFenPanel shownPanel(Recorder events) throws Exception
    {
        ObleFenPanel panel = new ObleFenPanel();
        panel.addObleFenListener(events);
        show(panel);
        return panel;
    }

    /**
     * A panel shown in a Frame creates its browser and loads its first site.
     */
    @Test
    public void shownPanelLoadsItsFirstSite() throws Exception
    {
        Recorder events = new Recorder();
        ObleFenPanel panel = shownPanel(events);

        assertTrue(panel.canvas.ready);
        events.await("loadedSite about:blank", 1);
    }

    /**
     * A site set before the frame is shown is loaded once the browser is ready; one set when
     * ready is loaded at once.
     */
    @Test
    public void setSiteLoadsOnceReadyAndWhenReady() throws Exception
    {
        ObleFenPanel panel = new ObleFenPanel();
        Recorder events = new Recorder();
        panel.addObleFenListener(events);
        panel.setSite(new URL("http://early.test/"));
        show(panel);
        events.await("loadedSite http://early.test/", 1);

        panel.setSite(new URL("http://ready.test/"));
        events.await("loadedSite http://ready.test/", 1);
    }

    /**
     * Back, forward, home and refresh move through the history, and the back and forward states
     * follow it.
     */
    @Test
    public void navigationFollowsHistory() throws Exception
    {
        Recorder events = new Recorder();
        ObleFenPanel panel = shownPanel(events);
        panel.setSite(new URL("http://a.test/"));
        panel.setSite(new URL("http://b.test/"));
        events.await("loadedSite http://b.test/", 1);
        events.await("enableBack true", 2);
        assertEquals(0, events.count("enableForward true"));

        panel.back();
        events.await("loadedSite http://a.test/", 2);
        events.await("enableForward true", 1);

        panel.forward();
        events.await("loadedSite http://b.test/", 2);
        events.await("enableForward false", 4);

        panel.home();
        events.await("loadedSite about:blank", 2);

        panel.refresh();
        events.await("loadedSite about:blank", 3);
    }

    /**
     * An existing file, named relative to the working directory, loads its absolute path; a
     * missing one is refused.
     */
    @Test
    public void setSiteOfFile() throws Exception
    {
        Recorder events = new Recorder();
        ObleFenPanel panel = shownPanel(events);
        File file = File.createTempFile("oblefen", ".html", new File("target"));
        file.deleteOnExit();

        panel.setSite(file);
        events.await("loadedSite " + file.getAbsolutePath(), 1);
        assertThrows(FileNotFoundException.class, () -> panel.setSite(new File(file.getPath() + ".missing")));
    }

    /**
     * An https: site is secured with 128 bits, an http: one is not secured.
     */
    @Test
    public void securityFollowsScheme() throws Exception
    {
        Recorder events = new Recorder();
        ObleFenPanel panel = shownPanel(events);

        panel.setSite(new URL("https://secure.test/"));
        events.await("securityChange true " + ObleFenPanel.SECURE_128, 1);
        panel.setSite(new URL("http://plain.test/"));
        events.await("securityChange false " + ObleFenPanel.SECURE_NO, 2);
    }

    /**
     * Removing the panel from its Frame destroys the native part, and later calls are ignored.
     */
    @Test
    public void removedPanelIgnoresCalls() throws Exception
    {
        Recorder events = new Recorder();
        ObleFenPanel panel = shownPanel(events);
        events.await("loadedSite about:blank", 1);

        frames.get(0).remove(panel);
        assertNull(panel.canvas);
        panel.setSite(new URL("http://after.test/"));
        panel.back();
        panel.home();
        Thread.sleep(300);
        assertEquals(0, events.count("loadedSite http://after.test/"));
        assertEquals(1, events.count("loadedSite about:blank"));
    }

    /**
     * Zero disables back and forward and any other value enables; a security level above
     * SECURE_NO is secured and passed on; a removed listener and a null one hear nothing.
     */
    @Test
    public void handleCallbackRules() throws Exception
    {
        ObleFenPanel panel = new ObleFenPanel();
        Recorder events = new Recorder();
        panel.addObleFenListener(events);
        panel.addObleFenListener(null);

        panel.handleCallback(3, 0, 0, 0, null);
        panel.handleCallback(3, 0, 2, 0, null);
        panel.handleCallback(3, 1, 0, 0, null);
        panel.handleCallback(3, 1, -1, 0, null);
        panel.handleCallback(3, 4, ObleFenPanel.SECURE_MIXED, 0, null);
        panel.handleCallback(3, 4, ObleFenPanel.SECURE_NO, 0, null);
        panel.removeObleFenListener(events);
        panel.handleCallback(3, 6, 0, 0, "http://gone.test/");

        assertEquals(Arrays.asList("enableBack false", "enableBack true", "enableForward false", "enableForward true",
            "securityChange true 1", "securityChange false 0"), events.events);
    }

    /**
     * Records every event as a line such as "loadedSite about:blank".
     */
    static class Recorder implements ObleFenListener
    {
        /** The events heard. */
        List<String> events = Collections.synchronizedList(new ArrayList<String>());

        /**
         * Waits, five seconds at most, until the event has been heard the given number of times.
         *
         * @param event
         * @param times
         */
        void await(String event, int times) throws InterruptedException
        {
            for (int i = 0; i < 250 && count(event) < times; i++)
            {
                Thread.sleep(20);
            }
            assertEquals(event + " in " + events, times, count(event));
        }

        /**
         * Counts how often the event has been heard.
         *
         * @param event
         * @return The count.
         */
        int count(String event)
        {
            return Collections.frequency(new ArrayList<String>(events), event);
        }

        /** Records the status. */
        public void statusChange(String status)
        {
            events.add("statusChange " + status);
        }

        /** Records the title. */
        public void titleChange(String title)
        {
            events.add("titleChange " + title);
        }

        /** Records the back state. */
        public void enableBack(boolean show)
        {
            events.add("enableBack " + show);
        }

        /** Records the forward state. */
        public void enableForward(boolean show)
        {
            events.add("enableForward " + show);
        }

        /** Records the security state. */
        public void securityChange(boolean secured, int level)
        {
            events.add("securityChange " + secured + " " + level);
        }

        /** Records the site loading. */
        public void loadingSite(String url)
        {
            events.add("loadingSite " + url);
        }

        /** Records the site loaded. */
        public void loadedSite(String url)
        {
            events.add("loadedSite " + url);
        }
    }
}
