package se.obmevo.external;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * An outside command-line tool. Its commands are looked for in the folder set with {@link #setFolder(File)},
 * otherwise on the PATH and in the usual install folders.
 */
public abstract class AExternalTool
{
   private static final String[] DEFAULT_FOLDERS = { "/usr/local/bin", "/usr/bin", "/opt/homebrew/bin", "/opt/local/bin" };

   private final String mstrID;
   private volatile File mfolder;

   protected AExternalTool( String strID )
   {
      mstrID = strID;
   }

   /** The id the tool is found under, e.g. "imagemagick". */
   public String getID()
   {
      return mstrID;
   }

   /** The folder holding the tool's commands, or null to search the PATH. */
   public File getFolder()
   {
      return mfolder;
   }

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
      boolean fWin = System.getProperty( "os.name", "" ).toLowerCase().startsWith( "windows" );
      String[] rgstrNames = fWin ? new String[]{ strCommand + ".exe", strCommand + ".bat", strCommand } : new String[]{ strCommand };
      File folder = mfolder;
      if( folder != null )
      {
         for( String strName : rgstrNames )
         {
            File file = new File( folder, strName );
            if( file.isFile() )
            {
               return file.getAbsolutePath();
            }
         }
         throw new FileNotFoundException( "No command '" + strCommand + "' of " + mstrID + " in " + folder );
      }
      String strPath = System.getenv( "PATH" );
      String strFolders = ( strPath == null ? "" : strPath ) + File.pathSeparator + String.join( File.pathSeparator, DEFAULT_FOLDERS );
      for( String strFolder : strFolders.split( File.pathSeparator ) )
      {
         for( String strName : rgstrNames )
         {
            File file = new File( strFolder, strName );
            if( !strFolder.isEmpty() && file.isFile() && file.canExecute() )
            {
               return file.getAbsolutePath();
            }
         }
      }
      throw new FileNotFoundException( "No command '" + strCommand + "' of " + mstrID + " on the PATH" );
   }
}
