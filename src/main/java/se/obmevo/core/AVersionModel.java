/*
 * Gives every model a version identity kept as three model properties: a VCID shared by copies and
 * versions, a VIID for each instance, and a modification time in milliseconds stored as decimal
 * text. The constructor seeds all three. createCopy keeps them. createVersion builds on the
 * inherited copy and then replaces only the VIID and UID, so the VCID and the other settings carry
 * over. The getters read the stored text back and fall back to empty text or zero.
 */
package se.obmevo.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.UUID;

/**
 * A property model with a version identity. The VCID names the component definition and is shared by its
 * copies and versions; the VIID names one instance of it. A new model gets a new random VCID and VIID and the
 * current time as modification time.
 */
public abstract class AVersionModel extends APropertyModel implements IVersionModel
{
   private static final long serialVersionUID = 1L;

   private static final String P_VCID = "vcid";
   private static final String P_VIID = "viid";
   private static final String P_MODIFICATION_TIME = "modificationTime";

   public AVersionModel()
   {
      super();
      // Each new instance starts with its own random VCID; a model shares a VCID with another only
      // when it was made by copying or versioning.
      initModelProperty( P_VCID, UUID.randomUUID().toString() );
      initModelProperty( P_VIID, UUID.randomUUID().toString() );
      initModelProperty( P_MODIFICATION_TIME, Long.toString( System.currentTimeMillis() ) );
   }

   /**
    * @return A copy with the same identity (UID, VCID, VIID) and settings.
    */
   @Override
   public AVersionModel createCopy() throws InstantiationException, IllegalAccessException, IOException,
         IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
   {
      return (AVersionModel) super.createCopy();
   }

   /**
    * @return A new version: the same settings and VCID, with a new VIID and UID.
    */
   @Override
   public IVersionModel createVersion() throws InstantiationException, IllegalAccessException, IOException,
         IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
   {
      // The inherited copy carries over the VCID and the settings. Only the VIID and UID are then
      // replaced, so the modification time stays that of the source.
      AVersionModel mod = (AVersionModel) super.createCopy();
      mod.setVIID( UUID.randomUUID().toString() );
      mod.setUID( UUID.randomUUID().toString() );
      return mod;
   }

   @Override
   public String getVCID()
   {
      return getModelProperty( P_VCID, "" );
   }

   public void setVCID( String strVCID )
   {
      setModelProperty( P_VCID, strVCID, false );
   }

   @Override
   public String getVIID()
   {
      return getModelProperty( P_VIID, "" );
   }

   public void setVIID( String strVIID )
   {
      setModelProperty( P_VIID, strVIID, false );
   }

   @Override
   public long getModificationTime()
   {
      try
      {
         // A missing property reads as "0". Text that is not a whole number, such as "", also
         // gives 0 through the catch below.
         return Long.parseLong( getModelProperty( P_MODIFICATION_TIME, "0" ) );
      }
      catch ( NumberFormatException e )
      {
         return 0L;
      }
   }

   @Override
   public void setModificationTime( long lTime )
   {
      setModelProperty( P_MODIFICATION_TIME, Long.toString( lTime ), false );
   }
}
