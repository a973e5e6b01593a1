package unnamed;

/**
 * Waits on the GalleryController instance until the owner is dirty, then runs nextGeneration and
 * may start a CounterThread.
 */
final class PumpThread extends Thread
{
    private final GalleryController owner;

    PumpThread(GalleryController gc)
    {
        owner = gc;
    }

    public final void run()
    {
        while (GalleryController.instance != null)
        {
            while (!owner.dirty)
            {
                // wait() must hold this object's monitor, or it throws
                // IllegalMonitorStateException.
                synchronized (GalleryController.instance)
                {
                    try
                    {
                        GalleryController.instance.wait();
                    }
                    catch (InterruptedException e)
                    {
                        Runtime.getRuntime().gc();
                        return;
                    }
                }
                // After each wake, ready ends the thread even if nothing is dirty.
                if (owner.ready)
                {
                    Runtime.getRuntime().gc();
                    return;
                }
            }
            GalleryController.nextGeneration(owner);
            owner.dirty = false;
            if (owner.selectedIndex >= 0 && !GalleryController.isBusy(owner) && owner.getCount() > 0)
            {
                // busy is set before starting, so later passes start no second CounterThread while
                // it stays set.
                GalleryController.setBusy(owner, true);
                new CounterThread(this).start();
            }
        }
    }

    static GalleryController getOwner(PumpThread pumpThread)
    {
        return pumpThread.owner;
    }
}
