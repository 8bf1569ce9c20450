package oblefen;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Panel;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * A swing/awt panel that encapsulates a canvas
 * which hosts an ActiveX-based IE browser, ala
 * Internet Explorer.<br><br>
 *
 * Properties that can be set:<br>
 *
 * <ul>
 * <li>Web page currently displayed by the browser panel.</li>
 * <li>Width &amp; Height of the panel.</li>
 * <li>Listeners for browser events (must be listeners).</li>
 * </ul>
 *
 * Methods available:<br>
 *
 * <ul>
 * <li>Programmatically press back, forward, stop, home, etc. buttons.</li>
 * <li>Programmatically print a web page.</li>
 * <li>Register and unregister browser event listeners.</li>
 * </ul>
 */
public class ObleFenPanel extends Panel
{
    //// Several constants to use as secured site indicators.

    /** Useful to compare SECURED status level.*/
    public static final int SECURE_NO = 0;
    /** Useful to compare SECURED status level.*/
    public static final int SECURE_MIXED = 1;
    /** Useful to compare SECURED status level.*/
    public static final int SECURE_UNKNOWN = 2;
    /** Useful to compare SECURED status level.*/
    public static final int SECURE_40 = 3;
    /** Useful to compare SECURED status level.*/
    public static final int SECURE_56 = 4;
    /** Useful to compare SECURED status level.*/
    public static final int SECURE_FORTEZZA = 5;
    /** Useful to compare SECURED status level.*/
    public static final int SECURE_128 = 6;

    //// Internal fields.

    /** Protect asynchronous browser instantiation. */
    private static Object creationLock = new Object();
    /** Count of instantiated panels, used as panel ids. */
    private static int instanceCount = 0;
    /** Loaded the library yet? */
    static boolean libraryLoaded = false;
    /** The product code. */
    private static int productCode = 654441;

    /** The internal canvas that hosts an IE-based ActiveX control.*/
    ObleFenCanvas canvas;

    /** Additional lock object.*/
    Object canvasLock = new Object();
    /** License has been checked?*/
    private static boolean licenseChecked = false;
    /** The registration key.*/
    private static String registrationKey = "";

    /** Vector to hold registered listeners.*/
    Vector listeners = new Vector(4);

    /** Is the trial notice currently shown? */
    private static boolean trialShown = false;

    /** Trial message first line of text. */
    private static String trialLine1 = "You are running the trial version of ObleFen by Sample Corp.";
    /** Trial message second line of text. */
    private static String trialLine2 = "Commercial use of this version is prohibited. Go to vendor.example to register.";

    /**
     * Image that, when set, makes repaintIfImage() repaint the panel.
     */
    Image image = null;

    /**
     * Determines whether the trial version is in use.
     *
     * @return true if the trial version is in use.
     *
     * @see #trialShown
     * @see #showTrialNotice
     */
    private static boolean isTrialVersion()
    {
        // Returning false makes showTrialNotice return at once, and makes prepareBrowser run the
        // key check on the first construction.
        return false;
    }

    /**
     * The ObleFenPanel can be located and placed into a panel
     * by using the default c-tor.
     *
     * @throws ObleFenLibraryLoadFailedException
     */
    public ObleFenPanel() throws ObleFenLibraryLoadFailedException
    {
        // Start with a blank page.
        startBrowser("about:blank");
    }

    /**
     * Set the registration key.
     *
     * @param key
     */
    public static final void setRegistrationKey(String key)
    {
        // Read only during the first panel construction, so a key set after that has no effect.
        registrationKey = key;
    }

