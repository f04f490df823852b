package se.obmevo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A model of string properties stored as XML: <code>&lt;lmodel class="..."&gt;&lt;property key="..."&gt;value&lt;/property&gt;...</code>.
 * The class is recorded so {@link #fromXMLElement(Element)} can re-create the model.
 */
public abstract class ALModel
{
   private static final String XML_ROOT = "lmodel";
   private static final String XML_PROPERTY = "property";

   private final Map<String, String> mmapProperty = new TreeMap<String, String>();
   private transient PropertyChangeSupport msupport;

   protected ALModel()
   {
   }

   /**
    * Creates a model of the class recorded in the XML, with the properties of the XML.
    *
    * @throws IllegalArgumentException If the element is <code>null</code> or names no model class.
    */
   public static ALModel fromXMLElement( Element elXML ) throws InstantiationException, IllegalAccessException,
         XPathExpressionException, IllegalArgumentException, IOException, ClassNotFoundException
   {
      if ( elXML == null )
      {
         throw new IllegalArgumentException( "No XML" );
      }
      Class<?> cls = Class.forName( elXML.getAttribute( "class" ) );
      if ( !ALModel.class.isAssignableFrom( cls ) )
      {
         throw new IllegalArgumentException( cls.getName() + " is not a model" );
      }
      ALModel mod;
      try
      {
         mod = (ALModel) cls.getDeclaredConstructor().newInstance();
      }
      catch ( NoSuchMethodException | java.lang.reflect.InvocationTargetException e )
      {
         InstantiationException eI = new InstantiationException( "Could not create " + cls.getName() );
         eI.initCause( e );
         throw eI;
      }
      mod.setXMLElement( elXML );
      return mod;
   }

   /**
    * Replaces the properties of this model with those of the XML written by {@link #toXML()}.
    *
    * @throws IllegalArgumentException If the XML is of a model class this model is not.
    */
   public void fromXML( String strXML ) throws InstantiationException, IllegalAccessException,
         XPathExpressionException, IOException, ClassNotFoundException
   {
      Element el = parse( strXML );
      String strClass = el.getAttribute( "class" );
      if ( !strClass.isEmpty() && !Class.forName( strClass ).isInstance( this ) )
      {
         throw new IllegalArgumentException( getClass().getName() + " cannot load XML of " + strClass );
      }
      setXMLElement( el );
   }

   private void setXMLElement( Element elXML ) throws XPathExpressionException
   {
      NodeList lst = (NodeList) XPathFactory.newInstance().newXPath().evaluate( XML_PROPERTY, elXML,
            XPathConstants.NODESET );
      Map<String, String> map = new TreeMap<String, String>();
      for ( int i = 0; i < lst.getLength(); i++ )
      {
         map.put( ( (Element) lst.item( i ) ).getAttribute( "key" ), lst.item( i ).getTextContent() );
      }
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
      Document doc;
      try
      {
         doc = builder().newDocument();
      }
      catch ( ParserConfigurationException e )
      {
         throw new IOException( e );
      }
      Element elRoot = doc.createElement( XML_ROOT );
      elRoot.setAttribute( "class", getClass().getName() );
      doc.appendChild( elRoot );
      synchronized ( mmapProperty )
      {
         for ( Map.Entry<String, String> entry : mmapProperty.entrySet() )
         {
            Element el = doc.createElement( XML_PROPERTY );
            el.setAttribute( "key", entry.getKey() );
            el.setTextContent( entry.getValue() );
            elRoot.appendChild( el );
         }
      }
      return elRoot;
   }

   /**
    * @return The XML of {@link #toXMLElement()} as text.
    */
   public String toXML() throws IOException
   {
      try
      {
         TransformerFactory factory = TransformerFactory.newInstance();
         factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_DTD, "" );
         factory.setAttribute( XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "" );
         Transformer transformer = factory.newTransformer();
         transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
         StringWriter writer = new StringWriter();
         transformer.transform( new DOMSource( toXMLElement() ), new StreamResult( writer ) );
         return writer.toString();
      }
      catch ( TransformerException e )
      {
         throw new IOException( "Could not write XML", e );
      }
   }

   private static DocumentBuilder builder() throws ParserConfigurationException
   {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature( XMLConstants.FEATURE_SECURE_PROCESSING, true );
      factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true );
      return factory.newDocumentBuilder();
   }

   private static Element parse( String strXML ) throws IOException
   {
      try
      {
         return builder().parse( new InputSource( new StringReader( strXML ) ) ).getDocumentElement();
      }
      catch ( ParserConfigurationException | SAXException e )
      {
         throw new IOException( "Could not parse XML", e );
      }
   }
}
