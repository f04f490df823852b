package se.obmevo.external;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The outside tools by id; ImageMagick ("imagemagick") and ExifTool ("exiftool") are known from the start.
 */
public class ExternalToolManager
{
   private final Map<String, AExternalTool> mmapTools = new ConcurrentHashMap<String, AExternalTool>();

   public ExternalToolManager()
   {
      setExternalTool( new ImageMagick() );
      setExternalTool( new ExifTool() );
   }

   /**
    * The tool of an id.
    *
    * @throws FileNotFoundException when no tool has that id
    */
   public AExternalTool getExternalTool( String strID ) throws FileNotFoundException
   {
      AExternalTool tool = strID == null ? null : mmapTools.get( strID );
      if( tool == null )
      {
         throw new FileNotFoundException( "No external tool '" + strID + "'" );
      }
      return tool;
   }

   /** Adds a tool, or replaces the one of its id. */
   public void setExternalTool( AExternalTool tool )
   {
      mmapTools.put( tool.getID(), tool );
   }
}
