/*
 * Runs background work that gives way to a newer thread of the same key. The ThreadIDHolder
 * reports the newest ID for a key. A thread checks it once before runImpl and again after each
 * sleepAndCheck, and ends by throwing InterruptedException, which run() swallows. Work in runImpl
 * can only be cut short at its sleepAndCheck calls.
 */
package se.obmevo;

/**
 * A background thread that belongs to a thread key of a {@link ThreadIDHolder}. When a newer thread of
 * the same key is started, the holder hands out the newer thread's ID and this thread ends at its next
 * {@link #sleepAndCheck(long)}.
 */
public abstract class LThread extends Thread
{
   private final int miID;
   private final ThreadIDHolder mholder;
   private final String mstrThreadKey;

   /**
    * @param iID The ID of this thread; the holder returns it for the key while this thread is the newest.
    * @param holder The holder of the current ID.
    * @param strThreadKey The thread key.
    * @param strName The thread name.
    */
   public LThread( int iID, ThreadIDHolder holder, String strThreadKey, String strName )
   {
      super( strName );
      miID = iID;
      mholder = holder;
      mstrThreadKey = strThreadKey;
      // Daemon: such threads never keep the JVM running on their own.
      setDaemon( true );
   }

   /**
    * @return <code>true</code> if a newer thread of the same key has taken over.
    */
   private boolean isSuperseded()
   {
      // With no holder, a thread is never superseded. Example: the holder returns 5 for the key
      // and this thread has ID 4, so it is superseded.
      return mholder != null && mholder.getCurrentThreadID( mstrThreadKey ) != miID;
   }

   @Override
   public final void run()
   {
      // The check before runImpl means a thread started after a newer one has taken over does no
      // work.
      try
      {
         if ( !isSuperseded() )
         {
            runImpl();
         }
      }
      catch ( InterruptedException e )
      {
         // Superseded or interrupted: the thread just ends.
      }
   }

   /**
    * The work of the thread.
    *
    * @throws InterruptedException When the thread is interrupted or superseded.
    */
   protected abstract void runImpl() throws InterruptedException;

   /**
    * Sleeps and then checks that this thread is still the newest of its key.
    *
    * @param lMillis The time to sleep in milliseconds.
    * @throws InterruptedException When interrupted, or when a newer thread of the same key has taken over.
    */
   protected void sleepAndCheck( long lMillis ) throws InterruptedException
   {
      // Sleep throws at once if the thread is interrupted while sleeping. The isInterrupted check
      // below catches an interrupt that arrives after the sleep has returned.
      Thread.sleep( lMillis );
      if ( isSuperseded() || isInterrupted() )
      {
         throw new InterruptedException( "Thread " + getName() + " superseded" );
      }
   }
}
