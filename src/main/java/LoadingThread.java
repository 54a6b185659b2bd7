/**
 * Background loading thread that runs during the splash screen.
 *
 * Loads game images so the loading splash can be displayed while
 * resources are being read.
 */
public final class LoadingThread
    implements Runnable
{

    /** Image loading waits between batches while this is false. */
    public boolean loaded;

    public LoadingThread()
    {
        super();
        loaded = true;
    }

    public final void run()
    {
        try
        {
            // Any exception skips the remaining steps and is printed, so finishLoading is reached
            // only when every load call above returned normally.
            Assets.loadGameImages(this);
            Assets.hudImage = Assets.loadSecondaryImage(15);
            GameState.finishLoading();
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
            return;
        }
    }
}
