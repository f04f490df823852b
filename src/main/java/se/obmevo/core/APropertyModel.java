/*
 * Keeps a model's settings as a sorted map of string properties and turns writes into change
 * events. Every public getter and setter first runs checkModelProperties, which runs the subclass
 * migration once per load, then reads or writes the map under its own lock. A write that changes a
 * value records it as edited, refreshes any handed-out list built from that key, calls the
 * modelPropertySet hook and queues an event; when a batch ends, the queued events fire outside the
 * lock, followed by a strictly increasing LUT time. Lists live in xmllist- properties as XML and
 * are rebuilt lazily into one shared ReadonlyList per key. Copies, merges and edited-value
 * tracking are built on toXML and setXML.
 */
package se.obmevo.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Base of the settings models: a map of string properties with defaults.
 * <ul>
 * <li>Keys starting with <code>xml-</code> hold XML text; <code>xmllist-K</code> holds the list <code>K</code> of
 * {@link #getList(String)} as XML.</li>
 * <li>{@link #toXML()} writes <code>&lt;propertyModel class="..."&gt;</code> with one <code>&lt;property key="..."&gt;</code>
 * per property; {@link #setXML(Element)} loads it back, runs the legacy migration {@link #checkModelPropertiesImpl()}
 * and then {@link #modelPropertySet(String, String, boolean)} for every loaded property.</li>
 * <li>A changed value runs {@link #modelPropertySet(String, String, boolean)}, fires a property change and then
 * <code>LUT</code>. With <code>fMoreUpdates</code> the events wait until a call without it ends the batch. In
 * silent mode values are stored but no events are fired.</li>
 * </ul>
 */
public abstract class APropertyModel implements IComparablePropertySetupModel<APropertyModel>, NotificationHolder,
      Serializable
{
   private static final long serialVersionUID = 1L;

   private static final String P_NAME = "name";
   private static final String P_UID = "uid";
   private static final String P_DESCRIPTION = "description";
   /**
    * Storage prefix of lists: the list "terms" is kept in the property "xmllist-terms".
    */
   private static final String PREFIX_LIST = "xmllist-";
   /**
    * Name of the event fired after each batch, and of the JavaFX time property.
    */
   private static final String EVENT_LATEST_CHANGE = "LUT";
   private static final String XML_ROOT = "propertyModel";
   private static final String XML_LIST = "list";
   private static final String XML_ITEM = "item";

   /** The properties; also the lock for all property state. */
   private final TreeMap<String, String> mmapProperty = new TreeMap<String, String>();
   /**
    * Not transient, so it is serialized with the model; registeredProperties hands out this very
    * list.
    */
   private final List<String> mlstRegistered = new ArrayList<String>();
   /**
    * Not transient, so a model serialized while silent stays silent after it is read back.
    */
   private boolean mfSilent;
   /**
    * Milliseconds of the latest LUT event; only fireLatestChange writes it, and it only ever
    * increases.
    */
   private long mlLatestChange;

   /**
    * Transient, so a deserialized model starts unchecked and runs the migration again on first
    * use.
    */
   private transient boolean mfChecked;
   private transient boolean mfChecking;
   /**
    * True while setXML runs; events are suppressed, and a failing migration is logged as a warning
    * instead of at fine level.
    */
   private transient boolean mfLoading;
   /**
    * Transient like the fields below: listeners and caches are not serialized, and each accessor
    * creates its field when it finds it null, which also covers a deserialized model.
    */
   private transient PropertyChangeSupport msupport;
   /**
    * One list per key, handed out and kept for the model's life so that holders see later changes.
    */
   private transient Map<String, ReadonlyList<Object>> mmapList;
   /**
    * The XML each list was last built from or stored as; a key present with a null value means the
    * list was built from an absent property.
    */
   private transient Map<String, String> mmapListSource;
   /** Lists whose stored XML, the one in {@link #mmapListSource}, could not be read. */
   private transient Set<String> msetListUnread;
   /**
    * Events recorded but not yet fired, as triples of key, old value and new value.
    */
   private transient List<Object[]> mlstPending;
   /**
    * Maps the storage key to the new value for every write since the last reset; removals map to
    * null.
    */
   private transient Map<String, Object> mmapEdited;
   private transient Set<String> msetIgnore;
   private transient List<NotificationData> mlstNotification;
   private transient List<NotificationChangeListener> mlstNotificationListener;
   private transient LongProperty mpropLatestChange;

   /**
    * Creates an empty model with a new random UID.
    */
   public APropertyModel()
   {
      // Uses initModelProperty rather than setModelProperty, so neither the migration hook nor an
      // event runs before the subclass constructor has set its fields.
      initModelProperty( P_UID, UUID.randomUUID().toString() );
   }

   /**
    * Stores a value without hooks or events; for identities set while constructing.
    */
   void initModelProperty( String strKey, String strValue )
   {
      synchronized ( mmapProperty )
      {
         // Bypasses edited tracking, the list refresh, the hook and events entirely.
         mmapProperty.put( strKey, strValue );
      }
   }

   // **********************************
   // **** Properties
   // **********************************

   /**
    * Runs the legacy migration once before first use; a run that is already going on is not re-entered.
    */
   private void checkModelProperties()
   {
      synchronized ( mmapProperty )
      {
         // mfChecking stops the re-entry that would otherwise follow when the hook calls getters
         // or setters of this model, since those call back into this method.
         if ( mfChecked || mfChecking )
         {
            return;
         }
         mfChecking = true;
      }
      // The hook runs outside the lock so that it may call any method of this model; fDone stays
      // false if the hook throws, leaving mfChecked false so that the next access tries again.
      boolean fDone = false;
      try
      {
         checkModelPropertiesImpl();
         fDone = true;
      }
      catch ( RuntimeException e )
      {
         // A check that runs while a subclass is still being constructed may meet fields not yet set;
         // it is tried again at the next access. After loading XML the failure is a real one.
         log( mfLoading ? Level.WARNING : Level.FINE, "Checking model properties failed, retried later: ", e );
      }
      finally
      {
         synchronized ( mmapProperty )
         {
            mfChecking = false;
            // Set only here and cleared again by setXML, so the migration runs once after
            // construction and once after each load.
            mfChecked = fDone;
         }
      }
   }

   /**
    * Hook for migrating legacy property keys. It runs before the model is first used and again after XML has
    * been loaded; overrides call super first. It may get, set and remove properties and lists.
    */
   protected void checkModelPropertiesImpl()
   {
   }

   public String getModelProperty( String strKey, String strDefault )
   {
      return getModelProperty( strKey, strDefault, true );
   }

   /**
    * @param fCheck <code>false</code> to read without running the legacy migration first.
    */
   protected String getModelProperty( String strKey, String strDefault, boolean fCheck )
   {
      // Passing false only skips the migration; the lookup and the default are the same.
      if ( fCheck )
      {
         checkModelProperties();
      }
      synchronized ( mmapProperty )
      {
         String strValue = mmapProperty.get( strKey );
         // The default is returned only for a missing key, never for a stored empty string.
         return strValue == null ? strDefault : strValue;
      }
   }

   /**
    * @return A snapshot of all properties, sorted by key.
    */
   public Map<String, String> getModelProperties()
   {
      checkModelProperties();
      synchronized ( mmapProperty )
      {
         // A copy taken under the lock, so later writes do not show in it and the caller cannot
         // change the model through it.
         return Collections.unmodifiableMap( new TreeMap<String, String>( mmapProperty ) );
      }
   }

   /**
    * Sets a property.
    *
    * @param strKey The key.
    * @param strValue The value; <code>null</code> removes the key.
    * @param fMoreUpdates <code>true</code> if more updates of the same batch follow, so the change is signalled
    *           with the last of them.
    */
   public void setModelProperty( String strKey, String strValue, boolean fMoreUpdates )
   {
      checkModelProperties();
      setModelPropertyImpl( strKey, strValue, fMoreUpdates );
   }

   /**
    * Sets an XML property from an element, stored as XML text.
    *
    * @param elValue The element; <code>null</code> removes the key.
    */
   public void setModelProperty( String strKey, Element elValue, boolean fMoreUpdates ) throws TransformerException
   {
      setModelProperty( strKey, elValue == null ? null : StringUtil.formatXML( elValue ), fMoreUpdates );
   }

   /**
    * Sets several properties as one batch.
    *
    * @param map The properties to set; <code>null</code> values remove keys.
    * @param fUnused Always <code>false</code> at the caller, which shows nothing of its meaning; not used.
    * @param fMoreUpdates <code>true</code> if more updates of the same batch follow.
    */
   public void setModelProperties( Map<String, String> map, boolean fUnused, boolean fMoreUpdates )
   {
      checkModelProperties();
      for ( Map.Entry<String, String> entry : map.entrySet() )
      {
         // Every entry is written as part of a batch, so no event fires until endBatch below; with
         // fMoreUpdates true, the events wait for a later call that ends the batch.
         setModelPropertyImpl( entry.getKey(), entry.getValue(), true );
      }
      if ( !fMoreUpdates )
      {
         // Also fires events left pending by earlier calls, even when the map is empty or changed
         // nothing.
         endBatch();
      }
   }

   /**
    * Removes a property. {@link #modelPropertySet(String, String, boolean)} is not called for it.
    */
   public void removeModelProperty( String strKey )
   {
      checkModelProperties();
      String strOld;
      synchronized ( mmapProperty )
      {
         strOld = mmapProperty.remove( strKey );
      }
      if ( strOld != null )
      {
         // Recorded as edited with null and passed to the list refresh, so removing an xmllist-
         // property empties its list.
         edited().put( strKey, null );
         refreshLists( strKey );
         changed( strKey, strOld, null, false );
      }
      else
      {
         // A missing key changes nothing but still ends the batch, so the pending events of
         // earlier batched writes fire.
         endBatch();
      }
   }

   private void setModelPropertyImpl( String strKey, String strValue, boolean fMoreUpdates )
   {
      String strOld;
      synchronized ( mmapProperty )
      {
         strOld = mmapProperty.get( strKey );
         // Compare and write happen under one lock, so two writers cannot both see the same old
         // value; Objects.equals treats writing null to a missing key as no change.
         if ( !Objects.equals( strOld, strValue ) )
         {
            if ( strValue == null )
            {
               mmapProperty.remove( strKey );
            }
            else
            {
               mmapProperty.put( strKey, strValue );
            }
         }
      }
      // strOld was read under the lock, so this test repeats the comparison made there.
      if ( Objects.equals( strOld, strValue ) )
      {
         // A no-op write that ends a batch still flushes the events queued by the batch's earlier
         // writes.
         if ( !fMoreUpdates )
         {
            endBatch();
         }
         return;
      }
      edited().put( strKey, strValue );
      // The list is refreshed before the hook and the event, so both already see items built from
      // the new XML.
      refreshLists( strKey );
      // The hook runs before this change is queued; for "xmllist-terms" it receives the key
      // "terms" through hookKey.
      modelPropertySet( hookKey( strKey ), strValue, fMoreUpdates );
      // changed queues the event, and fires the whole batch when fMoreUpdates is false.
      changed( strKey, strOld, strValue, fMoreUpdates );
   }

   /**
    * Lists are reported to the hook under their list key, not the storage key.
    */
   private static String hookKey( String strKey )
   {
      // For example, "xmllist-terms" becomes "terms"; any other key is returned unchanged.
      return strKey.startsWith( PREFIX_LIST ) ? strKey.substring( PREFIX_LIST.length() ) : strKey;
   }

   /**
    * Hook run after a property value has changed, and for every property loaded by {@link #setXML(Element)}.
    * Lists are reported under their list key.
    *
    * @param strKey The key.
    * @param strValue The new value, <code>null</code> if removed.
    * @param fMoreUpdates <code>true</code> if more updates of the same batch follow.
    */
   protected void modelPropertySet( String strKey, String strValue, boolean fMoreUpdates )
   {
   }

   /**
    * Sets a flag for a key that subclasses read in {@link #modelPropertySet(String, String, boolean)}.
    */
   protected void setIgnorePropertySet( String strKey, boolean fIgnore )
   {
      // All ignore-flag state is guarded by the property lock and created on first use.
      synchronized ( mmapProperty )
      {
         if ( msetIgnore == null )
         {
            msetIgnore = new HashSet<String>();
         }
         if ( fIgnore )
         {
            msetIgnore.add( strKey );
         }
         else
         {
            msetIgnore.remove( strKey );
         }
      }
   }

   protected boolean isIgnorePropertySet( String strKey )
   {
      synchronized ( mmapProperty )
      {
         // A key never flagged, or a model that never set any flag, reads as false.
         return msetIgnore != null && msetIgnore.contains( strKey );
      }
   }

   /**
    * @return The mutable collection of the property keys this model knows of.
    */
   public Collection<String> registeredProperties()
   {
      return mlstRegistered;
   }

   // **********************************
   // **** Lists
   // **********************************

   /**
    * Gets the list of a key. The same instance is returned on every call; it follows later changes of the
    * <code>xmllist-</code> property.
    */
   @SuppressWarnings( "rawtypes" )
   public ReadonlyList getList( String strKey )
   {
      // The migration runs first, so a hook that rewrites a list's XML is reflected in the
      // returned items.
      checkModelProperties();
      return listFor( strKey );
   }

   private ReadonlyList<Object> listFor( String strKey )
   {
      ReadonlyList<Object> lst;
      String strXML;
      // The holder is found or created under the map lock; the list is filled later under its own
      // lock.
      synchronized ( mmapProperty )
      {
         if ( mmapList == null )
         {
            mmapList = new HashMap<String, ReadonlyList<Object>>();
            mmapListSource = new HashMap<String, String>();
            msetListUnread = new HashSet<String>();
         }
         lst = mmapList.get( strKey );
         if ( lst == null )
         {
            lst = new ReadonlyList<Object>();
            mmapList.put( strKey, lst );
         }
      }
      // The lock order is always list first, then property map; nothing takes a list lock while
      // holding the map lock, which keeps this method and storeList from deadlocking.
      synchronized ( lst )
      {
         synchronized ( mmapProperty )
         {
            strXML = mmapProperty.get( PREFIX_LIST + strKey );
            // containsKey tells a list built from an absent property, recorded as null, apart from
            // one never built; if the XML is unchanged, the items are reused as they are, keeping
            // item identity.
            if ( mmapListSource.containsKey( strKey ) && Objects.equals( strXML, mmapListSource.get( strKey ) ) )
            {
               return lst;
            }
            mmapListSource.put( strKey, strXML );
            // A rebuild clears any previous read failure; it is recorded again below if this XML
            // fails too.
            msetListUnread.remove( strKey );
         }
         // The items are cleared in place, so holders of the list see the new content rather than
         // a stale copy.
         lst.items().clear();
         // Null or empty XML leaves the list empty.
         if ( strXML != null && !strXML.isEmpty() )
         {
            try
            {
               lst.items().addAll( createListFromElement( strKey, StringUtil.getXMLRootElement( strXML ) ) );
            }
            catch ( XPathExpressionException | IOException | RuntimeException e )
            {
               log( Level.SEVERE, "Could not read list " + strKey + ": ", e );
               synchronized ( mmapProperty )
               {
                  // The source stays recorded, so the same broken XML is not parsed again until
                  // the property changes, and loadedList refuses single-item edits meanwhile.
                  msetListUnread.add( strKey );
               }
            }
         }
      }
      return lst;
   }

   /**
    * @return The list of a key for changing single items; fails if its stored XML could not be read.
    */
   private ReadonlyList<Object> loadedList( String strKey )
   {
      ReadonlyList<Object> lst = listFor( strKey );
      synchronized ( mmapProperty )
      {
         // Changing one item of a list that failed to load would store the emptied list over the
         // unreadable XML and lose it; setList, which replaces every item, does not make this
         // check.
         if ( msetListUnread.contains( strKey ) )
         {
            throw new IllegalStateException( "List " + strKey + " could not be read" );
         }
      }
      return lst;
   }

   /**
    * Brings the handed-out lists up to date with their properties.
    *
    * @param strKey The property written, or <code>null</code> for all lists.
    */
   private void refreshLists( String strKey )
   {
      List<String> lstKey = new ArrayList<String>();
      synchronized ( mmapProperty )
      {
         // Only an xmllist- key or null can affect a list, and there is nothing to refresh until a
         // list has been handed out.
         if ( mmapList == null || ( strKey != null && !strKey.startsWith( PREFIX_LIST ) ) )
         {
            return;
         }
         for ( String strList : mmapList.keySet() )
         {
            // The key "xmllist-terms" selects only the list "terms"; null selects all lists, as
            // setXML needs.
            if ( strKey == null || strKey.equals( PREFIX_LIST + strList ) )
            {
               lstKey.add( strList );
            }
         }
      }
      // Lists are rebuilt after the map lock is released, which keeps the list-then-map lock
      // order.
      for ( String strList : lstKey )
      {
         listFor( strList );
      }
   }

   /**
    * Creates the items of a list from its XML.
    *
    * @param strKey The list key.
    * @param elRoot The root of the list XML.
    * @return The new items.
    */
   protected List<?> createListFromElement( String strKey, Element elRoot ) throws XPathExpressionException
   {
      List<Object> lst = new ArrayList<Object>();
      // A String item type forces text items even when the XML holds a model.
      boolean fText = getPropertyListClass( strKey ) == String.class;
      for ( Node node = elRoot.getFirstChild(); node != null; node = node.getNextSibling() )
      {
         // Whitespace text and any other elements between the items are skipped.
         if ( node.getNodeType() != Node.ELEMENT_NODE || !XML_ITEM.equals( node.getNodeName() ) )
         {
            continue;
         }
         Element elItem = (Element) node;
         Element elModel = firstChildElement( elItem );
         // createListItem gets the first say; the class named in the model XML is instantiated
         // only if it returns null.
         Object item = fText ? null : createListItem( strKey, elItem.getAttribute( "id" ) );
         if ( item == null && elModel != null && !fText )
         {
            item = createFromClass( elModel.getAttribute( "class" ) );
         }
         // A model needs its XML to be loaded; a model from createListItem without model XML falls
         // through to the warning and is dropped.
         if ( item instanceof APropertyModel && elModel != null )
         {
            ( (APropertyModel) item ).setXML( elModel );
            lst.add( item );
         }
         else if ( item == null || item instanceof String )
         {
            // An item without model XML, or whose class could not be created, is kept as its text.
            lst.add( elItem.getTextContent() );
         }
         else
         {
            log( Level.WARNING, "List " + strKey + " item of " + item.getClass().getName() + " has no model XML" );
         }
      }
      return lst;
   }

   private Object createFromClass( String strClass )
   {
      // A null or empty class attribute means no class was recorded.
      if ( strClass == null || strClass.isEmpty() )
      {
         return null;
      }
      try
      {
         // Needs a no-argument constructor; any failure is logged and turned into null, so the
         // caller falls back to text.
         return Class.forName( strClass ).getDeclaredConstructor().newInstance();
      }
      catch ( ReflectiveOperationException | RuntimeException e )
      {
         log( Level.SEVERE, "Could not create list item of class " + strClass + ": ", e );
         return null;
      }
   }

   /**
    * Creates an empty item for a list while loading it.
    *
    * @param strKey The list key.
    * @param strIdentifier The identifier stored with the item by {@link #getListItemIdentifier(String, Object)}.
    * @return The new item, or <code>null</code> to create it from the class recorded in its XML.
    */
   protected Object createListItem( String strKey, String strIdentifier )
   {
      return null;
   }

   /**
    * @return The identifier stored with a list item and passed to {@link #createListItem(String, String)}.
    */
   protected String getListItemIdentifier( String strKey, Object item )
   {
      return "";
   }

   /**
    * @return The item type of a list: <code>String.class</code> for text items, a model class for models, or
    *         <code>null</code> if not known.
    */
   protected Class<?> getPropertyListClass( String strKey )
   {
      return null;
   }

   public void addToList( String strKey, Object item )
   {
      // Index -1 appends the item at the end.
      addToList( strKey, -1, item );
   }

   /**
    * Inserts an item; fires <code>K-added</code> with the item as new value.
    *
    * @param iIndex The index, or a negative number to append.
    */
   public void addToList( String strKey, int iIndex, Object item )
   {
      checkModelProperties();
      // loadedList rather than listFor, so an item is never added to a list whose stored XML
      // failed to load.
      ReadonlyList<Object> lst = loadedList( strKey );
      String strXML;
      synchronized ( lst )
      {
         // Any negative index appends; an index past the size throws IndexOutOfBoundsException
         // before anything is stored.
         if ( iIndex < 0 )
         {
            lst.items().add( item );
         }
         else
         {
            lst.items().add( iIndex, item );
         }
         // Stored while the list lock is still held, so the XML matches exactly the items just
         // changed.
         strXML = storeList( strKey, lst );
      }
      // Events fire after the list lock is released, so listeners may read or change the list.
      listChanged( strKey, strXML, strKey + "-added", null, item );
   }

   /**
    * Removes an item; fires <code>K-removed</code> with the item as new value.
    */
   public void removeFromList( String strKey, Object item )
   {
      checkModelProperties();
      ReadonlyList<Object> lst = loadedList( strKey );
      String strXML;
      synchronized ( lst )
      {
         // remove uses equals and drops only the first match; an item not in the list changes
         // nothing and fires nothing.
         if ( !lst.items().remove( item ) )
         {
            return;
         }
         strXML = storeList( strKey, lst );
      }
      listChanged( strKey, strXML, strKey + "-removed", null, item );
   }

   /**
    * Replaces an item, or writes back an item changed in place.
    */
   public void setListItem( String strKey, int iIndex, Object item )
   {
      checkModelProperties();
      ReadonlyList<Object> lst = loadedList( strKey );
      String strXML;
      Object itemOld;
      synchronized ( lst )
      {
         // set returns the replaced item; an out-of-range index throws before the XML is
         // rewritten.
         itemOld = lst.items().set( iIndex, item );
         strXML = storeList( strKey, lst );
      }
      // Passing null as the old value for an item changed in place makes the event fire, since
      // PropertyChangeSupport skips events whose old and new values are equal and non-null.
      listChanged( strKey, strXML, strKey, itemOld == item ? null : itemOld, item );
   }

   /**
    * Replaces all items of a list.
    */
   public void setList( String strKey, List<?> lstItems )
   {
      checkModelProperties();
      // listFor rather than loadedList, because every item is replaced anyway.
      ReadonlyList<Object> lst = listFor( strKey );
      String strXML;
      synchronized ( lst )
      {
         lst.items().clear();
         // A null list empties the list, which makes storeList remove the property.
         if ( lstItems != null )
         {
            lst.items().addAll( lstItems );
         }
         strXML = storeList( strKey, lst );
      }
      // The new value is a snapshot copy, so listeners keep the items as they were at this change.
      listChanged( strKey, strXML, strKey, null, new ArrayList<Object>( lst.items() ) );
   }

   /**
    * Writes the list into its property; an empty list removes the property.
    */
   private String storeList( String strKey, ReadonlyList<Object> lst )
   {
      String strXML = null;
      // An empty list is stored as no property at all rather than as empty list XML.
      if ( !lst.items().isEmpty() )
      {
         try
         {
            strXML = listToString( strKey, lst.items() );
         }
         catch ( IOException | TransformerException e )
         {
            // Thrown before the property is touched, so the previously stored XML stays as it was.
            throw new UncheckedIOException( new IOException( "Could not write list " + strKey, e ) );
         }
      }
      synchronized ( mmapProperty )
      {
         if ( strXML == null )
         {
            mmapProperty.remove( PREFIX_LIST + strKey );
         }
         else
         {
            mmapProperty.put( PREFIX_LIST + strKey, strXML );
         }
         // Recording the written XML as the list's source stops the next listFor from rebuilding
         // the list from it, so the in-memory items keep their identity; this needs listFor to
         // have run first, since that creates mmapListSource.
         mmapListSource.put( strKey, strXML );
      }
      return strXML;
   }

   private void listChanged( String strKey, String strXML, String strEvent, Object objOld, Object objNew )
   {
      // Unlike single property writes, list changes call the hook with fMoreUpdates false and fire
      // at once, ending any open batch.
      edited().put( PREFIX_LIST + strKey, strXML );
      modelPropertySet( strKey, strXML, false );
      changed( strEvent, objOld, objNew, false );
   }

   private String listToString( String strKey, List<Object> lst ) throws IOException, TransformerException
   {
      Document doc = StringUtil.getEmptyDocument( XML_LIST );
      Element elRoot = doc.getDocumentElement();
      // The root carries the key, and each item an id from getListItemIdentifier, with null stored
      // as ""; createListItem receives that id back on load.
      elRoot.setAttribute( "key", strKey );
      for ( Object item : lst )
      {
         Element elItem = doc.createElement( XML_ITEM );
         String strID = getListItemIdentifier( strKey, item );
         elItem.setAttribute( "id", strID == null ? "" : strID );
         if ( item instanceof APropertyModel )
         {
            elItem.appendChild( doc.importNode( ( (APropertyModel) item ).toXML(), true ) );
         }
         else
         {
            // Non-model items are stored through toString, null as "", and come back as text when
            // no model is created for them on load.
            elItem.setTextContent( item == null ? "" : item.toString() );
         }
         elRoot.appendChild( elItem );
      }
      return StringUtil.formatXML( elRoot );
   }

   // **********************************
   // **** Events
   // **********************************

   private PropertyChangeSupport support()
   {
      synchronized ( mmapProperty )
      {
         if ( msupport == null )
         {
            // Created lazily, also after deserialization, since the field is transient.
            msupport = new PropertyChangeSupport( this );
         }
         return msupport;
      }
   }

   public void addPropertyChangeListener( PropertyChangeListener listener )
   {
      support().addPropertyChangeListener( listener );
   }

   public void addPropertyChangeListener( String strProperty, PropertyChangeListener listener )
   {
      support().addPropertyChangeListener( strProperty, listener );
   }

   public void removePropertyChangeListener( PropertyChangeListener listener )
   {
      support().removePropertyChangeListener( listener );
   }

   public void removePropertyChangeListener( String strProperty, PropertyChangeListener listener )
   {
      support().removePropertyChangeListener( strProperty, listener );
   }

   /**
    * Fires a property change unless the model is silent or loading XML.
    */
   protected void firePropertyChange( String strProperty, Object objOld, Object objNew )
   {
      // A silent or loading model fires nothing, including events that subclasses send through
      // this method.
      if ( mfSilent || mfLoading )
      {
         return;
      }
      support().firePropertyChange( strProperty, objOld, objNew );
   }

   /**
    * Records a change; a change that ends a batch fires the waiting events and then <code>LUT</code>. Nothing is
    * recorded while silent or loading XML.
    */
   private void changed( String strKey, Object objOld, Object objNew, boolean fMoreUpdates )
   {
      if ( mfSilent || mfLoading )
      {
         // Changes made while silent or loading are not queued, so they are never signalled later.
         return;
      }
      synchronized ( mmapProperty )
      {
         if ( mlstPending == null )
         {
            mlstPending = new ArrayList<Object[]>();
         }
         // Each write adds its own entry, so a key written twice in one batch fires twice, once
         // per value.
         mlstPending.add( new Object[] { strKey, objOld, objNew } );
      }
      if ( !fMoreUpdates )
      {
         endBatch();
      }
   }

   private void endBatch()
   {
      List<Object[]> lst;
      synchronized ( mmapProperty )
      {
         // The queue is swapped out under the lock and fired outside it, so listeners may write to
         // the model, which starts a new queue, without deadlock.
         lst = mlstPending;
         mlstPending = null;
      }
      // Events queued before setSilent(true) are dropped here, since the queue was already taken.
      if ( lst == null || mfSilent || mfLoading )
      {
         return;
      }
      for ( Object[] rgEvent : lst )
      {
         firePropertyChange( (String) rgEvent[0], rgEvent[1], rgEvent[2] );
      }
      // LUT fires once per batch, after all of the batch's property events.
      fireLatestChange();
   }

   private void fireLatestChange()
   {
      long lOld;
      long lNew;
      synchronized ( mmapProperty )
      {
         lOld = mlLatestChange;
         // Strictly increasing even within one millisecond: an old value of 1000 and a clock of
         // 1000 give 1001, so the LUT event, which PropertyChangeSupport would skip for equal
         // values, always fires.
         lNew = Math.max( System.currentTimeMillis(), lOld + 1 );
         mlLatestChange = lNew;
      }
      if ( mpropLatestChange != null )
      {
         // The JavaFX property is updated only once it has been requested, and it is set from
         // whatever thread ends the batch.
         mpropLatestChange.set( lNew );
      }
      firePropertyChange( EVENT_LATEST_CHANGE, lOld, lNew );
   }

   /**
    * @return The time of the latest signalled change (the <code>LUT</code> event).
    */
   public LongProperty latestChangeTimeProperty()
   {
      synchronized ( mmapProperty )
      {
         if ( mpropLatestChange == null )
         {
            // Starts from the latest change time recorded so far, then follows each LUT.
            mpropLatestChange = new SimpleLongProperty( this, EVENT_LATEST_CHANGE, mlLatestChange );
         }
         return mpropLatestChange;
      }
   }

   /**
    * @param fSilent <code>true</code> to store changes without firing events.
    */
   public void setSilent( boolean fSilent )
   {
      // Turning silence off fires nothing for the changes made in the meantime.
      mfSilent = fSilent;
   }

   // **********************************
   // **** Notifications
   // **********************************

   @Override
   public List<NotificationData> notifications()
   {
      synchronized ( mmapProperty )
      {
         if ( mlstNotification == null )
         {
            mlstNotification = new ArrayList<NotificationData>();
         }
         // The live list, created on the first call; all callers share and change this same
         // instance.
         return mlstNotification;
      }
   }

   private List<NotificationChangeListener> notificationListeners()
   {
      synchronized ( mmapProperty )
      {
         if ( mlstNotificationListener == null )
         {
            mlstNotificationListener = new ArrayList<NotificationChangeListener>();
         }
         return mlstNotificationListener;
      }
   }

   @Override
   public void addNotificationChangeListener( NotificationChangeListener listener )
   {
      // Synchronizes on the listener list itself, the same monitor that copyNotificationListeners
      // takes.
      synchronized ( notificationListeners() )
      {
         notificationListeners().add( listener );
      }
   }

   @Override
   public void removeNotificationChangeListener( NotificationChangeListener listener )
   {
      synchronized ( notificationListeners() )
      {
         notificationListeners().remove( listener );
      }
   }

   private List<NotificationChangeListener> copyNotificationListeners()
   {
      synchronized ( notificationListeners() )
      {
         // Listeners are called on a copy, so one may add or remove listeners while it is being
         // notified.
         return new ArrayList<NotificationChangeListener>( notificationListeners() );
      }
   }

   protected void fireNotificationsAdded( List<? extends NotificationData> lst )
   {
      for ( NotificationChangeListener listener : copyNotificationListeners() )
      {
         listener.notificationsAdded( lst );
      }
   }

   protected void fireNotificationsRemoved( List<? extends NotificationData> lst )
   {
      for ( NotificationChangeListener listener : copyNotificationListeners() )
      {
         listener.notificationsRemoved( lst );
      }
   }

   // **********************************
   // **** Identity
   // **********************************

   @Override
   public String getName()
   {
      return getModelProperty( P_NAME, "" );
   }

   public void setName( String strName )
   {
      setModelProperty( P_NAME, strName, false );
   }

   @Override
   public String getUID()
   {
      // Read under the lock without the migration; a missing UID, such as after loading XML
      // without one, is created and stored silently, with no event and no edited entry.
      synchronized ( mmapProperty )
      {
         String strUID = mmapProperty.get( P_UID );
         if ( strUID == null )
         {
            strUID = UUID.randomUUID().toString();
            mmapProperty.put( P_UID, strUID );
         }
         return strUID;
      }
   }

   /**
    * @param strUID The UID; <code>null</code> or empty gives a new random UID.
    */
   public void setUID( String strUID )
   {
      // Goes through setModelProperty, so a UID change fires an event and is recorded as edited.
      setModelProperty( P_UID, strUID == null || strUID.isEmpty() ? UUID.randomUUID().toString() : strUID, false );
   }

   public String getDescription()
   {
      return getModelProperty( P_DESCRIPTION, "" );
   }

   public void setDescription( String strDescription )
   {
      setModelProperty( P_DESCRIPTION, strDescription, false );
   }

   // **********************************
   // **** XML, copies and merging
   // **********************************

   /**
    * @return The model as <code>&lt;propertyModel class="..."&gt;</code> with all properties.
    */
   public Element toXML() throws IOException
   {
      checkModelProperties();
      synchronized ( mmapProperty )
      {
         // Written under the lock, so the XML is one consistent snapshot of all properties.
         return StringUtil.propertiesToXML( XML_ROOT, getClass(), mmapProperty );
      }
   }

   /**
    * Replaces all properties with those of the XML written by {@link #toXML()}, runs the legacy migration and
    * {@link #modelPropertySet(String, String, boolean)} for each property, then {@link #xmlIsSet()}. Only
    * <code>LUT</code> is fired.
    *
    * @throws IllegalArgumentException If the element is <code>null</code>.
    */
   public void setXML( Element elXML )
   {
      if ( elXML == null )
      {
         // Thrown before any state changes.
         throw new IllegalArgumentException( "No XML to set" );
      }
      TreeMap<String, String> map = StringUtil.xmlToProperties( elXML );
      // The previous flag is restored at the end, so a setXML nested inside another keeps the
      // outer load marked and leaves LUT to the outermost call.
      boolean fLoading = mfLoading;
      mfLoading = true;
      try
      {
         synchronized ( mmapProperty )
         {
            // Old properties, list sources and pending events are all discarded; clearing the
            // sources forces every handed-out list to rebuild from the new XML.
            mmapProperty.clear();
            mmapProperty.putAll( map );
            if ( mmapListSource != null )
            {
               mmapListSource.clear();
            }
            mlstPending = null;
            // Re-arms the migration so that it runs for the loaded properties.
            mfChecked = false;
         }
         refreshLists( null );
         // Runs while loading, so a failure is logged as a warning and the hook's writes fire no
         // events.
         checkModelProperties();
         synchronized ( mmapProperty )
         {
            // The snapshot is taken after the migration, so the hook sees migrated keys and
            // values.
            map = new TreeMap<String, String>( mmapProperty );
         }
         int iLeft = map.size();
         for ( Map.Entry<String, String> entry : map.entrySet() )
         {
            // The countdown passes true for all but the last entry, so three properties get the
            // flags true, true, false; lists are reported under their list key.
            modelPropertySet( hookKey( entry.getKey() ), entry.getValue(), --iLeft > 0 );
         }
         xmlIsSet();
      }
      finally
      {
         mfLoading = fLoading;
      }
      if ( !mfSilent && !mfLoading )
      {
         // Only LUT is signalled; no per-property events reach listeners for a load.
         fireLatestChange();
      }
   }

   /**
    * Hook run at the end of {@link #setXML(Element)}.
    */
   protected void xmlIsSet()
   {
   }

   /**
    * @return A new object of the same class, through its no-argument constructor, with the same properties and
    *         identity.
    */
   public APropertyModel createCopy() throws InstantiationException, IllegalAccessException, IOException,
         IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
   {
      // The class needs an accessible no-argument constructor; the copy keeps the UID because the
      // UID is part of the XML.
      APropertyModel mod = getClass().getDeclaredConstructor().newInstance();
      mod.setXML( toXML() );
      return mod;
   }

   /**
    * @return A copy with a new UID, or <code>null</code> if it could not be made.
    */
   @Override
   public APropertyModel createEditableCopy()
   {
      try
      {
         APropertyModel mod = createCopy();
         // Resetting the edited values afterwards also discards the UID write just made, so the
         // copy starts with no edits.
         mod.setUID( UUID.randomUUID().toString() );
         mod.resetEditedValues();
         return mod;
      }
      catch ( ReflectiveOperationException | IOException | RuntimeException e )
      {
         log( Level.SEVERE, "Could not create editable copy: ", e );
         return null;
      }
   }

   /**
    * Takes over the properties of the given model; this model keeps its UID.
    */
   @Override
   public void mergeEdited( IComparableSetupModel<?> mod )
   {
      // Saved first because the other model's XML carries its own UID, which setXML would take
      // over.
      String strUID = getUID();
      try
      {
         // The argument must be an APropertyModel; any other type throws a ClassCastException.
         setXML( ( (APropertyModel) mod ).toXML() );
      }
      catch ( IOException e )
      {
         throw new UncheckedIOException( e );
      }
      // Written back through setModelProperty, so restoring the UID fires an event and is recorded
      // as edited.
      setUID( strUID );
   }

   /**
    * @return The properties changed (key to new value, <code>null</code> if removed) since the last
    *         {@link #resetEditedValues()}.
    */
   @Override
   public Map<String, Object> getEditedValues()
   {
      synchronized ( mmapProperty )
      {
         // A copy, so the caller may keep it while editing goes on.
         return new HashMap<String, Object>( edited() );
      }
   }

   @Override
   public void resetEditedValues()
   {
      synchronized ( mmapProperty )
      {
         edited().clear();
      }
   }

   private Map<String, Object> edited()
   {
      synchronized ( mmapProperty )
      {
         if ( mmapEdited == null )
         {
            // A synchronized map, since entries are also put from outside the property lock.
            mmapEdited = Collections.synchronizedMap( new HashMap<String, Object>() );
         }
         return mmapEdited;
      }
   }

   /**
    * Compares the property named by the compare ID with that of another model. A model that is not a property
    * model sorts first.
    */
   @Override
   public int compare( String strCompareID, IComparableSetupModel<?> mod )
   {
      if ( !( mod instanceof APropertyModel ) )
      {
         return -1;
      }
      // A plain string comparison of the values, with missing ones read as "": "10" sorts before
      // "9", and "" sorts before anything else.
      return getModelProperty( strCompareID, "" ).compareTo( ( (APropertyModel) mod ).getModelProperty( strCompareID,
            "" ) );
   }

   // **********************************
   // **** Logging and HTML
   // **********************************

   /**
    * Writes the message parts to the global log ({@link LUtil#log(Level, String, Throwable)}); a
    * {@link Throwable} part is logged as the cause.
    */
   @Override
   public void log( Level level, Object... rgMessage )
   {
      LogRecord record = LogUtil.createRecord( level, rgMessage );
      String strName;
      synchronized ( mmapProperty )
      {
         // Read directly under the lock rather than through getName, so logging never triggers the
         // migration.
         strName = mmapProperty.getOrDefault( P_NAME, "" );
      }
      LUtil.log( level, "[" + strName + "] " + record.getMessage(), record.getThrown() );
   }

   /**
    * @return The properties as an HTML table, sorted by key; <code>pw-</code> values are hidden.
    */
   public String toHTMLString()
   {
      StringBuffer str = new StringBuffer();
      str.append( "<h5>" ).append( StringUtil.htmlEscape( getName() ) ).append( " [" ).append( getClass().getName() ).append(
            "]</h5>" );
      str.append( "<table class=\"table table-sm table-striped\"><tbody>" );
      // Sorted without regard to case, so "Name" and "description" are listed as description, then
      // Name.
      Map<String, String> map = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
      map.putAll( getModelProperties() );
      for ( Map.Entry<String, String> entry : map.entrySet() )
      {
         str.append( "<tr><th>" ).append( StringUtil.htmlEscape( entry.getKey() ) ).append( "</th><td>" );
         // Values under keys starting with pw- are replaced by a fixed marker, but the keys are
         // still shown.
         str.append( entry.getKey().startsWith( "pw-" ) ? "*** HIDDEN ***" : StringUtil.htmlEscape( entry.getValue() ) );
         str.append( "</td></tr>" );
      }
      htmlStringCreated( str );
      str.append( "</tbody></table>" );
      return str.toString();
   }

   /**
    * Hook run before the table of {@link #toHTMLString()} is closed, so rows can be appended.
    */
   protected void htmlStringCreated( StringBuffer str )
   {
   }

   // **********************************
   // **** XML helpers
   // **********************************

   private static Element firstChildElement( Element el )
   {
      // Skips text, comment and other non-element nodes, such as whitespace between tags.
      for ( Node node = el.getFirstChild(); node != null; node = node.getNextSibling() )
      {
         if ( node.getNodeType() == Node.ELEMENT_NODE )
         {
            return (Element) node;
         }
      }
      return null;
   }
}
