package se.obmevo.corbit.common;

/**
 * A model that is stored as a row of a database: it has a database ID, a deleted mark and a
 * modification time.
 */
public interface IDatabaseModel
{
   /**
    * Get the database ID.
    *
    * @return The ID, or -1 if not stored yet.
    */
   public int getDatabaseID();

   /**
    * Get the time of the last modification.
    *
    * @return Milliseconds since the epoch.
    */
   public long getModificationTime();

   /**
    * Tells whether the model is marked as deleted in the database.
    *
    * @return <code>true</code> if deleted.
    */
   public boolean isDatabaseDeleted();

   /**
    * Mark the model as deleted in the database, or not.
    *
    * @param fDeleted <code>true</code> if deleted.
    */
   public void setDatabaseDeleted( final boolean fDeleted );

   /**
    * Set the database ID; a negative ID clears it.
    *
    * @param iID The ID.
    */
   public void setDatabaseID( final int iID );

   /**
    * Set the time of the last modification.
    *
    * @param lTime Milliseconds since the epoch.
    */
   public void setModificationTime( final long lTime );
}