    /**
     * Is there a jiekey.txt file holding a valid key?
     *
     * @return true if jiekey.txt exists and holds a valid key.
     */
    private static boolean hasKeyFile()
    {
        try
        {
            // This is a relative name, so the file is looked up in the process working directory.
            File f = new File("jiekey.txt");
            if (f.exists())
            {
                FileInputStream fi = new FileInputStream(f);
                BufferedInputStream fib = new BufferedInputStream(fi);
                // The buffer is sized from the file length and filled by a single read.
                byte[] ba = new byte[(int)f.length()];
                fib.read(ba);
                fib.close();

                // Surrounding whitespace, such as a trailing newline, is trimmed before the key is
                // checked.
                if (isValidKey(new String(ba).trim()))
                {
                    return true;
                }
            }
        }
        catch (Exception _e)
        {
        }

        // A missing file, an unreadable file or any Exception while reading all count as no key
        // file.
        return false;
    }

    /**
     * Checks that the key is a license key invoking JNI method.
     *
     * @param key The key to be validated natively.
     * @return true if the key is a valid ObleFen registration key.
     */
    private static final boolean isValidKey(String key)
    {
        try
        {
            // Any Exception thrown by the native check is treated as an invalid key.
            return isValidKeyJNI(key);
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Verify that the key is a valid ObleFen registration key
     * (native call).
     *
     * @param key
     * @return true if the key is a valid ObleFen registration key
     */
    private static native boolean isValidKeyJNI(String key);

    /**
     * Adds a listener for browser events.
     *
     * @param listener A browser event listener; null is ignored.
     */
    public void addObleFenListener(ObleFenListener listener)
    {
        // Null listeners are dropped here, so the notification loops never meet a null entry.
        if (listener == null)
        {
            return;
        }

        // Duplicates are not filtered, so a listener added twice is notified twice per event.
        listeners.add(listener);
    }

    /**
     * Removes a listener for browser events.
     *
     * @param listener A browser event listener; null is ignored.
     */
    public void removeObleFenListener(ObleFenListener listener)
    {
        if (listener == null)
        {
            return;
        }

        // Vector.remove drops only the first matching entry, so a listener added twice needs two
        // removals.
        listeners.remove(listener);
    }

    /**
     * Show trial message.
     */
    private static final void showTrialNotice()
    {
        // Only show for trial versions.

        if (isTrialVersion() == false)
        {
            return;
        }

        // Even for trial versions, the notice appears on about one call in four.
        if (Math.random() > 0.75)
        {
            // At most one notice window exists at a time. Closing it clears the flag, so a later
            // call may show it again.
            if (trialShown)
            {
                return;
            }
            trialShown = true;

            final Frame frame = new Frame("ObleFen Trial");
            frame.setSize(450, 100);
            frame.setLocation(10, 10);
            frame.add(new Label(trialLine1), "North");
            frame.add(new Label(trialLine2), "Center");
            frame.addWindowListener(
                new WindowAdapter()
                {
                    public void windowClosing(WindowEvent e)
                    {
                        frame.dispose();
                        trialShown = false;
                    };
                }
                );
            frame.show();
        }
    }

    /**
     * Creates the browser and maps failures to exceptions.
     *
     * @param arg The initial site to load.
     * @throws ObleFenLibraryLoadFailedException
     */
    private void startBrowser(String arg) throws ObleFenLibraryLoadFailedException
    {
        // -1 means the ATL library is missing, -3 means the native library did not load, and -4
        // comes from native setup. On -2 or any other value the constructor returns normally, and
        // on -2 no canvas has been created.
        int init = prepareBrowser(arg);
        if (init == -1)
        {
            throw new ObleFenLibraryLoadFailedException("Missing or damaged library ATL DLL");
        }
        else if (init == -2)
        {
        }
        else if (init == -3)
        {
            throw new ObleFenLibraryLoadFailedException();
        }
        else if (init == -4)
        {
            throw new ObleFenLibraryLoadFailedException();
        }
    }

    /**
     * Prepares the system to load the browser support.
     *
     * @param arg The URL to load in the browser panel.
     * @return -3 if the native library could not be loaded; the negative
     * native result if the panel could not be defined; 1 on success.
     */
    private int prepareBrowser(String arg)
    {
        // Load library if not done.

        if (libraryLoaded == false)
        {
            // Loading is retried on each construction until it succeeds once. After that,
            // libraryLoaded stays true for the whole JVM.
            loadNativeLibrary();
        }
        // The second check covers a load attempt that just failed.
        if (libraryLoaded == false)
        {
            return -3;
        }

        // Verify the key provided is valid.

        if (licenseChecked == false)
        {
            // Make sure we do this only once.

            licenseChecked = true;

            // licenseChecked is set before the check runs, so the check happens at most once per
            // JVM. A failed check ends the process with status 1.
            if (isTrialVersion() == false)
            {
                // Either a valid registration key or a valid jiekey.txt is enough. The file is
                // read only when the key fails.
                if ( (isValidKey(registrationKey) == false) && (hasKeyFile() == false))
                {
                    JOptionPane.showMessageDialog(null, "Invalid or missing Registration Key", "Invalid Key", JOptionPane.ERROR_MESSAGE);
                    System.exit(1);
                }
            }
        }

        if (isTrialVersion())
        {
            System.out.println(trialLine1);
            System.out.println(trialLine2);
        }

        // Grab monitor and call native method for create.

        synchronized (creationLock)
        {
            // The count is incremented before defineClass, so panel ids start at 1 and are never
            // reused. A failed definition still uses up its id; for example, the third constructed
            // panel gets id 3.
            instanceCount++;

            // Any negative result aborts creation, and startBrowser turns that code into the
            // constructor's outcome.
            int init = defineClass("", productCode, instanceCount);
            if (init < 0)
            {
                return init;
            }

            // Sync on siteLock to make sure that all calls that are dependent
            // on a ready HWND are properly synched.

            synchronized (siteLock)
            {
                // Create the reference canvas.

                canvas = new ObleFenCanvas(arg, this, instanceCount);
            }
        }

        // Assemble the canvas into our panel.

        setLayout(new BorderLayout());
        // The canvas is added outside the locks. Its addNotify, which runs once the canvas gets a
        // native peer, creates the native browser.
        add(canvas, BorderLayout.CENTER);

        return 1;
    }

    /**
     * Destroy.
     */
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Destroy the native part of the panel.
     */
    protected void destroy()
    {
        try
        {
            // Any Exception is swallowed here, such as the one from a null canvas after an earlier
            // destroy, so calling destroy twice has no further effect.
            destroyPanel(canvas.panelId);
            // After this, setSite, dispatch and handleCallback return early because canvas is
            // null.
            canvas.owner = null;
            canvas = null;
        }
        catch (Exception _e)
        {
        }
    }

    /**
     * Repaint if an image is set.
     */
    private void repaintIfImage()
    {
        if (image == null)
        {
            return;
        }

        repaint();
    }

    /**
     * Post this command to the browser thread.
     *
     * @param action The command.
     */
    private final void post(String action)
    {
        post(action, null);
    }

    /**
     * Post this command to the browser thread
     * with this target.
     *
     * @param action The command.
     * @param target The command target.
     */
    private final void post(String action, Object target)
    {
        // Both the append and the worker start happen under the pending lock. A post made while
        // the worker drains waits for that lock and then starts a fresh worker.
        synchronized (pending)
        {
            Command c = new Command();
            c.action = action;
            c.target = target;

            // Append it to the list.

            pending.add(pending.size(), c);

            // Start up the thread if not yet started

            if (worker == null)
            {
                // A worker exists only while there is work. It clears the field itself after
                // draining.
                worker = new Thread()
                {
                    public void run()
                    {
                        // canvas won't be ready unless addnotified

                        if (canvas == null)
                        {
                            // With no canvas, the worker exits without draining, and queued
                            // commands stay in pending.
                            return;
                        }

                        // wait for the canvas to be instantiated and ready

                        while ( (canvas.initResult < 0) || (canvas.ready == false))
                        {
                            try
                            {
                                // Polls every 20 ms until native initialization has succeeded and
                                // the canvas has signalled readiness. There is no time limit.
                                Thread.sleep(20);
                            }
                            catch (Exception _e)
                            {
                            }
                        }

                        // browser ready, process commands.

                        synchronized (pending)
                        {
                            // Commands run in the order posted. The lock is held for the whole
                            // drain.
                            while (pending.size() > 0)
                            {
                                Command c = next();
                                dispatch(c);
                            }

                            // The field is cleared while the lock is still held, so the next post
                            // sees no worker and starts one.
                            worker = null;
                        }
                    }
                };
                worker.start();
            }
        }
    }

    /**
     * Return the next available command in the queue, or
     * null if nothing is available.
     *
     * @return The next available command in the queue, or
     * null if nothing is available.
     */
    private final Command next()
    {
        synchronized (pending)
        {
            // Returns null on an empty queue. The worker checks the size first, so it never
            // dispatches null.
            if (pending.size() == 0)
            {
                return null;
            }
            else
            {
                // Get the first command in the queue

                return (Command)pending.remove(0);
            }
        }
    }

    /**
     * The command to dispatch.
     *
     * @param c The command to dispatch
     */
    private final synchronized void dispatch(Command c)
    {
        // Commands arriving after destroy are dropped.
        if (canvas == null)
        {
            return;
        }

        if (c.action.equals("SET_SITE"))
        {
            // SET_SITE targets other than File or URL, including null, are ignored.
            if (c.target instanceof File)
            {
                setSiteJNI(canvas.panelId, ( (File)c.target).getAbsolutePath());
            }
            else if (c.target instanceof URL)
            {
                setSiteJNI(canvas.panelId, ( (URL)c.target).toString());
            }
        }
        else if (c.action.equals("STOP"))
        {
            // Native method ids are STOP 1, BACK 2, FORWARD 3, REFRESH 4, HOME 5 and PRINT 6.
            // Unknown actions do nothing.
            setStopBackForwardJNI(canvas.panelId, 1);
        }
        else if (c.action.equals("BACK"))
        {
            setStopBackForwardJNI(canvas.panelId, 2);
        }
        else if (c.action.equals("FORWARD"))
        {
            setStopBackForwardJNI(canvas.panelId, 3);
        }
        else if (c.action.equals("REFRESH"))
        {
            setStopBackForwardJNI(canvas.panelId, 4);
        }
        else if (c.action.equals("HOME"))
        {
            setStopBackForwardJNI(canvas.panelId, 5);
        }
        else if (c.action.equals("PRINT"))
        {
            setStopBackForwardJNI(canvas.panelId, 6);
        }
    }

    /**
     * Displays the given site in the browser. If the browser
     * is not ready yet, the site is loaded once it is.
     *
     * @param site The site (URL) to display.
     */
    public void setSite(URL site)
    {
        if (canvas == null)
        {
            return;
        }

        // A null site throws NullPointerException in either branch.
        if (canvas.ready == false)
        {
            // Only one pending site is kept, so a later call before readiness replaces it and the
            // last site requested wins. Each call still starts its own waiting thread.
            pendingSite = site.toString();
            Thread loader = new Thread()
            {
                public void run()
                {
                    // canvas won't be ready unless addnotified

                    if (canvas == null)
                    {
                        return;
                    }

                    // Wait for signal before processing.

                    try
                    {
                        // ready is checked under readyLock, and createNative sets it and calls
                        // notifyAll under that same lock, so the signal cannot be missed between
                        // the check and the wait.
                        synchronized (canvas.readyLock)
                        {
                            if (canvas.ready == false)
                            {
                                // An interrupted wait falls through to the code below, and the
                                // ready check there decides whether anything is loaded.
                                canvas.readyLock.wait();
                            }
                        }
                    }
                    catch (Exception _e)
                    {
                    }

                    // After signal, process setsite() again

                    try
                    {
                        // Short pause before loading the site.

                        Thread.yield();
                        // A 100 ms pause separates the readiness signal from the first load.
                        Thread.sleep(100);
                    }
                    catch (Exception _e)
                    {
                    }

                    // The first thread to get here loads the site and clears pendingSite, so other
                    // waiting threads find null and load nothing. If the canvas is still not
                    // ready, the site is cleared without being loaded.
                    if ( (canvas.ready) && (pendingSite != null))
                    {
                        synchronized (siteLock)
                        {
                            setSiteJNI(canvas.panelId, pendingSite);
                        }
                    }

                    // Clear the pending site.

                    pendingSite = null;
                }
            };
            loader.start();

            return;
        }
        else
        {
            // siteLock serializes this call with the delayed loads and with canvas creation in
            // prepareBrowser.
            synchronized (siteLock)
            {
                setSiteJNI(canvas.panelId, site.toString());
            }
        }
    }

    // Site waiting to be loaded once the browser is ready.

    String pendingSite = null;
    // Used to sync several calls to the HWND.

    Object siteLock = new Object();

    /**
     * Displays the given file in the browser. If the browser
     * is not ready yet, the file is loaded once it is.
     *
     * @param site The site (file) to display.
     */
    public void setSite(File site) throws FileNotFoundException
    {
        // Ensure the file exists.

        if (site.exists() == false)
        {
            // The existence check comes before the canvas check, so a missing file throws even
            // when the panel has no browser.
            throw new FileNotFoundException("Missing file: " + site.getAbsolutePath());
        }

        if (canvas == null)
        {
            return;
        }

        if (canvas.ready == false)
        {
            // This uses the same waiting scheme as setSite(URL), with the file stored as its
            // absolute path.
            pendingSite = site.getAbsolutePath();
            Thread loader = new Thread()
            {
                public void run()
                {
                    // Canvas won't be ready unless addnotified

                    if (canvas == null)
                    {
                        return;
                    }

                    // Wait for signal before processing.

                    try
                    {
                        synchronized (canvas.readyLock)
                        {
                            if (canvas.ready == false)
                            {
                                canvas.readyLock.wait();
                            }
                        }
                    }
                    catch (Exception _e)
                    {
                    }

                    // After signal, process setsite() again

                    try
                    {
                        // Short pause before loading the site.

                        Thread.yield();
                        Thread.sleep(100);
                    }
                    catch (Exception _e)
                    {
                    }

                    if ( (canvas.ready) && (pendingSite != null))
                    {
                        synchronized (siteLock)
                        {
                            setSiteJNI(canvas.panelId, pendingSite);
                        }
                    }

                    // Clear the pending site.

                    pendingSite = null;
                }
            };
            loader.start();

            return;
        }
        else
        {
            synchronized (siteLock)
            {
                setSiteJNI(canvas.panelId, site.getAbsolutePath());
            }
        }
    }

    /**
     * Loads the given site in the browser of the given panel (native call).
     *
     * @param panelId The panel id.
     * @param site The site (URL or file path) to display.
     */
    private static synchronized native void setSiteJNI(int panelId, String site);

    /**
     * Stop loading a page.
     */
    public void stop()
    {
        // Navigation commands go through the queue and run in order once the browser is ready, so
        // calls made earlier are not lost.
        post("STOP");
    }

    /**
     * Reload a page, "forced" reload.
     */
    public void refresh()
    {
        post("REFRESH");
    }

    /**
     * Surf to the home page.
     */
    public void home()
    {
        post("HOME");
    }

    /**
     * Go back a page.
     */
    public void back()
    {
        post("BACK");
    }

    /**
     * Go forward a page.
     */
    public void forward()
    {
        post("FORWARD");
    }

    /**
     * Print the page.
     */
    public void print()
    {
        post("PRINT");
    }

    /**
     * Invokes a JNI call to execute the method indicated
     * by the method id.
     */
    private static native void setStopBackForwardJNI(int panelId, int methodId);

    /**
     * Return the system directory reported by the native library.
     *
     * @return The system directory, or null if the native library
     * could not be loaded.
     */
    private static String getSysDir()
    {
        // Same load-on-demand as prepareBrowser. Null means the library is unavailable.
        if (libraryLoaded == false)
        {
            loadNativeLibrary();
        }
        if (libraryLoaded == false)
        {
            return null;
        }

        return getSysDirJNI();
    }

    /**
     * For callback handlers.
     *
     * @param kind
     * @param subKind
     * @param value
     * @param extra
     * @param text
     */
    synchronized void handleCallback(int kind, int subKind, int value, int extra, String text)
    {
        // Callbacks arriving after destroy are dropped.
        if (canvas == null)
        {
            return;
        }

        // Browser created: wake up the canvas waiting in createNative().

        if (kind == ObleFenCanvas.SITE_LOADED)
        {
            if (canvas != null)
            {
                // The canvas is the object waited on in createNative, so this notify releases that
                // wait.
                synchronized (canvas)
                {
                    canvas.notify();
                }
            }
        }

        // Browser events: forward them to the listeners.

        else if (kind == BROWSER_EVENT)
        {
            // Notify listeners of back state.

            if (subKind == BROWSER_EVENT_BACK)
            {
                boolean enable = true;

                // Any non-zero value enables the button, and 0 disables it.
                if (value == 0)
                {
                    enable = false;
                }
                // Listeners run one after another in registration order on the callback thread. A
                // listener that throws stops the remaining ones for this event.
                for (int i = 0; i < listeners.size(); i++)
                {
                    ( (ObleFenListener)listeners.get(i)).enableBack(enable);
                }
            }

            // Notify listeners of forward state.

            else if (subKind == BROWSER_EVENT_FORWARD)
            {
                boolean enable = true;

                if (value == 0)
                {
                    enable = false;
                }
                for (int i = 0; i < listeners.size(); i++)
                {
                    ( (ObleFenListener)listeners.get(i)).enableForward(enable);
                }
            }

            // Notify listeners of status.

            else if (subKind == BROWSER_EVENT_STATUS)
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    ( (ObleFenListener)listeners.get(i)).statusChange(text);
                }
            }

            // Notify listeners of title.

            else if (subKind == BROWSER_EVENT_TITLE)
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    ( (ObleFenListener)listeners.get(i)).titleChange(text);
                }
            }

