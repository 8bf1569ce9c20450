package oblefen;

/**
 * Listener interface for browser events.
 */
public interface ObleFenListener
{
    /**
     * Called when a new status is available from the browser.
     *
     * @param status
     */
    public void statusChange(String status);

    /**
     * Called when the title changes.
     *
     * @param title
     */
    public void titleChange(String title);

    /**
     * Called when the back button is / is not available.
     *
     * @param show
     */
    public void enableBack(boolean show);

    /**
     * Called when the forward button is / is not available.
     *
     * @param show
     */
    public void enableForward(boolean show);

    /**
     * Called when the site's security status changes.
     * Use ObleFenPanel.SECURE_* constants to compare with level.
     *
     * @param secured
     * @param level
     * @var ObleFenPanel.SECURE_NO
     * @var ObleFenPanel.SECURE_MIXED
     * @var ObleFenPanel.SECURE_UNKNOWN
     * @var ObleFenPanel.SECURE_40
     * @var ObleFenPanel.SECURE_56
     * @var ObleFenPanel.SECURE_FORTEZZA
     * @var ObleFenPanel.SECURE_128
     */
    public void securityChange(boolean secured, int level);

    /**
     * Called just before a site is loaded.
     *
     * @param url
     */
    public void loadingSite(String url);

    /**
     * Called just after a site is loaded, along with site's URL.
     *
     * @param url
     */
    public void loadedSite(String url);
}
