package unnamed;

/**
 * Refreshes the gallery cache until every generation request seen so far has been handled, then
 * clears the busy flag.
 */
final class CounterThread extends Thread
{
    private int lastCount;
    private final PumpThread owner;

    /**
     *    Cache Counter Thread
     */
    CounterThread(PumpThread pumpThread)
    {
        owner = pumpThread;
        lastCount = GalleryController.getGeneration(PumpThread.getOwner(owner));
    }

    /**
     *  Run Counter Thread
     */
    public final void run()
    {
        boolean running = true;
        while(running) 
        {
            GalleryController.updateCache(PumpThread.getOwner(owner), PumpThread.getOwner(owner).selectedIndex);
            // Subtracts the count handled by the previous pass. Starting at 3, one pass gives
            // 3-3=0 and the loop ends. If requests raise it to 5 during that pass, 5-3=2, and the
            // next pass ends at 2-2=0. PumpThread counts a request and reads busy under the same
            // lock, so no request is counted between the subtraction and the clearing of busy.
            synchronized (PumpThread.getOwner(owner))
            {
                GalleryController.setGeneration(PumpThread.getOwner(owner), GalleryController.getGeneration(PumpThread.getOwner(owner)) - lastCount);
                if(0 == GalleryController.getGeneration(PumpThread.getOwner(owner)))
                {
                    running = false;
                    GalleryController.setBusy(PumpThread.getOwner(owner), false);
                }
                lastCount = GalleryController.getGeneration(PumpThread.getOwner(owner));
            }
        }
    }
}
