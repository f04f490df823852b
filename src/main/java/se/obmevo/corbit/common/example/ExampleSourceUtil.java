/*
 * Keeps one synchronized list of detected items per source VCID, plus a set of initialized VCIDs,
 * and installs itself into the library through CorbitSourceUtil. Adding, reading and removing
 * items all go through getSourceDetectedItems, so they work on the same list object, which is
 * created lazily and never replaced.
 */
package se.obmevo.corbit.common.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import se.obmevo.corbit.common.IWSourceUtil;
import se.obmevo.corbit.common.SourceDetectedItem;
import se.obmevo.corbit.common.util.CorbitSourceUtil;

/**
 * What a caller of the library writes to keep the items its sources detect: an in-memory
 * {@link IWSourceUtil}. Sources ask for their items by their ID and lock the list they get while
 * they walk it, so each source gets one list for its whole life.
 *
 * <pre>
 * CorbitSourceUtil.setSourceUtil( new ExampleSourceUtil() );
 * </pre>
 */
public class ExampleSourceUtil implements IWSourceUtil
{
   /* Local data members */
   private final Map<String, List<SourceDetectedItem>> mmapItems = new ConcurrentHashMap<>();
   /**
    * A concurrent key set; the initialized flag is independent of whether any items are kept.
    */
   private final Set<String> msetInitialized = ConcurrentHashMap.newKeySet();

   /**
    * Create the util and hand it to the library ({@link CorbitSourceUtil#setSourceUtil}).
    *
    * @return The util that was set.
    */
   public static ExampleSourceUtil install()
   {
      ExampleSourceUtil util = new ExampleSourceUtil();
      CorbitSourceUtil.setSourceUtil( util );
      return util;
   }

   @Override
   public void addSourceDetectedItem( String strVCID, SourceDetectedItem item )
   {
      // Goes through the getter, so an add for a new VCID first creates its empty list.
      getSourceDetectedItems( strVCID ).add( item );
   }

   /**
    * Get the items of a source; the same synchronized list on every call, created empty on the
    * first one.
    */
   @Override
   public List<SourceDetectedItem> getSourceDetectedItems( String strVCID )
   {
      // computeIfAbsent is atomic on a ConcurrentHashMap, so two threads asking for a new VCID at
      // once get the same list; a null VCID throws a NullPointerException.
      return mmapItems.computeIfAbsent( strVCID, strKey -> Collections.synchronizedList( new ArrayList<>() ) );
   }

   @Override
   public boolean isSourceInitialized( String strVCID )
   {
      return msetInitialized.contains( strVCID );
   }

   @Override
   public void removeSourceDetectedItems( String strVCID, List<SourceDetectedItem> lstItems )
   {
      List<SourceDetectedItem> lst = getSourceDetectedItems( strVCID );
      // Locks the same list monitor that sources hold while they walk it, so a removal never
      // interleaves with a walk; removeAll drops every item equal to one in the given list.
      synchronized ( lst )
      {
         lst.removeAll( lstItems );
      }
   }

   @Override
   public void setSourceInitialized( String strVCID, boolean fInitialized )
   {
      if ( fInitialized )
      {
         msetInitialized.add( strVCID );
      }
      else
      {
         msetInitialized.remove( strVCID );
      }
   }
}
