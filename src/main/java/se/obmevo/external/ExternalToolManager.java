/*
 * Looks up the outside tools by id and throws for an unknown id instead of returning null.
 */
package se.obmevo.external;

import java.io.FileNotFoundException;
import java.util.Map;

/**
 * The outside tools by id: ImageMagick ("imagemagick") and ExifTool ("exiftool").
 */
public class ExternalToolManager
{
   /**
    * Map.of builds an unmodifiable map once for each manager. Each manager therefore has its own
    * tool objects, and a folder set on a tool of one manager is not seen by another.
    */
   private final Map<String, AExternalTool> mmapTools = Map.of( ImageMagick.ID, new ImageMagick(), ExifTool.ID, new ExifTool() );

   /**
    * The tool of an id.
    *
    * @throws FileNotFoundException when no tool has that id
    */
   public AExternalTool getExternalTool( String strID ) throws FileNotFoundException
   {
      AExternalTool tool = mmapTools.get( strID );
      if( tool == null )
      {
         throw new FileNotFoundException( "No external tool '" + strID + "'" );
      }
      return tool;
   }
}
