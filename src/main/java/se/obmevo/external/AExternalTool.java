/*
 * Finds the executable of an outside tool's command. If a folder was set, only that folder is
 * searched. Otherwise each PATH entry and then the two default folders are tried in order, and the
 * first executable file found wins. Subclasses pass their id and ask for commands by bare name.
 */
package se.obmevo.external;

import java.io.File;
import java.io.FileNotFoundException;

import se.obmevo.core.LUtil;

/**
 * An outside command-line tool. Its commands are looked for in the folder set with {@link #setFolder(File)},
 * otherwise on the PATH and in /usr/local/bin and /usr/bin.
 */
public abstract class AExternalTool
{
   private static final String[] DEFAULT_FOLDERS = { "/usr/local/bin", "/usr/bin" };

   private final String mstrID;
   /**
    * volatile, so a folder set on one thread is seen by lookups running on others.
    */
   private volatile File mfolder;

   protected AExternalTool( String strID )
   {
      mstrID = strID;
   }

   /** Sets the folder holding the tool's commands; null searches the PATH. */
   public void setFolder( File folder )
   {
      mfolder = folder;
   }

   /**
    * The path of one of the tool's commands.
    *
    * @throws FileNotFoundException when the command is not found
    */
   protected String getCommandPath( String strCommand ) throws FileNotFoundException
   {
      // When LUtil.WIN is true, ".exe" is added, so "identify" is looked up as "identify.exe".
      String strName = LUtil.WIN ? strCommand + ".exe" : strCommand;
      // The folder is read once into a local, so a concurrent setFolder cannot change it partway
      // through a lookup.
      File folder = mfolder;
      if( folder != null )
      {
         File file = new File( folder, strName );
         // In the set folder, only isFile is checked, not canExecute, and no fallback to the PATH
         // follows.
         if( file.isFile() )
         {
            return file.getAbsolutePath();
         }
         throw new FileNotFoundException( "No command '" + strCommand + "' of " + mstrID + " in " + folder );
      }
      // The default folders come after PATH, so a PATH copy takes precedence. For example, on Unix
      // a PATH of "/opt/bin" gives "/opt/bin:/usr/local/bin:/usr/bin".
      String strFolders = System.getenv( "PATH" ) + File.pathSeparator + String.join( File.pathSeparator, DEFAULT_FOLDERS );
      for( String strFolder : strFolders.split( File.pathSeparator ) )
      {
         File file = new File( strFolder, strName );
         // Empty entries, as from "::" in PATH, are skipped so they do not resolve against the
         // working directory.
         if( !strFolder.isEmpty() && file.isFile() && file.canExecute() )
         {
            return file.getAbsolutePath();
         }
      }
      throw new FileNotFoundException( "No command '" + strCommand + "' of " + mstrID + " on the PATH" );
   }
}
