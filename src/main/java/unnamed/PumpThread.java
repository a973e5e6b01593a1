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
                // IllegalMonitorStateException. dirty is checked again under it, so a notify that
                // comes after the check above is not lost.
                synchronized (GalleryController.instance)
                {
                    try
                    {
                        if (!owner.dirty)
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
            // Cleared before the generation is taken, so a change marked from now on is seen by
            // the next pass.
            owner.dirty = false;
            synchronized (owner)
            {
                GalleryController.nextGeneration(owner);
                if (owner.selectedIndex >= 0 && !GalleryController.isBusy(owner) && owner.getCount() > 0)
                {
                    // busy is set before starting, so later passes start no second CounterThread
                    // while it stays set. CounterThread clears it under the same lock.
                    GalleryController.setBusy(owner, true);
                    new CounterThread(this).start();
                }
            }
        }
    }

    static GalleryController getOwner(PumpThread pumpThread)
    {
        return pumpThread.owner;
    }
}
