/*
 * Stand-in for the Google Ad Manager OAuth token end point and the Ad Manager SOAP services (API
 * v202111), for tests and trials only; not a rebuild of the service. It holds one small in-memory
 * network (orders, sites, line items with creative placeholders, creatives and line item creative
 * associations) and answers, from it, the calls GAMUtil makes:
 *   POST /token                                   JWT-bearer grant -> {"access_token":...}
 *   POST /apis/ads/publisher/v202111/<Service>    LineItemService getLineItemsByStatement,
 *        performLineItemAction(ActivateLineItems); OrderService getOrdersByStatement;
 *        CreativeService createCreatives (image creatives), getCreativesByStatement;
 *        LineItemCreativeAssociationService createLineItemCreativeAssociations,
 *        getLineItemCreativeAssociationsByStatement, getPreviewUrl; SiteService getSitesByStatement
 * Statements take "WHERE f = :v [AND g = 'x' ...] [ORDER BY ...] [LIMIT n] [OFFSET m]"; errors come
 * back as SOAP faults. Loopback only, on a port chosen at start.
 *
 * Point GAMUtil at it with -Dgam.endpoint=<getEndPoint()> and a service-account JSON key whose
 * token_uri is getTokenURI().
 * By hand: java ... se.obmevo.corbit.common.googleAdManager.GAMStandInServer [key-file.json]
 * (starts a sample network and writes a matching JSON key to the given file).
 */
