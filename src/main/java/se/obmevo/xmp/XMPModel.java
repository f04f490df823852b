package se.obmevo.xmp;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMeta;
import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.properties.XMPProperty;

/**
 * A property of an XMP namespace, read with xmpcore: a simple value as is, a language alternative in its
 * default language, other arrays as their items joined with ", ".
 */
public class XMPModel implements IXMPModel
{
   private final String mstrNamespace;
   private final String mstrPath;

   /**
    * @param strNamespace the namespace URI of the property
    * @param strPath the property, e.g. "dc:title", or a path into a structure such as
    *           "Iptc4xmpCore:CreatorContactInfo/Iptc4xmpCore:CiAdrCity"
    */
   public XMPModel( String strNamespace, String strPath )
   {
      mstrNamespace = strNamespace;
      mstrPath = strPath;
   }

   public String getNamespace()
   {
      return mstrNamespace;
   }

   public String getPath()
   {
      return mstrPath;
   }

   @Override
   public String getXMPValueAsString( Document docXMP ) throws TransformerException
   {
      if( docXMP == null || docXMP.getDocumentElement() == null )
      {
         return "";
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty( OutputKeys.OMIT_XML_DECLARATION, "yes" );
      StringWriter sw = new StringWriter();
      transformer.transform( new DOMSource( docXMP ), new StreamResult( sw ) );
      try
      {
         XMPMeta meta = XMPMetaFactory.parseFromString( sw.toString() );
         XMPProperty prop = meta.getProperty( mstrNamespace, mstrPath );
         if( prop == null )
         {
            return "";
         }
         if( prop.getOptions().isArrayAltText() )
         {
            XMPProperty propText = meta.getLocalizedText( mstrNamespace, mstrPath, null, "x-default" );
            return propText == null ? "" : propText.getValue();
         }
         if( prop.getOptions().isArray() )
         {
            StringBuilder sb = new StringBuilder();
            int iCount = meta.countArrayItems( mstrNamespace, mstrPath );
            for( int i = 1; i <= iCount; i++ )
            {
               XMPProperty item = meta.getArrayItem( mstrNamespace, mstrPath, i );
               sb.append( i > 1 ? ", " : "" ).append( item == null || item.getValue() == null ? "" : item.getValue() );
            }
            return sb.toString();
         }
         return prop.getValue() == null ? "" : prop.getValue();
      }
      catch( XMPException e )
      {
         throw new TransformerException( "Could not read XMP property " + mstrPath + ": " + e.getMessage(), e );
      }
   }
}
