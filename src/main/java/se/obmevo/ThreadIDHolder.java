package se.obmevo;

/**
 * Hands out the ID of the newest thread of a thread key, so older threads of that key can see that
 * they have been superseded.
 */
public interface ThreadIDHolder
{
   /**
    * @param strThreadClass The thread key.
    * @return The ID of the newest thread of that key.
    */
   public int getCurrentThreadID( String strThreadClass );
}
