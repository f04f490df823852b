/*
 * Declares the version operations of a property model. createCopy reproduces the whole identity,
 * while createVersion keeps only the VCID and assigns a fresh VIID and UID. The modification time
 * is handled as a long through its getter and setModificationTime, and setSilent controls whether
 * stored changes are signalled.
 */
package se.obmevo.core;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

/**
 * A property model with a version identity: the VCID names the component definition (shared by its
 * copies and versions), the VIID one instance of it.
 */
public interface IVersionModel extends IPropertyModel
{
   /**
    * @return A copy with the same identity and settings.
    */
   public IVersionModel createCopy() throws InstantiationException, IllegalAccessException, IOException,
         IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;

   /**
    * @return A new version: the same settings and VCID, but a new VIID and UID.
    */
   public IVersionModel createVersion() throws InstantiationException, IllegalAccessException, IOException,
         IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException;

   public long getModificationTime();

   public String getVCID();

   public String getVIID();

   public void setModificationTime( long lTime );

   /**
    * @param fSilent <code>true</code> to store changes without signalling them.
    */
   public void setSilent( boolean fSilent );
}
