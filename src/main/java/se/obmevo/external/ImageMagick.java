/*
 * Names the ImageMagick tool with the id "imagemagick" and finds its identify command through the
 * folder or PATH search of AExternalTool.
 */
package se.obmevo.external;

import java.io.FileNotFoundException;

/**
 * ImageMagick (Debian package imagemagick), found under the id "imagemagick".
 */
public class ImageMagick extends AExternalTool
{
   public static final String ID = "imagemagick";

   public ImageMagick()
   {
      super( ID );
   }

   /** The path of the identify command. */
   public String getIdentifyPath() throws FileNotFoundException
   {
      return getCommandPath( "identify" );
   }
}
