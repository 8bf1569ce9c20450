package oblefen;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Rectangle;

/**
 * Canvas that hosts the native browser control.
 */
class ObleFenCanvas extends Canvas
{
    ///// CONSTANTS

    /** Callback kind that wakes up the canvas waiting in createNative(). See handleCallback() in ObleFenPanel.*/
    static final int SITE_LOADED = 1;

    ///// FIELDS

    /** Our owner.*/
    ObleFenPanel owner;
    /** Our panel id.*/
    int panelId = -1;

    /** The result of the native browser initialization.*/
    int initResult = -1;

    /** Is the browser ready to accept site loading commands?*/
    boolean ready = false;
    /** Lock used to wait for readiness. */
    Object readyLock = new Object();
    /** Initial site to load. */
    String site = "";

    /** The HWND of the control.*/
    int hwnd = 0;

    /**
     * prepareBrowser passes the same instanceCount it gave to defineClass, so the native side and
     * this canvas share the id.
     */
    public ObleFenCanvas(String site, ObleFenPanel owner, int panelId)
    {
        this.site = site;
        this.owner = owner;
        this.panelId = panelId;
    }

    /**
     * Finds our window handle on Win32 platforms.
     * Will only work properly after this component has added notify.
     *
     * @return The window handle to us.
     */
    public int findHWND()
    {
        // The path uses a backslash separator and names jawt.dll under the running JRE's bin
        // directory.
        return ObleFenPanel.getHWND(this, System.getProperties().getProperty("java.home") + "\\bin\\jawt.dll");
    }

    /**
     * Notifies the canvas that it has been added to a container,
     * then creates the native browser.
     */
    public void addNotify()
    {
        // The peer must exist before createNative runs, because the window handle is looked up
        // from it.
        super.addNotify();

        createNative();
    }

    /**
     * Notifies the canvas to be removed from the panel.
     * The native part of the panel is destroyed first.
     */
    public void removeNotify()
    {
        // Make sure the HWND is destroyed properly

        try
        {
            // The native part is destroyed while the peer still exists. Failures are ignored so
            // that the peer is always removed.
            owner.destroy();
        }
        catch (Exception _e)
        {
        }

        super.removeNotify();
    }

    /**
     * Create the HWND.
     */
    void createNative()
    {
        // Guard against creating the browser twice.

        synchronized (readyLock)
        {
            // The check on ready under readyLock means repeated addNotify calls create the browser
            // only once.
            if (ready == false)
            {
                hwnd = findHWND();
                // With no handle, ready stays false and nothing is initialized.
                if (hwnd > 0)
                {
                    // Instantiate the browser and run it, then wait for the SITE_LOADED callback
                    // from the panel.

                    try
                    {
                        // owner.canvas is this canvas, and handleCallback notifies it on
                        // SITE_LOADED. The browser is instantiated with its monitor held, so that
                        // notify can only come once the wait has released it. readyLock stays
                        // held during this wait, so delayed setSite threads block until readiness
                        // is set.
                        synchronized (owner.canvas)
                        {
                            initResult = ObleFenPanel.initialize(hwnd, site, panelId);
                            owner.canvas.wait();
                        }
                    }
                    catch (Exception _e)
                    {
                    }

                    // Browser ready to accept further valid commands.

                    ready = true;
                    // Wakes every setSite thread waiting on readyLock.
                    readyLock.notifyAll();
                }
            }
        }
    }

    //// Resize the canvas in all its methods.
    //// Resize the browser too.

    /**
     * Resize the browser canvas.
     *
     * @param width
     * @param height
     */
    public void setSize(int width, int height)
    {
        super.setSize(width, height);
        // The native control is resized only once a handle has been stored. Earlier sizes reach
        // the AWT canvas only.
        if (hwnd != 0)
        {
            ObleFenPanel.resizeControl(hwnd, panelId, width, height);
        }
    }

    /**
     * Resize the browser canvas.
     *
     * @param dim
     */
    public void setSize(Dimension dim)
    {
        super.setSize(dim);

        if (hwnd != 0)
        {
            ObleFenPanel.resizeControl(hwnd, panelId, (int)dim.getWidth(), (int)dim.getHeight());
        }
    }

    /**
     * Resize the browser canvas.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    public void setBounds(int x, int y, int width, int height)
    {
        super.setBounds(x, y, width, height);
        if (hwnd != 0)
        {
            ObleFenPanel.resizeControl(hwnd, panelId, width, height);
        }
    }

    /**
     * Resize the browser canvas.
     *
     * @param rect
     */
    public void setBounds(Rectangle rect)
    {
        super.setBounds(rect);
        if (hwnd != 0)
        {
            // Only the size reaches the native control, and the position is left to AWT.
            ObleFenPanel.resizeControl(hwnd, panelId, (int)rect.getWidth(), (int)rect.getHeight());
        }
    }
}
