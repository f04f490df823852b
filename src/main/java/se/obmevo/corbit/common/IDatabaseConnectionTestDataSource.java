package se.obmevo.corbit.common;

import se.obmevo.database.DatabaseConnectionType;
import se.obmevo.database.DatabaseDestinationType;

/**
 * Data source for the settings needed to test a database connection.
 */
public interface IDatabaseConnectionTestDataSource
{
   /** Get the kind of database server. */
   public DatabaseConnectionType getDatabaseConnectionType();

   /** Get how the database is named on the server (SID or service name). */
   public DatabaseDestinationType getDatabaseDestinationType();

   /** Get the server instance name. */
   public String getDatabaseInstance();

   /** Get how to log in. */
   public DatabaseLoginType getDatabaseLoginType();

   /** Get the password. */
   public String getDatabasePassword();

   /** Get the server address. */
   public String getDatabaseServerAddress();

   /**
    * Get the server port.
    *
    * @return The port, or -1 if unset or invalid.
    */
   public int getDatabaseServerPort();

   /** Get the database SID or service name. */
   public String getDatabaseSID();

   /** Get the user. */
   public String getDatabaseUser();

   /** Get the Windows domain of an integrated Windows login. */
   public String getDatabaseWindowsDomain();
}