            // Notify listeners of secured state.

            else if (subKind == BROWSER_EVENT_SECURITY)
            {
                boolean secured = false;
                // secured is true for every level above SECURE_NO, including SECURE_MIXED and
                // SECURE_UNKNOWN. The raw level is passed on unchanged, so level 1 gives (true,
                // 1).
                if (value > SECURE_NO)
                {
                    secured = true;
                }

                for (int i = 0; i < listeners.size(); i++)
                {
                    ( (ObleFenListener)listeners.get(i)).securityChange(secured, value);
                }
            }

            // An event was sent that a site is starting to load.

            else if (subKind == BROWSER_EVENT_SITE_LOADING)
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    ( (ObleFenListener)listeners.get(i)).loadingSite(text);
                }
            }

            // An event was sent that a site has finished loading.

            else if (subKind == BROWSER_EVENT_SITE_LOADED)
            {
                for (int i = 0; i < listeners.size(); i++)
                {
                    ( (ObleFenListener)listeners.get(i)).loadedSite(text);
                }
            }
        }
    }

    /**
     * Receives a notification from the native side.
     *
     * @param aKind The callback kind.
     * @param aSubKind The callback sub kind.
     * @param aValue The callback value
     * @param aExtra The callback extra value.
     * @param aText The associated text, if any.
     */
    private synchronized void notifyCallback(final int aKind, final int aSubKind, final int aValue, final int aExtra, final String aText)
    {
        // Handle the callback on a new thread.

        Thread t = new Thread()
        {
            public void run()
            {
                // Expected proper callback action.

                handleCallback(aKind, aSubKind, aValue, aExtra, aText);
            }
        };
        // Each notification runs on its own thread, so the caller returns at once. Two
        // notifications may reach handleCallback in either order, one at a time because that
        // method is synchronized.
        t.start();
    }

    /**
     * Retrieve system dir from bootstrap, if any.
     *
     * @return system dir from bootstrap, if any.
     */
    static native String getSysDirJNI();

    /**
     * Is ATL installed?
     *
     * @return true if ATL is available.
     */
    static native boolean hasATLJNI();

    /**
     * Register ATL as a control.
     *
     * @param programPath
     * @return the native result.
     */
    static native boolean registerJNI(String programPath);

    /**
     * Unregister ATL as a control.
     *
     * @param programPath
     * @return the native result.
     */
    static native boolean unregisterJNI(String programPath);

    /**
     * Once an HWND has been obtained,
     * initialize the browser using
     * the passed in hwnd and site.
     *
     * @param hwnd
     * @param site
     * @param panelId The panel id to use for messages.
     * @return Integer value indicating process state.
     */
    static native int initialize(int hwnd, String site, int panelId);

    /**
     * Resize the HWND parent and the child.
     *
     * @param hwnd
     * @param panelId
     * @param width
     * @param height
     */
    static native void resizeControl(int hwnd, int panelId, int width, int height);

    /**
     * Used to retrieve the HWND of the host.
     *
     * @param c
     * @param programPath
     * @return The HWND of the host.
     */
    static native int getHWND(Canvas c, String programPath);

    /**
     * Destroy the native part of the given panel.
     *
     * @param aPanelId
     */
    static native void destroyPanel(int aPanelId);

    //// CONSTANTS.

    /**
     * A button property has changed or a page transition occured.
     */
    private static final int BROWSER_EVENT = 3;
    /** Back button state event.*/
    private static final int BROWSER_EVENT_BACK = 0;
    /** Forward button state event.*/
    private static final int BROWSER_EVENT_FORWARD = 1;
    /** Status text event.*/
    private static final int BROWSER_EVENT_STATUS = 2;
    /** Title event.*/
    private static final int BROWSER_EVENT_TITLE = 3;
    /** Security status event.*/
    private static final int BROWSER_EVENT_SECURITY = 4;

    /** This event will indicate a site is starting to load.*/
    private static final int BROWSER_EVENT_SITE_LOADING = 5;
    /** This event will indicate a site has finished loading.*/
    private static final int BROWSER_EVENT_SITE_LOADED = 6;

    /**
     * Commands to pipeline to the JNI side.
     */
    private static class Command
    {
        /** Action to perform.*/
        String action = "";
        /** Target object to operate on.*/
        Object target;
    }

    /**
     * Command queue.
     */
    private List pending = new LinkedList();
    /**
     * Pipeline worker thread.
     */
    Thread worker;
    /**
     * Pipeline synchronization object.
     */
    Object monitor = new Object();

    /**
     * Loads the native library.
     *
     */
    static void loadNativeLibrary()
    {
        try
        {
            // "jiebrows" maps to jiebrows.dll on Windows and is searched for on java.library.path.
            System.loadLibrary("jiebrows");
            libraryLoaded = true;
        }
        catch (UnsatisfiedLinkError _e)
        {
            // Only UnsatisfiedLinkError is caught, so a SecurityException from loadLibrary reaches
            // the caller.
            libraryLoaded = false;
        }
    }

    /**
     * Native registration of a new panel instance.
     *
     * @param programPath The program path (passed empty).
     * @param productKey The product code.
     * @param instances The current count of instances.
     * @return A negative value on failure.
     */
    private native int defineClass(String programPath, int productKey, int instances);

    /**
     * Sets whether the trial notice is shown.
     *
     * @param flag The trial flag of choice.
     */
    static boolean setTrialShown(boolean flag)
    {
        trialShown = flag;
        // Returns its argument so the call can be used inside an expression.
        return flag;
    }

}
