/*
 * Deletes files and empty folders and reports failure as false instead of throwing an exception.
 */
package se.obmevo.util;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * File helpers on NIO paths.
 */
public final class FileUtil
{
   private FileUtil()
   {
   }

   /**
    * Deletes a file or an empty folder.
    *
    * @param path The path to delete; null is ignored.
    * @return true if the path was deleted by this call.
    */
   public static boolean delete( Path path )
   {
      if ( path == null )
      {
         return false;
      }
      try
      {
         // Gives false when nothing exists at the path. A folder with content throws
         // DirectoryNotEmptyException, an IOException, so it also gives false.
         return Files.deleteIfExists( path );
      }
      catch ( IOException e )
      {
         return false;
      }
   }
}
