package se.obmevo.xmp;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.adobe.internal.xmp.XMPException;
import com.adobe.internal.xmp.XMPMetaFactory;

/**
 * The usual XMP manager: a name registered with a model class gives a new instance of that class; any other
 * "prefix:name" of a namespace known to xmpcore (or registered here) gives an {@link XMPModel}.
 */
public class XMPManager implements IXMPManager
{
   private final Map<String, String> mmapModelClasses = new ConcurrentHashMap<String, String>();

   /** Registers a model class (with a public no-argument constructor) for a property name. */
   public void registerXMP( String strName, String strModelClassName )
   {
      mmapModelClasses.put( strName, strModelClassName );
   }

   /** Registers a namespace under a prefix; gives the prefix actually used. */
   public String registerNamespace( String strNamespaceURI, String strPrefix ) throws XMPException
   {
      return XMPMetaFactory.getSchemaRegistry().registerNamespace( strNamespaceURI, strPrefix );
   }

   @Override
   public IXMPModel getXMP( String strName ) throws ClassNotFoundException, InstantiationException, IllegalAccessException,
         NoSuchMethodException, InvocationTargetException
   {
      if( strName == null )
      {
         return null;
      }
      String strClass = mmapModelClasses.get( strName );
      if( strClass != null )
      {
         return (IXMPModel) Class.forName( strClass ).getDeclaredConstructor().newInstance();
      }
      int iColon = strName.indexOf( ':' );
      String strNamespace = iColon > 0 ? getNamespaceURIForPrefix( strName.substring( 0, iColon ) ) : null;
      return strNamespace == null || iColon == strName.length() - 1 ? null : new XMPModel( strNamespace, strName );
   }

   @Override
   public String getNamespaceURIForPrefix( String strPrefix )
   {
      return strPrefix == null ? null : XMPMetaFactory.getSchemaRegistry().getNamespaceURI( strPrefix );
   }
}
