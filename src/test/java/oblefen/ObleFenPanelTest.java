package oblefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.ArrayList;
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
     * @return The frame.
     */
    private Frame show(ObleFenPanel panel)
    {
        Frame frame = new Frame("ObleFenPanelTest");
        frames.add(frame);
        frame.add(panel);
        frame.setSize(320, 240);
        frame.setVisible(true);
        return frame;
    }

    /**
     * A panel shown in a Frame creates its browser and loads its first site.
     */
    @Test
    public void shownPanelLoadsItsFirstSite() throws Exception
    {
        ObleFenPanel panel = new ObleFenPanel();
        Recorder events = new Recorder();
        panel.addObleFenListener(events);
        show(panel);

        assertTrue(panel.canvas.ready);
        events.await("loadedSite about:blank", 1);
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
