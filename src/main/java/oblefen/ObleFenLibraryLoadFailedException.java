package oblefen;

/**
 * Thrown when the native browser support could not be loaded.
 */
public class ObleFenLibraryLoadFailedException extends Exception
{
    /**
     * C-tor for exception.
     *
     * @param msg
     */
    public ObleFenLibraryLoadFailedException(String msg)
    {
        super(msg);
    }

    /**
     * C-tor for exception.
     *
     */
    public ObleFenLibraryLoadFailedException()
    {
        // Used by startBrowser when prepareBrowser returns -3 or -4.
        super("Missing or damaged library jiebrows.dll");
    }
}
