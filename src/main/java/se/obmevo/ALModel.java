/*
 * Keeps a sorted map of string properties, reports each real change to listeners, and writes and
 * reads the map as XML. The XML records the concrete class, so fromXMLElement can rebuild the
 * right subclass through reflection and then load its properties. setXMLElement makes the map
 * match the XML through setProperty, so listeners hear about each removal and each new or changed
 * value. The map's own lock guards all reads and writes. Listeners are called after that lock is
 * released.
 */
package se.obmevo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;

import se.obmevo.util.StringUtil;

/**
 * A model of string properties stored as XML: <code>&lt;lmodel class="..."&gt;&lt;property key="..."&gt;value&lt;/property&gt;...</code>.
 * The class is recorded so {@link #fromXMLElement(Element)} can re-create the model.
 */
public abstract class ALModel
{
   /**
    * Root tag passed to StringUtil.propertiesToXML on every write.
    */
   private static final String XML_ROOT = "lmodel";

   /**
    * A TreeMap keeps the keys sorted, so the written XML lists properties in key order. It also
    * serves as the lock for every access.
    */
   private final Map<String, String> mmapProperty = new TreeMap<String, String>();
   /**
    * Created lazily by support(). Because the field is transient, it is null after Java
    * deserialization and gets rebuilt on first use.
    */
   private transient PropertyChangeSupport msupport;

   protected ALModel()
   {
   }

   /**
    * Creates a model of the class recorded in the XML, with the properties of the XML.
    */
   public static ALModel fromXMLElement( Element elXML ) throws InstantiationException, IllegalAccessException,
         XPathExpressionException, IllegalArgumentException, IOException, ClassNotFoundException
   {
      // The class attribute is the one toXMLElement records through getClass(). The named class
      // must be an ALModel subclass, or the cast below throws ClassCastException.
      Class<?> cls = Class.forName( elXML.getAttribute( "class" ) );
      ALModel mod;
      try
      {
         // Needs a no-argument constructor. getDeclaredConstructor also finds non-public ones, but
         // newInstance still throws IllegalAccessException if the constructor cannot be accessed.
         mod = (ALModel) cls.getDeclaredConstructor().newInstance();
      }
      catch ( NoSuchMethodException | java.lang.reflect.InvocationTargetException e )
      {
         // Wraps the reflection failures as InstantiationException with the cause attached, so
         // callers handle only the exceptions the method declares.
         InstantiationException eI = new InstantiationException( "Could not create " + cls.getName() );
         eI.initCause( e );
         throw eI;
      }
      mod.setXMLElement( elXML );
      return mod;
   }

   /**
    * Replaces the properties of this model with those of the XML written by {@link #toXML()}.
    */
   public void fromXML( String strXML ) throws InstantiationException, IllegalAccessException,
         XPathExpressionException, IOException, ClassNotFoundException
   {
      setXMLElement( StringUtil.getXMLRootElement( strXML ) );
   }

   /**
    * Replaces the properties completely: keys missing from the XML are removed, and every key in
    * the XML is set. For example, map {a=1, b=2} with XML {b=3} fires a change for a (1 to null)
    * and for b (2 to 3).
    */
   private void setXMLElement( Element elXML )
   {
      Map<String, String> map = StringUtil.xmlToProperties( elXML );
      // Iterates over a copy of the keys because setProperty removes entries from mmapProperty.
      // Removing them while iterating the live key set would fail.
      for ( String strKey : new TreeMap<String, String>( mmapProperty ).keySet() )
      {
         if ( !map.containsKey( strKey ) )
         {
            setProperty( strKey, null );
         }
      }
      for ( Map.Entry<String, String> entry : map.entrySet() )
      {
         setProperty( entry.getKey(), entry.getValue() );
      }
   }

   /**
    * @return The property, or <code>null</code> if not set.
    */
   protected String getProperty( String strKey )
   {
      synchronized ( mmapProperty )
      {
         return mmapProperty.get( strKey );
      }
   }

   /**
    * Sets a property and fires its change.
    *
    * @param strValue The value; <code>null</code> removes it.
    */
   protected void setProperty( String strKey, String strValue )
   {
      String strOld;
      synchronized ( mmapProperty )
      {
         strOld = strValue == null ? mmapProperty.remove( strKey ) : mmapProperty.put( strKey, strValue );
      }
      // Fires only on a real change. Setting "x" over "x", or removing a key that is absent (null
      // to null), stays silent.
      if ( !Objects.equals( strOld, strValue ) )
      {
         firePropertyChange( strKey, strOld, strValue );
      }
   }

   public void addPropertyChangeListener( PropertyChangeListener listener )
   {
      support().addPropertyChangeListener( listener );
   }

   public void removePropertyChangeListener( PropertyChangeListener listener )
   {
      support().removePropertyChangeListener( listener );
   }

   protected void firePropertyChange( String strProperty, Object objOld, Object objNew )
   {
      support().firePropertyChange( strProperty, objOld, objNew );
   }

   /**
    * Synchronized so that two threads adding the first listener at the same time cannot create two
    * supports and lose a listener.
    */
   private synchronized PropertyChangeSupport support()
   {
      if ( msupport == null )
      {
         msupport = new PropertyChangeSupport( this );
      }
      return msupport;
   }

   /**
    * @return The model as an element that records its class.
    */
   public Element toXMLElement() throws IOException
   {
      // Holds the lock while the element is built, so the XML never mixes values from before and
      // after a concurrent setProperty.
      synchronized ( mmapProperty )
      {
         return StringUtil.propertiesToXML( XML_ROOT, getClass(), mmapProperty );
      }
   }

   /**
    * @return The XML of {@link #toXMLElement()} as text.
    */
   public String toXML() throws IOException
   {
      try
      {
         return StringUtil.formatXML( toXMLElement() );
      }
      catch ( TransformerException e )
      {
         // Wraps the formatting failure in IOException, so callers of toXML deal with the same
         // exception as toXMLElement.
         throw new IOException( "Could not write XML", e );
      }
   }
}
