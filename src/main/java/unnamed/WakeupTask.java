/*
 * A timer task that wakes every thread waiting on the owning SoundPlayer's sound map, calling
 * notifyAll under that map's lock.
 */
package unnamed;

import java.util.TimerTask;

final class WakeupTask extends TimerTask
{
    private final SoundPlayer owner;

    WakeupTask(SoundPlayer player)
    {
        owner = player;
    }

    /**
     *  Run Wakeup Task
     */
    public final void run()
    {
        synchronized(SoundPlayer.getSoundMap(owner))
        {
            SoundPlayer.getSoundMap(owner).notifyAll();
        }
    }
}