package se.obmevo.corbit.common.googleAdManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GAMStandInServer
{
   public static final String NAMESPACE = "https://www.google.com/apis/ads/publisher/v202111";
   public static final String SERVICE_PATH = "/apis/ads/publisher/v202111/";
   public static final String TOKEN_PATH = "/token";
   private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
   private static final Pattern QUERY = Pattern.compile( "(?is)\\s*(?:WHERE\\s+(.*?))?\\s*(?:ORDER\\s+BY\\s+\\S+(?:\\s+(?:ASC|DESC))?)?"
         + "\\s*(?:LIMIT\\s+(\\d+))?\\s*(?:OFFSET\\s+(\\d+))?\\s*" );
   private static final Pattern CONDITION = Pattern.compile( "\\s*(\\w+)\\s*=\\s*(:\\w+|'[^']*'|[\\w.-]+)\\s*" );

   private final HttpServer mserver;
   private final String mstrNetworkCode;
   private final Map<String, PublicKey> mmapAccounts = new ConcurrentHashMap<>();
   private final Set<String> msetTokens = ConcurrentHashMap.newKeySet();
   /** Entities by table name: Order, Site, LineItem, Creative, LineItemCreativeAssociation. */
   private final Map<String, List<Entity>> mmapTables = new HashMap<>();
   private long mlNextID = 90000;

   /**
    * Starts the server on 127.0.0.1 and a free port, for the network with the given code.
    */
   public GAMStandInServer( String strNetworkCode ) throws IOException
   {
      mstrNetworkCode = strNetworkCode;
      for ( String strTable : new String[] { "Order", "Site", "LineItem", "Creative", "LineItemCreativeAssociation" } )
      {
         mmapTables.put( strTable, new ArrayList<>() );
      }
      mserver = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), 0 ), 0 );
      mserver.createContext( TOKEN_PATH, this::token );
      mserver.createContext( SERVICE_PATH, this::soap );
      mserver.start();
   }

   /** The service end point for -Dgam.endpoint, e.g. http://127.0.0.1:PORT/ */
   public String getEndPoint()
   {
      return "http://127.0.0.1:" + mserver.getAddress().getPort() + "/";
   }

   /** The token end point, for the token_uri of the JSON key. */
   public String getTokenURI()
   {
      return "http://127.0.0.1:" + mserver.getAddress().getPort() + TOKEN_PATH;
   }

   public void stop()
   {
      mserver.stop( 0 );
   }

   /**
    * A service-account JSON key for this server, as Google hands them out. The token end point
    * accepts the account's assertions only when signed with the private key of the pair.
    */
   public String createJSONKey( String strClientEmail, KeyPair keys )
   {
      mmapAccounts.put( strClientEmail, keys.getPublic() );
      return new JSONObject().put( "type", "service_account" ).put( "project_id", "stand-in" ).put( "private_key_id", "k1" )
            .put( "private_key", "-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString( keys.getPrivate().getEncoded() )
                  + "\n-----END PRIVATE KEY-----\n" )
            .put( "client_email", strClientEmail ).put( "client_id", "1" ).put( "token_uri", getTokenURI() ).toString( 2 );
   }

   public synchronized void addOrder( long lID, String strName, long lAdvertiserID )
   {
      add( "Order", new Entity( "Order" ).set( "id", lID ).set( "name", strName ).set( "status", "APPROVED" )
            .set( "isArchived", false ).set( "advertiserId", lAdvertiserID ) );
   }

   public synchronized void addSite( long lID, String strURL )
   {
      add( "Site", new Entity( "Site" ).set( "id", lID ).set( "url", strURL ).set( "approvalStatus", "APPROVED" ).set( "active", true ) );
   }

   /**
    * Adds an inactive line item whose creative placeholders have the given sizes (width, height,
    * width, height, ...).
    */
   public synchronized void addLineItem( long lID, long lOrderID, String strName, int... rgiSizes )
   {
      Entity lineItem = new Entity( "LineItem" ).set( "orderId", lOrderID ).set( "id", lID ).set( "name", strName );
      for ( int i = 0; i + 1 < rgiSizes.length; i += 2 )
      {
         lineItem.add( new Entity( "creativePlaceholders" ).add( size( "size", rgiSizes[i], rgiSizes[i + 1] ) )
               .set( "expectedCreativeCount", 1 ).set( "creativeSizeType", "PIXEL" ) );
      }
      add( "LineItem", lineItem.set( "status", "INACTIVE" ).set( "isArchived", false ).set( "isMissingCreatives", true )
            .set( "allowOverbook", false ) );
   }

   /**
    * A value of an entity: table "Creative", id 5, path "size/width" gives the creative's width;
    * null if there is no such entity or field.
    */
   public synchronized String getValue( String strTable, long lID, String strPath )
   {
      for ( Entity entity : mmapTables.get( strTable ) )
      {
         if ( ( "" + lID ).equals( entity.text( "id" ) ) )
         {
            return entity.text( strPath );
         }
      }
      return null;
   }

   /** The ids of the creatives associated with the line item, in the order of association. */
   public synchronized List<Long> getCreativeIDs( long lLineItemID )
   {
      List<Long> lst = new ArrayList<>();
      for ( Entity lica : mmapTables.get( "LineItemCreativeAssociation" ) )
      {
         if ( ( "" + lLineItemID ).equals( lica.text( "lineItemId" ) ) )
         {
            lst.add( Long.parseLong( lica.text( "creativeId" ) ) );
         }
      }
      return lst;
   }

   private void add( String strTable, Entity entity )
   {
      mmapTables.get( strTable ).add( entity );
   }

   private static Entity size( String strName, int iWidth, int iHeight )
   {
      return new Entity( strName ).set( "width", iWidth ).set( "height", iHeight ).set( "isAspectRatio", false );
   }

   // ---------------------------------------------------------------- token end point

   private void token( HttpExchange ex ) throws IOException
   {
      Map<String, String> mapForm = new HashMap<>();
      for ( String strPair : new String( ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8 ).split( "&" ) )
      {
         int i = strPair.indexOf( '=' );
         if ( i > 0 )
         {
            mapForm.put( strPair.substring( 0, i ), URLDecoder.decode( strPair.substring( i + 1 ), StandardCharsets.UTF_8 ) );
         }
      }
      if ( !"urn:ietf:params:oauth:grant-type:jwt-bearer".equals( mapForm.get( "grant_type" ) ) )
      {
         answer( ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}" );
         return;
      }
      if ( !isValidAssertion( mapForm.getOrDefault( "assertion", "" ) ) )
      {
         answer( ex, 400, "application/json", "{\"error\":\"invalid_grant\",\"error_description\":\"Invalid JWT Signature.\"}" );
         return;
      }
      String strToken = "stand-in-" + UUID.randomUUID();
      msetTokens.add( strToken );
      answer( ex, 200, "application/json",
            new JSONObject().put( "access_token", strToken ).put( "token_type", "Bearer" ).put( "expires_in", 3600 ).toString() );
   }

   private boolean isValidAssertion( String strJWT )
   {
      String[] rgstr = strJWT.split( "\\." );
      if ( rgstr.length != 3 )
      {
         return false;
      }
      try
      {
         JSONObject jsonClaims = new JSONObject( new String( Base64.getUrlDecoder().decode( rgstr[1] ), StandardCharsets.UTF_8 ) );
         if ( !getTokenURI().equals( jsonClaims.optString( "aud" ) ) )
         {
            return false;
         }
         PublicKey key = mmapAccounts.get( jsonClaims.optString( "iss" ) );
         Signature sig = Signature.getInstance( "SHA256withRSA" );
         sig.initVerify( key );
         sig.update( ( rgstr[0] + "." + rgstr[1] ).getBytes( StandardCharsets.US_ASCII ) );
         return key != null && sig.verify( Base64.getUrlDecoder().decode( rgstr[2] ) );
      }
      catch ( Exception e )
      {
         return false;
      }
   }

   // ---------------------------------------------------------------- SOAP services

   private void soap( HttpExchange ex ) throws IOException
   {
      String strService = ex.getRequestURI().getPath().substring( SERVICE_PATH.length() );
      StringBuilder sb = new StringBuilder();
      String strOperation = "";
      try
      {
         String strAuth = ex.getRequestHeaders().getFirst( "Authorization" );
         if ( strAuth == null || !msetTokens.contains( strAuth.replaceFirst( "^Bearer ", "" ) ) )
         {
            throw new StandInFault( "AuthenticationError.AUTHENTICATION_FAILED" );
         }
         Element elEnvelope;
         try ( InputStream in = ex.getRequestBody() )
         {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware( true );
            elEnvelope = factory.newDocumentBuilder().parse( new ByteArrayInputStream( in.readAllBytes() ) ).getDocumentElement();
         }
         Element elHeader = child( elEnvelope, "Header" );
         Element elNetwork = elHeader == null ? null : child( child( elHeader, "RequestHeader" ), "networkCode" );
         if ( elNetwork == null || !mstrNetworkCode.equals( elNetwork.getTextContent().trim() ) )
         {
            throw new StandInFault( "AuthenticationError.NETWORK_NOT_FOUND" );
         }
         Element elCall = firstChild( child( elEnvelope, "Body" ) );
         strOperation = elCall.getLocalName();
         synchronized ( this )
         {
            call( strService, elCall, sb );
         }
      }
      catch ( StandInFault e )
      {
         answer( ex, 500, "text/xml; charset=utf-8", envelope( "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape( "["
               + e.getMessage() + "]" ) + "</faultstring></soap:Fault>" ) );
         return;
      }
      catch ( Exception e )
      {
         answer( ex, 500, "text/xml; charset=utf-8", envelope( "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(
               "Unmarshalling Error: " + e ) + "</faultstring></soap:Fault>" ) );
         return;
      }
      answer( ex, 200, "text/xml; charset=utf-8", envelope( "<" + strOperation + "Response xmlns=\"" + NAMESPACE + "\">" + sb + "</"
            + strOperation + "Response>" ) );
   }

   private void call( String strService, Element elCall, StringBuilder sb ) throws StandInFault
   {
      String strOp = strService + "." + elCall.getLocalName();
      switch ( strOp )
      {
      case "LineItemService.getLineItemsByStatement":
      case "OrderService.getOrdersByStatement":
      case "CreativeService.getCreativesByStatement":
      case "LineItemCreativeAssociationService.getLineItemCreativeAssociationsByStatement":
      case "SiteService.getSitesByStatement":
      {
         String strTable = strService.substring( 0, strService.length() - "Service".length() );
         Page page = select( strTable, child( elCall, "filterStatement" ) );
         sb.append( "<rval><totalResultSetSize>" ).append( page.miTotal ).append( "</totalResultSetSize><startIndex>" )
               .append( page.miOffset ).append( "</startIndex>" );
         for ( Entity entity : page.mlst )
         {
            entity.write( sb, "results" );
         }
         sb.append( "</rval>" );
         break;
      }
      case "CreativeService.createCreatives":
         for ( Element el : children( elCall, "creatives" ) )
         {
            createCreative( Entity.of( el ) ).write( sb, "rval" );
         }
         break;
      case "LineItemCreativeAssociationService.createLineItemCreativeAssociations":
         for ( Element el : children( elCall, "lineItemCreativeAssociations" ) )
         {
            createAssociation( Entity.of( el ) ).write( sb, "rval" );
         }
         break;
      case "LineItemCreativeAssociationService.getPreviewUrl":
      {
         String strLineItem = text( elCall, "lineItemId" ), strCreative = text( elCall, "creativeId" ), strSite = text( elCall, "siteUrl" );
         if ( findAssociation( strLineItem, strCreative ) == null )
         {
            throw new StandInFault( "CommonError.NOT_FOUND @ lineItemId" );
         }
         if ( strSite.isBlank() )
         {
            throw new StandInFault( "RequiredError.REQUIRED @ siteUrl" );
         }
         sb.append( "<rval>" ).append( escape( getEndPoint() + "preview?lineItemId=" + strLineItem + "&creativeId=" + strCreative
               + "&siteUrl=" + URLEncoder.encode( strSite, StandardCharsets.UTF_8 ) ) ).append( "</rval>" );
         break;
      }
      case "LineItemService.performLineItemAction":
      {
         Element elAction = child( elCall, "lineItemAction" );
         if ( !"ActivateLineItems".equals( Entity.of( elAction ).mstrType ) )
         {
            throw new StandInFault( "StatementError.UNSUPPORTED @ lineItemAction (stand-in handles ActivateLineItems only)" );
         }
         int iChanges = 0;
         for ( Entity lineItem : select( "LineItem", child( elCall, "filterStatement" ) ).mlst )
         {
            if ( !"READY".equals( lineItem.text( "status" ) ) )
            {
               lineItem.set( "status", "READY" );
               iChanges++;
            }
         }
         sb.append( "<rval><numChanges>" ).append( iChanges ).append( "</numChanges></rval>" );
         break;
      }
      default:
         throw new StandInFault( "CommonError.UNSUPPORTED @ " + strOp + " (not served by the stand-in)" );
      }
   }

   /** A page of a table: the entities a statement selects within its limit and offset. */
   private static class Page
   {
      private int miOffset;
      private int miTotal;
      private List<Entity> mlst;
   }

   /**
    * Applies a statement to a table.
    */
   private Page select( String strTable, Element elStatement ) throws StandInFault
   {
      Map<String, String> mapValues = new HashMap<>();
      for ( Element elValue : children( elStatement, "values" ) )
      {
         mapValues.put( ":" + text( elValue, "key" ), text( child( elValue, "value" ), "value" ) );
      }
      String strQuery = elStatement == null ? "" : text( elStatement, "query" );
      Matcher m = QUERY.matcher( strQuery );
      if ( !m.matches() )
      {
         throw new StandInFault( "PQLError.SYNTAX @ query (stand-in takes WHERE, ORDER BY, LIMIT, OFFSET): " + strQuery );
      }
      Map<String, String> mapWhere = new HashMap<>();
      for ( String strCondition : m.group( 1 ) == null ? new String[0] : m.group( 1 ).split( "(?i)\\s+AND\\s+" ) )
      {
         Matcher mc = CONDITION.matcher( strCondition );
         if ( !mc.matches() )
         {
            throw new StandInFault( "PQLError.SYNTAX @ query (stand-in takes field = value AND ...): " + strCondition );
         }
         String strValue = mc.group( 2 );
         if ( strValue.startsWith( ":" ) && !mapValues.containsKey( strValue ) )
         {
            throw new StandInFault( "QueryError.UNBOUND_VARIABLE @ query: " + strValue );
         }
         mapWhere.put( mc.group( 1 ), strValue.startsWith( ":" ) ? mapValues.get( strValue ) : strValue.replaceAll( "^'|'$", "" ) );
      }
      List<Entity> lstMatch = new ArrayList<>();
      for ( Entity entity : mmapTables.get( strTable ) )
      {
         boolean fMatch = true;
         for ( Map.Entry<String, String> entry : mapWhere.entrySet() )
         {
            fMatch &= entry.getValue().equals( entity.text( entry.getKey() ) );
         }
         if ( fMatch )
         {
            lstMatch.add( entity );
         }
      }
      int iOffset = m.group( 3 ) == null ? 0 : Integer.parseInt( m.group( 3 ) );
      int iLimit = m.group( 2 ) == null ? Integer.MAX_VALUE : Integer.parseInt( m.group( 2 ) );
      Page page = new Page();
      page.miOffset = iOffset;
      page.miTotal = lstMatch.size();
      page.mlst = lstMatch.subList( Math.min( iOffset, lstMatch.size() ), (int) Math.min( lstMatch.size(), (long) iOffset + iLimit ) );
      return page;
   }

   private Entity createCreative( Entity creative ) throws StandInFault
   {
      if ( !"ImageCreative".equals( creative.mstrType ) )
      {
         throw new StandInFault( "CommonError.UNSUPPORTED @ creatives.type (stand-in handles ImageCreative only)" );
      }
      for ( String strField : new String[] { "name", "advertiserId", "size/width", "size/height" } )
      {
         if ( creative.text( strField ) == null )
         {
            throw new StandInFault( "RequiredError.REQUIRED @ creatives." + strField.replace( '/', '.' ) );
         }
      }
      Entity asset = creative.get( "primaryImageAsset" );
      if ( asset == null || asset.text( "assetByteArray" ) == null && asset.text( "assetUrl" ) == null )
      {
         throw new StandInFault( "RequiredError.REQUIRED @ creatives.primaryImageAsset" );
      }
      if ( asset.text( "assetByteArray" ) != null )
      {
         BufferedImage image;
         try
         {
            image = ImageIO.read( new ByteArrayInputStream( Base64.getMimeDecoder().decode( asset.text( "assetByteArray" ) ) ) );
         }
         catch ( IOException | IllegalArgumentException e )
         {
            image = null;
         }
         if ( image == null )
         {
            throw new StandInFault( "ImageError.INVALID_IMAGE @ creatives.primaryImageAsset" );
         }
         if ( !"true".equals( creative.text( "overrideSize" ) ) && ( !( "" + image.getWidth() ).equals( creative.text( "size/width" ) )
               || !( "" + image.getHeight() ).equals( creative.text( "size/height" ) ) ) )
         {
            throw new StandInFault( "ImageError.UNEXPECTED_SIZE @ creatives.primaryImageAsset" );
         }
         asset.remove( "assetByteArray" ).remove( "size" ).add( size( "size", image.getWidth(), image.getHeight() ) );
      }
      long lID = ++mlNextID;
      asset.set( "assetId", ++mlNextID );
      creative.set( "id", lID ).set( "previewUrl", getEndPoint() + "preview?creativeId=" + lID );
      add( "Creative", creative );
      return creative;
   }

   private Entity createAssociation( Entity lica ) throws StandInFault
   {
      String strLineItem = lica.text( "lineItemId" ), strCreative = lica.text( "creativeId" );
      Entity lineItem = find( "LineItem", strLineItem ), creative = find( "Creative", strCreative );
      if ( lineItem == null || creative == null )
      {
         throw new StandInFault( "CommonError.NOT_FOUND @ lineItemCreativeAssociations." + ( lineItem == null ? "lineItemId" : "creativeId" ) );
      }
      if ( findAssociation( strLineItem, strCreative ) != null )
      {
         throw new StandInFault( "CommonError.ALREADY_EXISTS @ lineItemCreativeAssociations" );
      }
      lica.set( "status", "ACTIVE" );
      if ( lica.get( "sizes" ) == null )
      {
         lica.add( size( "sizes", Integer.parseInt( creative.text( "size/width" ) ), Integer.parseInt( creative.text( "size/height" ) ) ) );
      }
      add( "LineItemCreativeAssociation", lica );
      // The line item misses creatives while a placeholder size has no associated creative
      boolean fMissing = false;
      for ( Entity placeholder : lineItem.all( "creativePlaceholders" ) )
      {
         boolean fFound = false;
         for ( long lCreative : getCreativeIDs( Long.parseLong( strLineItem ) ) )
         {
            Entity c = find( "Creative", "" + lCreative );
            fFound |= c.text( "size/width" ).equals( placeholder.text( "size/width" ) ) && c.text( "size/height" ).equals( placeholder.text(
                  "size/height" ) );
         }
         fMissing |= !fFound;
      }
      lineItem.set( "isMissingCreatives", fMissing );
      return lica;
   }

   private Entity find( String strTable, String strID )
   {
      for ( Entity entity : mmapTables.get( strTable ) )
      {
         if ( entity.text( "id" ).equals( strID ) )
         {
            return entity;
         }
      }
      return null;
   }

   private Entity findAssociation( String strLineItem, String strCreative )
   {
      for ( Entity lica : mmapTables.get( "LineItemCreativeAssociation" ) )
      {
         if ( lica.text( "lineItemId" ).equals( strLineItem ) && lica.text( "creativeId" ).equals( strCreative ) )
         {
            return lica;
         }
      }
      return null;
   }

   // ---------------------------------------------------------------- XML helpers

   private static String envelope( String strBody )
   {
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\""
            + XSI + "\" xmlns:ns=\"" + NAMESPACE + "\"><soap:Header><ResponseHeader xmlns=\"" + NAMESPACE
            + "\"><requestId>stand-in</requestId><responseTime>1</responseTime></ResponseHeader></soap:Header><soap:Body>" + strBody
            + "</soap:Body></soap:Envelope>";
   }

   private static Element firstChild( Element el )
   {
      for ( Node n = el == null ? null : el.getFirstChild(); n != null; n = n.getNextSibling() )
      {
         if ( n instanceof Element )
         {
            return (Element) n;
         }
      }
      return null;
   }

   private static List<Element> children( Element el, String strName )
   {
      List<Element> lst = new ArrayList<>();
      for ( Node n = el == null ? null : el.getFirstChild(); n != null; n = n.getNextSibling() )
      {
         if ( n instanceof Element && strName.equals( n.getLocalName() ) )
         {
            lst.add( (Element) n );
         }
      }
      return lst;
   }

   private static Element child( Element el, String strName )
   {
      List<Element> lst = children( el, strName );
      return lst.isEmpty() ? null : lst.get( 0 );
   }

   private static String text( Element el, String strName )
   {
      Element elChild = child( el, strName );
      return elChild == null ? "" : elChild.getTextContent().trim();
   }

   private static String escape( String str )
   {
      return str.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
   }

   private static void answer( HttpExchange ex, int iCode, String strType, String strBody ) throws IOException
   {
      byte[] bytes = strBody.getBytes( StandardCharsets.UTF_8 );
      ex.getResponseHeaders().set( "Content-Type", strType );
      ex.sendResponseHeaders( iCode, bytes.length );
      try ( OutputStream out = ex.getResponseBody() )
      {
         out.write( bytes );
      }
   }

   /** An error the service reports as a SOAP fault (ApiException). */
   private static class StandInFault extends Exception
   {
      private static final long serialVersionUID = 1L;

      StandInFault( String strMessage )
      {
         super( strMessage );
      }
   }

   /**
    * An element of the network: a text value, or fields in order (a field may repeat), with the
    * xsi:type it is written with.
    */
   private static class Entity
   {
      private final String mstrName;
      private String mstrType;
      private String mstrText;
      private final List<Entity> mlstFields = new ArrayList<>();

      Entity( String strName )
      {
         mstrName = strName;
      }

      static Entity of( Element el )
      {
         Entity entity = new Entity( el.getLocalName() );
         String strType = el.getAttributeNS( XSI, "type" );
         entity.mstrType = strType.isEmpty() ? null : strType.substring( strType.indexOf( ':' ) + 1 );
         boolean fElements = false;
         for ( Node n = el.getFirstChild(); n != null; n = n.getNextSibling() )
         {
            if ( n instanceof Element )
            {
               entity.add( of( (Element) n ) );
               fElements = true;
            }
         }
         return fElements ? entity : entity.value( el.getTextContent().trim() );
      }

      Entity value( String str )
      {
         mstrText = str;
         return this;
      }

      Entity add( Entity field )
      {
         mlstFields.add( field );
         return this;
      }

      /** Sets a single field, in place if it exists. */
      Entity set( String strName, Object value )
      {
         Entity field = get( strName );
         if ( field == null )
         {
            add( field = new Entity( strName ) );
         }
         field.mstrText = "" + value;
         return this;
      }

      Entity remove( String strName )
      {
         mlstFields.removeIf( field -> field.mstrName.equals( strName ) );
         return this;
      }

      Entity get( String strName )
      {
         List<Entity> lst = all( strName );
         return lst.isEmpty() ? null : lst.get( 0 );
      }

      List<Entity> all( String strName )
      {
         List<Entity> lst = new ArrayList<>();
         for ( Entity field : mlstFields )
         {
            if ( field.mstrName.equals( strName ) )
            {
               lst.add( field );
            }
         }
         return lst;
      }

      /** The text at a path such as "size/width", or null. */
      String text( String strPath )
      {
         Entity entity = this;
         for ( String strName : strPath.split( "/" ) )
         {
            entity = entity == null ? null : entity.get( strName );
         }
         return entity == null ? null : entity.mstrText;
      }

      void write( StringBuilder sb, String strName )
      {
         sb.append( '<' ).append( strName ).append( mstrType == null ? "" : " xsi:type=\"ns:" + mstrType + "\"" ).append( '>' );
         if ( mstrText != null )
         {
            sb.append( escape( mstrText ) );
         }
         for ( Entity field : mlstFields )
         {
            field.write( sb, field.mstrName );
         }
         sb.append( "</" ).append( strName ).append( '>' );
      }
   }

   /**
    * Starts a sample network 1234 (two orders, two sites, line item 501 of order 11 with 300x250 and
    * 728x90 placeholders) and writes a JSON key for it to the given file.
    */
   public static void main( String[] args ) throws Exception
   {
      GAMStandInServer server = new GAMStandInServer( "1234" );
      server.addOrder( 11, "Spring campaign", 7001 );
      server.addOrder( 12, "Summer campaign", 7002 );
      server.addSite( 21, "https://news.example.com" );
      server.addSite( 22, "https://sport.example.com" );
      server.addLineItem( 501, 11, "Front page", 300, 250, 728, 90 );
      KeyPairGenerator gen = KeyPairGenerator.getInstance( "RSA" );
      gen.initialize( 2048 );
      String strKey = server.createJSONKey( "stand-in@example.iam.gserviceaccount.com", gen.generateKeyPair() );
      if ( args.length > 0 )
      {
         Files.write( Paths.get( args[0] ), strKey.getBytes( StandardCharsets.UTF_8 ) );
      }
      System.out.println( "Ad Manager stand-in: network code 1234, -Dgam.endpoint=" + server.getEndPoint() + " token_uri "
            + server.getTokenURI() + ( args.length > 0 ? ", JSON key in " + args[0] : "" ) );
   }
}
