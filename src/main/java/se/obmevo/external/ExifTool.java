/*
 * Names the ExifTool tool with the id "exiftool" and finds its one command through the folder or
 * PATH search of AExternalTool.
 */
package se.obmevo.external;

import java.io.FileNotFoundException;

/**
 * ExifTool (Debian package libimage-exiftool-perl), found under the id "exiftool".
 */
public class ExifTool extends AExternalTool
{
   public static final String ID = "exiftool";

   public ExifTool()
   {
      super( ID );
   }

   /** The path of the exiftool command. */
   public String getExifToolPath() throws FileNotFoundException
   {
      return getCommandPath( "exiftool" );
   }
}
