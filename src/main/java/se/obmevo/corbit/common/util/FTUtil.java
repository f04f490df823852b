/*
 * Static helpers for several parts of the workflow: handler trees (item queues and
 * component-connector pairs) are written to XML by getHandler and read back by parseHandler, using
 * the same attribute names in both directions; media metadata is read from images through
 * ImageMagick identify, from MP3 tags, and from EXIF, IPTC and XMP; user data is fetched from a
 * Cargo server over HTTP; and values are bound to CallableStatement parameters from string maps.
 * The class holds three pieces of static state: a lazily created pooled connection manager shared
 * by the HTTP calls, and two manager references that stay null until their setters are called.
 */
package se.obmevo.corbit.common.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.CallableStatement;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.blinkenlights.jid3.ID3Exception;
import org.blinkenlights.jid3.MP3File;
import org.blinkenlights.jid3.v1.ID3V1Tag;
import org.blinkenlights.jid3.v2.ID3V2Tag;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.IFileItem;
import se.obmevo.IItemWrapper;
import se.obmevo.LogListener;
import se.obmevo.ProcessResponse;
import se.obmevo.corbit.common.AHandler;
import se.obmevo.corbit.common.ComponentConnectorPair;
import se.obmevo.corbit.common.ErrorMode;
import se.obmevo.corbit.common.FTIPTCManager;
import se.obmevo.corbit.common.ItemQueue;
import se.obmevo.corbit.common.ItemWrapperUtil;
import se.obmevo.corbit.common.TemporaryLogger;
import se.obmevo.corbit.common.WorkflowMapModel;
import se.obmevo.corbit.common.cargo.CargoUtil;
import se.obmevo.core.LUtil;
import se.obmevo.external.ExifTool;
import se.obmevo.external.ImageMagick;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;
import se.obmevo.www.LHttpUtil;
import se.obmevo.xmp.IXMPManager;
import se.obmevo.xmp.XMPUtil;

public class FTUtil {

  /**
   * Property key under which a source XML list is looked up; formatSourceList builds that XML.
   */
  public static final String PROP_PDFMERGE_SOURCE_XML_LIST_DEPRECATED = "PDFMerge.sourceXMLList";
  public static final String PROP_SOURCE_XML_LIST = "sourceXMLList";
  
  /**
   * Connect timeout in milliseconds given to RequestConfig in getCargoUserData; it limits only
   * opening the connection, not reading the reply.
   */
  public static final int CARGO_CALL_TIMEOUT = 15000;
  
  /**
   * Value of the "recognition" entry that makes setParameter and registerOutParameter treat
   * "recognitionValue" as a numeric parameter position; any other value makes it a parameter name.
   */
  public static final String RECOGNITION_INDEX = "index";
  public static final String RECOGNITION_KEY = "key";
  public static final String PARAMETER_NONE = "none";
  public static final String PARAMETER_IN = "in";
  public static final String PARAMETER_OUT = "out";
  public static final String PARAMETER_INOUT = "inout";
 
  public static final String PROP_TITLE = "pdfTitle";
  public static final String PROP_SUBJECT = "pdfSubject";
  public static final String PROP_AUTHOR = "pdfAuthor";
  public static final String PROP_KEYWORDS = "pdfKeywords";
  public static final String PROP_TIMEOUT = "timeout";
  public static final String PROP_CHECK_MISSING_FILES = "checkMissingFiles";
  public static final String PROP_INCLUDE_HYPERLINKS = "pdfIncludeHyperlinks";
  public static final String PROP_EXPORT_LISTS_AS_HYPERLINKS = "pdfExportListsAsHyperlinks";
  public static final String PROP_EXPORT_INDEXES_AS_HYPERLINKS = "pdfExportIndexesAsHyperlinks";
  public static final String PROP_EXPORT_LISTS_AS_BOOKMARKS = "pdfExportListsAsBookmarks";

  public static final String PROP_PAGE_RANGE = "pdfPageRange";
  public static final String PROP_LOWRES = "pdfLowRes";
  public static final String PROP_EXTRA_PARAMETERS = "extraParameters";

  /*
   *  <sourceList>
   *    <sourceItem><![CDATA[path]]></sourceItem>
   *  </sourceList>
   */
  public static final String formatSourceList(List<Object> lstData){
    // Each element's toString is wrapped in a CDATA section, one per line; an empty list yields
    // just the opening and closing sourceList tags.
    StringBuffer strXML = new StringBuffer();
    
    strXML.append("<sourceList>");
    int iM = lstData.size();
    for(int i=0; i<iM; i++)
      strXML.append("\n\t<sourceItem><![CDATA[").append(lstData.get(i).toString()).append("]]></sourceItem>");
    strXML.append("\n</sourceList>");
    
    return strXML.toString();
  }
    
  public static Map<String,Object> getCargoUserData(String strServer, String strUserName, String strPassword, LogListener logger) throws InterruptedException, IOException{

    HttpClient  client = null;
    HttpPost    method = null;
    MultipartEntityBuilder    entity = null;
    HttpResponse response = null;
    CargoObjectResponseReader reader = null;
    
    Object objResponse = null;
    Map<String,Object> hsResult = null;
    
    // Only the connect timeout is set here, so a slow reply is not cut off by this config.
    RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(CARGO_CALL_TIMEOUT).build();
    // A new client is built on each call, but all of them share the one pooled connection manager,
    // so connection limits apply across calls.
    client = HttpClients.custom().setConnectionManager(getPoolingConnectionManager()).build();
    method = new HttpPost(strServer);
    method.setConfig(requestConfig);
    entity = LHttpUtil.createEntityBuilder(logger);
    // The request is a multipart form with three text fields: the request code, the login name and
    // the password.
    LHttpUtil.addHttpTextParameter(entity, "cargoRequest", "701-getUserData", logger);
    LHttpUtil.addHttpTextParameter(entity, "loginName", strUserName, logger);
    LHttpUtil.addHttpTextParameter(entity, "loginPassword", strPassword, logger);
    
    method.setEntity(entity.build());
    
    try{
      response = client.execute(method);
      // The reply body is deserialized on a separate thread; this method polls every 10 ms until
      // that thread ends, so it blocks for as long as the read takes.
      reader = new CargoObjectResponseReader(response);
      reader.start();
      
      while(reader.isAlive())
        Thread.sleep(10);
      // Reading the field after isAlive has returned false is enough to see the reader's write,
      // because a thread's termination happens-before another thread observes it as terminated.
      objResponse = reader.getResponse();
    }finally{
      // The response is closed whatever happens, which returns its connection to the shared pool;
      // a failure while closing is ignored.
      if(response != null && response instanceof CloseableHttpResponse)
        try{ 
          ((CloseableHttpResponse)response).close(); 
        }catch(Exception e){}
    }
    
    // A successful reply is a deserialized Hashtable. When the reader fails it stores the
    // exception as its response, so that case falls to the else branch and the exception's text
    // becomes the IOException message; a null response gives the message "-".
    if(objResponse != null && objResponse instanceof Hashtable){
      
      hsResult = (Map<String,Object>)objResponse;

      client = null;
      method = null;
      entity = null;
      response = null;
      reader = null;
      objResponse = null;
      requestConfig = null;
      
      return hsResult;
    }
    else throw new IOException(objResponse == null ? "-" : objResponse.toString());
  }
  
  public static void getComponentConnectorPair(Element elRoot, ComponentConnectorPair ccp){
    // Writes the five attributes that parseComponentConnectorPair reads back; renaming any one
    // here requires the same change there.
    elRoot.setAttribute("name", ccp.getName());
    elRoot.setAttribute("uid", ccp.getUID());
    elRoot.setAttribute("viid", ccp.getComponentVIID());
    elRoot.setAttribute("id", ccp.getConnectorID());
    elRoot.setAttribute("endName", ccp.getEndName());
  }
  
  /**
   * @return
   * <handler name="" type="itemqueue|ccp" uid="uid">
   *   <item></item>
   *   <subHandlers>
   *     <handler ....></handler>
   *   </subHandlers>
   * </handler>
   */
  public static Element getHandler(AHandler handler) throws IOException{
    // Each call creates a fresh document, so the returned element belongs to it, and callers must
    // adopt it into their own document before appending it.
    Document doc = LUtil.getEmptyDocument("handler");
    Element elRoot = doc.getDocumentElement();
    
    // Only the two known handler kinds get content; any other AHandler yields a bare handler
    // element with no type attribute, which parseHandler later turns into null.
    if(handler instanceof ItemQueue){
      elRoot.setAttribute("type", "itemqueue");
      getItemQueue(elRoot, (ItemQueue)handler);
    }
    else if(handler instanceof ComponentConnectorPair){
      elRoot.setAttribute("type", "ccp");
      getComponentConnectorPair(elRoot, (ComponentConnectorPair)handler);
    }
    
    return elRoot;
  }
  
  public static String getItemList(List<IItemWrapper> lstItem){
    StringBuffer str = new StringBuffer();
    
    str.append("<itemList>");

    for(IItemWrapper wrapper:lstItem){
      try{
        str.append(StringUtil.formatXML(wrapper.toXML()));
      }catch(TransformerException | IOException e){
        e.printStackTrace();
      }
    }
    str.append("</itemList>");
      
    return str.toString();
  }
  
  /**
   * <handler middleLog="file-path" name="" uid="uid" errorMode="errorMode">
   *   <map></map>
   *   <item></item>
   *   <subHandlers>
   *     <handler ....></handler>
   *   </subHandlers>
   * </handler>
   */
  private static void getItemQueue(Element elRoot, ItemQueue queue) throws IOException{
    Element elItem = null;
    Element elSubList = null;
    Element elSub = null;
    Element elMap = null;
    
    elRoot.setAttribute("name", queue.getName());
    elRoot.setAttribute("uid", queue.getUID());
    // middleLog is always written, while errorMode is written only when set; parseItemQueue maps
    // an empty errorMode back to null, so both states survive a round trip.
    elRoot.setAttribute("middleLog", queue.getMiddleLog());
    if(queue.getErrorMode() != null)
      elRoot.setAttribute("errorMode", queue.getErrorMode().getValue());
    
    if(queue.getWorkflowMap() != null){
      elMap = elRoot.getOwnerDocument().createElement("map");
      // adoptNode moves the element produced by toXML into this document; without it, appendChild
      // would throw because the node belongs to another document.
      elMap.appendChild(elRoot.getOwnerDocument().adoptNode(queue.getWorkflowMap().toXML()));
      elRoot.appendChild(elMap);
    }
    
    if(queue.getItem() != null){
      elItem = elRoot.getOwnerDocument().createElement("item");
      elItem.appendChild(elRoot.getOwnerDocument().adoptNode(queue.getItem().toXML()));
      elRoot.appendChild(elItem);
    }
    
    // The subHandlers element is always present, even when the queue has no sub-handlers, and each
    // child is built by a recursive call to getHandler.
    elSubList = elRoot.getOwnerDocument().createElement("subHandlers");
    elRoot.appendChild(elSubList);
    for(AHandler data:queue.subHandlers()){
      elSub = getHandler(data);
      elSubList.appendChild(elRoot.getOwnerDocument().adoptNode(elSub));
    }
    
    elItem = null;
    elSubList = null;
    elSub = null;
    elMap = null;
  }
  
  /**
   *  <queueList>
   *    <handler></handler>
   *  </queueList>
   */
  public static Element getItemQueueList(List<ItemQueue> queue) throws IOException{
    // A null list is accepted and yields an empty queueList root element.
    Document doc = LUtil.getXMLDocument("<queueList />");
    Element elRoot = doc.getDocumentElement();
    Element elIQ = null;
    
    if(queue != null){
      for(ItemQueue iq:queue){
        elIQ = getHandler(iq);
        elRoot.appendChild(doc.adoptNode(elIQ));
      }
      
      return elRoot;
    }
    else return elRoot;
  }
  
  public static ISystemBucketManager getSystemBucketManager(){
    return mmgrSystemBucket;
  }
  
  private static PoolingHttpClientConnectionManager getPoolingConnectionManager(){
    // Created on first use and then reused: at most 200 open connections in total and 40 to any
    // one host.
    if(mcm == null){
      mcm = new PoolingHttpClientConnectionManager();
      mcm.setMaxTotal(200);
      mcm.setDefaultMaxPerRoute(40);
    }
    return mcm;
  }
  
  public static IXMPManager getXMPManager(){
    return mmgrXMP;
  }
  
  /**
   * Reads EXIF data
   */
  public static Map<Integer,String> loadExif(IFileItem file, TemporaryLogger logger) throws IOException{
    Map<Integer,String> hsTmp = null;
      
    hsTmp = FTIPTCManager.readEXIF(file, logger);
    
    return hsTmp;
  }
  
  /*
   * Reader for image size and colorspaces
   */
  public static Map<String,Object> loadImageData(IFileItem fileSource, TemporaryLogger logger){
    Map<String,Object> hsTmp = new HashMap<String,Object>();
    
    File              fileProcess = null;
    String                strFileContent = null;
    ProcessResponse       response = null;
    double[]               rgdSize = null;
    String              strOutput = null, strCS = null;
    String[]          rgstrCommand = null;
    /*
     *    Color space and size reading
     */
    try {
      /*
       * Every value is terminated by ':' so that only the value itself is read; the resolution is given per inch
       */
      rgstrCommand = new String[]{((ImageMagick)LUtil.getExternalToolManager().getExternalTool("imagemagick")).getIdentifyPath(), "-units", "PixelsPerInch", "-format", "\"cs:%r: w:%w: h:%h: x:%x: y:%y:\"", fileSource.getFilePath()+""};
    } catch (FileNotFoundException e1) {
      // If the identify tool cannot be found, an empty map is returned and nothing is run.
      e1.printStackTrace();
      return hsTmp;
    }
    response = LUtil.runCommand(logger, rgstrCommand);
    LUtil.log(Level.INFO, LogUtil.wrapCollapsible("Tries to identify image", StringUtil.xmlEscape(StringUtil.join(Arrays.asList(rgstrCommand), " "))));
    if(response != null) LUtil.log(Level.INFO, LogUtil.wrapCollapsible("Response in identifying image "+(fileSource == null ? "" : fileSource.getFilePath()), "Process result: <i>"+response.getProcessResult()+"</i><br />Output: <i>"+response.getOutput()+"</i><br />Error: <i>"+response.getError()+"</i>"));
    
    if(response != null){
      if(logger != null) logger.log(Level.FINER, LUtil.logWrapCollapsible("Response in identifying image "+(fileSource == null ? "" : fileSource.getFilePath()), "Process result: <i>"+response.getProcessResult()+"</i><br />Output: <i>"+response.getOutput()+"</i><br />Error: <i>"+response.getError()+"</i>"));
      
      /* 
       *  On WIN the values are read after the quoted file path
       */
      strOutput = (LUtil.WIN) ? response.getOutput().substring(response.getOutput().indexOf(" \""+fileSource.getFilePath()+"\"") + (" \""+fileSource.getFilePath()+"\"").length()).trim() : response.getOutput();
      // colorspace is the text between "cs:" and the next colon, or null when the key is absent,
      // which is later stored as an empty string.
      strCS = (strOutput.indexOf("cs:") == -1) ? null : strOutput.substring(strOutput.indexOf("cs:") + 3, strOutput.indexOf(":", strOutput.indexOf("cs:")+3));
      
      // Each number runs from its key to the next colon; a missing width or height counts as 0 and
      // a missing resolution as 72. For "cs:sRGB: w:1200: h:800: x:300: y:300:" this gives 1200,
      // 800, 300 and 300.
      double dW = Double.parseDouble((strOutput.indexOf("w:") == -1) ? "0" : strOutput.substring(strOutput.indexOf("w:") + 2, strOutput.indexOf(":", strOutput.indexOf("w:")+2))), 
             dH = Double.parseDouble((strOutput.indexOf("h:") == -1) ? "0" : strOutput.substring(strOutput.indexOf("h:") + 2, strOutput.indexOf(":", strOutput.indexOf("h:")+2))), 
             dXRes = Double.parseDouble((strOutput.indexOf("x:") == -1) ? "72" : strOutput.substring(strOutput.indexOf("x:") + 2, strOutput.indexOf(":", strOutput.indexOf("x:")+2))), 
             dYRes = Double.parseDouble((strOutput.indexOf("y:") == -1) ? "72" : strOutput.substring(strOutput.indexOf("y:") + 2, strOutput.indexOf(":", strOutput.indexOf("y:")+2)));
      // W in mm = (px*25.4)/resX
      rgdSize = new double[2];
      // Pixels divided by dots per inch gives inches, and times 25.4 gives millimetres; 1200 px at
      // 300 dpi is 4 inches, or 101.6 mm.
      rgdSize[0] = (dW / dXRes) * 25.4;
      rgdSize[1] = (dH / dYRes) * 25.4;
      
      hsTmp.put("colorspace", (strCS == null) ? "" : strCS);
      // The resolutions are stored as Double objects, while the pixel and millimetre sizes below
      // are stored as strings.
      hsTmp.put("resolution.x", dXRes);
      hsTmp.put("resolution.y", dYRes);
      // A whole number is written without a fraction, so 1200.0 becomes "1200", while 1200.5 stays
      // "1200.5".
      hsTmp.put("width.px", (dW % 1 == 0) ? Double.valueOf(dW).intValue()+"" : dW+"");
      hsTmp.put("height.px", (dH % 1 == 0) ? Double.valueOf(dH).intValue()+"" : dH+"");
      hsTmp.put("width.mm", rgdSize[0]+"");
      hsTmp.put("height.mm", rgdSize[1]+"");
    }
    else if(logger != null) logger.log(Level.WARNING, "No response in identifying image "+(fileSource == null ? "" : fileSource.getFilePath()));
    
    fileProcess = null; strFileContent = null; response = null; strOutput = null; strCS = null; rgdSize = null;
    
    return hsTmp;
  }
  
  /**
   * Reads IPTC data
   */
  public static Map<Integer,String> loadIPTC(IFileItem fileSource) throws IOException{
    Map<Integer,String> hsTmp = null;
    
    hsTmp = FTIPTCManager.readIPTC(fileSource);
    
    return hsTmp;
  }
  
  public static Map<String,String> loadMP3(IFileItem file) throws ID3Exception{
    Map<String,String> mapTmp = null;
    MP3File           fileMP3 = null;
    ID3V1Tag       tagID3v1 = null;
    ID3V2Tag       tagID3v2 = null;
    mapTmp = new HashMap<String,String>();
    
    fileMP3 = new MP3File(file.getLocalFile());
    tagID3v1 = fileMP3.getID3V1Tag();
    tagID3v2 = fileMP3.getID3V2Tag();
    
    // The ID3v1 values are written first so that the v2 block below can overwrite them.
    if(tagID3v1 != null){
      mapTmp.put("album", tagID3v1.getAlbum());
      mapTmp.put("artist", tagID3v1.getArtist());
      mapTmp.put("comment", tagID3v1.getComment());
      mapTmp.put("genre", tagID3v1.getGenre().toString());
      mapTmp.put("title", tagID3v1.getTitle());
      mapTmp.put("year", tagID3v1.getYear()+"");
    }
    // v2 values replace v1 values only when they are present; trackCount and track come only from
    // v2 and are always written when a v2 tag exists.
    if(tagID3v2 != null){
      putPresent(mapTmp, "album", tagID3v2.getAlbum());
      putPresent(mapTmp, "artist", tagID3v2.getArtist());
      putPresent(mapTmp, "comment", tagID3v2.getComment());
      putPresent(mapTmp, "genre", tagID3v2.getGenre());
      putPresent(mapTmp, "title", tagID3v2.getTitle());
      mapTmp.put("trackCount", tagID3v2.getTotalTracks()+"");
      mapTmp.put("track", tagID3v2.getTrackNumber()+"");
      // A v2 year of 0 counts as absent, so a v1 year, if any, stays in place.
      putPresent(mapTmp, "year", tagID3v2.getYear() == 0 ? null : tagID3v2.getYear()+"");
    }
    
    fileMP3 = null; tagID3v1 = null; tagID3v2 = null;
    
    return mapTmp;
  }
  
  /** Puts a v2 value over the v1 value only when the v2 tag holds it (not null, not empty). */
  private static void putPresent(Map<String,String> mapTmp, String strKey, String strValue){
    if(strValue != null && !strValue.isEmpty()) mapTmp.put(strKey, strValue);
  }
  
  /**
   * Reads XMP data with Exiftool.
   */
  public static String loadXMP(IFileItem fileTmp, TemporaryLogger logger) throws IOException, InterruptedException{
    // Both two-argument overloads go through the three-argument form with the other logger set to
    // null.
    return loadXMP(fileTmp, logger, null);
  }

  public static String loadXMP(IFileItem fileTmp, Logger logger) throws IOException, InterruptedException{
    return loadXMP(fileTmp, null, logger);
  }

  public static String loadXMP(IFileItem fileTmp, TemporaryLogger logger, Logger logger2) throws IOException, InterruptedException{
    String strXML = null;

    // The XMP is read with the external tool registered under "exiftool", and only the
    // TemporaryLogger argument is passed on to the reader.
    strXML = XMPUtil.readXMP(fileTmp, (ExifTool)LUtil.getExternalToolManager().getExternalTool("exiftool"), logger);
    
    return strXML;
  }
  
  
  /*
   *   COMPONENT CONNECTOR PAIR
   *   <handler name="" type="itemqueue|ccp" uid="uid" viid="viid" id="id" endName="endName"></handler>
   * 
   */
  
  private static ComponentConnectorPair parseComponentConnectorPair(Element el) throws XPathExpressionException, IllegalArgumentException{
    // The constructor takes viid, id, name, endName and uid in that order, which differs from the
    // order getComponentConnectorPair writes them; keep both in step when changing either side.
    return new ComponentConnectorPair(
                  (String)LUtil.getXPathResult(el, "./@viid", null, XPathConstants.STRING), 
                  (String)LUtil.getXPathResult(el, "./@id", null, XPathConstants.STRING), 
                  (String)LUtil.getXPathResult(el, "./@name", null, XPathConstants.STRING), 
                  (String)LUtil.getXPathResult(el, "./@endName", null, XPathConstants.STRING), 
                  (String)LUtil.getXPathResult(el, "./@uid", null, XPathConstants.STRING)
            );
  }
  
  public static AHandler parseHandler(Element el) throws IOException, XPathExpressionException, IllegalArgumentException{
    // Dispatches on the type attribute written by getHandler; any other or missing type gives
    // null.
    if("itemqueue".equals(el.getAttribute("type")))
      return parseItemQueue(el);
    else if("ccp".equals(el.getAttribute("type")))
      return parseComponentConnectorPair(el);
    else return null;
  }
  
  public static List<IItemWrapper> parseItemList(String strXML) throws IOException, XPathExpressionException, IllegalArgumentException{
    List<IItemWrapper> lst = new ArrayList<IItemWrapper>();
    IItemWrapper                 item = null;
    NodeList                   lstEl = null;
    
    // Only direct children of the itemList root are read, one item per child element; children
    // that ItemWrapperUtil cannot turn into an item are skipped.
    lstEl = (NodeList)LUtil.getXPathResult(LUtil.getXMLDocument(strXML).getDocumentElement(), "/itemList/*", null, XPathConstants.NODESET);
    
    int iM = lstEl.getLength();
    for(int i=0; i<iM; i++){
      item = ItemWrapperUtil.getItem((Element)lstEl.item(i));
      if(item != null)
        lst.add(item);
    }
    
    lstEl = null;
    
    return lst;
  }

  private static ItemQueue parseItemQueue(Element el) throws IOException, XPathExpressionException, IllegalArgumentException{
    ItemQueue      iq = null;
    IItemWrapper item = null;
    NodeList  lstSub = null;
    String      strErr = null;
    
    // Only the first element child of the item element is used as the queue's item.
    item = ItemWrapperUtil.getItem((Element)LUtil.getXPathResult(el, "./item/*[1]", null, XPathConstants.NODE));
    strErr = (String)LUtil.getXPathResult(el, "./@errorMode", null, XPathConstants.STRING);
    iq = new ItemQueue(item, 
                                  (String)LUtil.getXPathResult(el, "./@name", null, XPathConstants.STRING),
                                  (strErr==null || strErr.isEmpty()) ? null : ErrorMode.parse(strErr),
                                  (String)LUtil.getXPathResult(el, "./@middleLog", null, XPathConstants.STRING),
                                  (String)LUtil.getXPathResult(el, "./@uid", null, XPathConstants.STRING)
                      );
    
    // The map element is optional; when present, only its first element child is handed to the
    // workflow map model.
    if(LUtil.getXPathResult(el, "./map", null, XPathConstants.NODE) != null){
      WorkflowMapModel map = new WorkflowMapModel();
      map.setXML((Element)LUtil.getXPathResult(el, "./map/*[1]", null, XPathConstants.NODE));
      iq.setWorkflowMap(map);
      map = null;
    }
    
    // Sub-handlers are parsed recursively in document order and each parseHandler result is added,
    // including a null one for an unknown type.
    lstSub = (NodeList)LUtil.getXPathResult(el, "./subHandlers/handler", null, XPathConstants.NODESET);
    int iCM = lstSub.getLength();
    for(int iC=0; iC<iCM; iC++){
      iq.addSubHandler(FTUtil.parseHandler((Element)lstSub.item(iC)));
    }
    
    item = null; lstSub = null; strErr = null;
    
    return iq;
  }
  
  /*
   *  <queueList>
   *    <handler></handler>
   *  </queueList>
   */
  public static List<ItemQueue> parseItemQueueList(String strXML) throws IOException, XPathExpressionException, IllegalArgumentException{
    List<ItemQueue>  lst = new ArrayList<ItemQueue>();
    ItemQueue         iq = null;
    NodeList     lstEl = null;
    
    // The cast below requires every top-level handler to be of type itemqueue; a ccp handler there
    // throws ClassCastException, while an unknown type gives null and is skipped.
    lstEl = (NodeList)LUtil.getXPathResult(LUtil.getXMLDocument(strXML).getDocumentElement(), "//queueList/handler", null, XPathConstants.NODESET);
    
    int iM = lstEl.getLength();
    for(int i=0; i<iM; i++){
      iq = (ItemQueue)parseHandler((Element)lstEl.item(i));
      if(iq != null)
        lst.add(iq);
    }
    
    lstEl = null;
    
    return lst;
  }
  
  public static final String parseStationErrorActions(Map<String,List<String>> mapErrorIDActionID){
    StringBuffer                   strResult = new StringBuffer();
    Iterator<String>                    enm = null;
    String                                strID = null;
    List<String>                      lstIDTmp = null;

    // A null map gives no iterator, so the result is an empty errorActionList element that still
    // carries version 3.
    enm = (mapErrorIDActionID == null) ? null : mapErrorIDActionID.keySet().iterator();

    strResult.append("<errorActionList version=\"3\">");
    while(enm != null && enm.hasNext()){
      strID = enm.next();

      lstIDTmp = mapErrorIDActionID.get(strID);
      // One errorAction element is written per (errorID, actionID) pair, in the map's key order; a
      // key with a null or empty list writes nothing.
      int iM = (lstIDTmp == null) ? 0 : lstIDTmp.size();
      for(int i=0; i<iM; i++)
        strResult.append("<errorAction errorID=\"").append(strID).append("\" ").append("actionID=\"").append(lstIDTmp.get(i)).append("\" />");
    }
    strResult.append("</errorActionList>");
    
    enm = null; strID = null; lstIDTmp = null;

    return strResult.toString();
  }
  
  // Registers sql type and recognition
  public static void registerOutParameter(CallableStatement stmtCall, String strType, String strRecognition, String strRecognitionValue) throws NumberFormatException, SQLException {
    int               iParameterIndex = -1;
    int               iSQLType = -1000;
    
    // With recognition "index" the value must parse as an int and is used as the position;
    // otherwise the value is the parameter name.
    iParameterIndex = RECOGNITION_INDEX.equals(strRecognition) ? Integer.parseInt(strRecognitionValue) : -1;
    
    // The names "string", "int" and "char" map to their java.sql.Types codes; any other type must
    // be a numeric Types code such as "91" for DATE, or parsing throws NumberFormatException.
    if("string".equals(strType)) iSQLType = java.sql.Types.VARCHAR;
    else if("int".equals(strType)) iSQLType = java.sql.Types.INTEGER;
    else if("char".equals(strType)) iSQLType = java.sql.Types.CHAR;
    else iSQLType = Integer.parseInt(strType);
    
    // Registers by index if one is given, otherwise by parameter name
    if(iParameterIndex != -1) stmtCall.registerOutParameter(iParameterIndex, iSQLType);
    else stmtCall.registerOutParameter(strRecognitionValue, iSQLType);
  }
  
  public static final boolean setNodeValueTmp(Node node, String strValue){
    NodeList    lstTmp = null;
    boolean         fSet = false;
    
    // Depth-first: sets the value of the first text or CDATA node found and stops. Returns false
    // when the subtree holds no such node.
    if(node == null) return false;

    int iType = node.getNodeType();
    
    if(iType == Node.TEXT_NODE){ node.setNodeValue(strValue); return true; }
    else if(iType == Node.CDATA_SECTION_NODE){ node.setNodeValue(strValue); return true; }
    else{
      // Any node that is neither text nor CDATA is treated as an Element and its children are
      // searched in order.
      lstTmp = ((Element)node).getChildNodes();
      
      int iM = (lstTmp == null) ? 0 : lstTmp.getLength();
      for(int i=0; i<iM; i++){
        if(setNodeValueTmp(lstTmp.item(i), strValue)){
          fSet = true;
          break;
        }
      }
      return fSet;
    }
  }
  
  // Assigns values to sql parameters                                                                      Str -> type, recognition, recognitionValue, dateFormat, value
  public static void setParameter(CallableStatement stmtCall, Map<String,Object> hsData) throws NumberFormatException, SQLException, ParseException {
    // Uses the recognition index unchanged.
    setParameter(stmtCall, hsData, 0);
  }

  // Assigns values to sql parameters                                                                      Str -> type, recognition, recognitionValue, dateFormat, value
  public static void setParameter(CallableStatement stmtCall, Map<String,Object> hs, int iExtraIndex) throws NumberFormatException, SQLException, ParseException {
    int               iParameterIndex = -1;
    int               iSQLType = -1000;
    String                   strVal = (String)hs.get("value");
    Object                 objValue = strVal;
    SimpleDateFormat             sdf = new SimpleDateFormat();
    
    // iExtraIndex shifts index-based positions only: recognitionValue "2" with iExtraIndex 1 binds
    // position 3, while name-based binding ignores it.
    iParameterIndex = RECOGNITION_INDEX.equals(hs.get("recognition")) ? (Integer.parseInt((String)hs.get("recognitionValue"))+iExtraIndex) : -1;
    
    if("string".equals(hs.get("type"))) iSQLType = java.sql.Types.VARCHAR;
    else if("int".equals(hs.get("type"))) iSQLType = java.sql.Types.INTEGER;
    else if("char".equals(hs.get("type"))) iSQLType = java.sql.Types.CHAR;
    else iSQLType = Integer.parseInt((String)hs.get("type"));
    
    // Both a missing value and the literal string "null" are bound as SQL NULL of the resolved
    // type.
    if(strVal == null || "null".equals(strVal)){
      if(iParameterIndex != -1) stmtCall.setNull(iParameterIndex, iSQLType);
      else stmtCall.setNull((String)hs.get("recognitionValue"), iSQLType);
    }
    else {
      // Only a DATE type, given here by its numeric code, is converted: the value is parsed with
      // the map's "dateFormat" pattern into a java.sql.Date; other types bind the string as is and
      // leave the conversion to the driver.
      if(iSQLType == java.sql.Types.DATE){
        sdf.applyPattern((String)hs.get("dateFormat"));
        objValue = new Date(sdf.parse(strVal).getTime());
      }
      if(iParameterIndex != -1) stmtCall.setObject(iParameterIndex, objValue, iSQLType);
      else stmtCall.setObject((String)hs.get("recognitionValue"), objValue, iSQLType);
    }
    
    strVal = null; objValue = null;
  }
  
  public static void setSystemBucketManager(ISystemBucketManager mgr){
    // Replaces the shared instance returned by getSystemBucketManager; until it is called, the
    // getter returns null.
    mmgrSystemBucket = mgr;
  }
  
  public static void setXMPManager(IXMPManager mgr){
    mmgrXMP = mgr;
  }
  
  /*
   *  SMB FILENAME CONVERSION
   */
  
  public static String win2macPath(String strPath){
    String        strWin = "\\", strTmp = "/";
    StringBuffer                 strResult = new StringBuffer();
    char          chWinSlash = strWin.charAt(0);
    
    // Each backslash becomes a forward slash and every other character is copied, so "a\b\c"
    // becomes "a/b/c"; a null path throws NullPointerException.
    int iM = strPath.length();
    for(int i=0; i<iM; i++){
      if(strPath.charAt(i) == chWinSlash)
        strResult.append(strTmp);
      else strResult.append(strPath.charAt(i));
    }
    
    strWin = null; strTmp = null;
    
    return strResult.toString();
  }
  
  /**
   * Worker thread that getCargoUserData starts and then polls with isAlive until it ends; it runs
   * in the thread group stored under "App.mainThreadGroup".
   */
  public static class CargoObjectResponseReader extends Thread{
    
    protected HttpResponse  mresponse;
    protected String               mstrID;
    protected Object         mobjResponse;
    
    public CargoObjectResponseReader(HttpResponse response){
      super((ThreadGroup)LUtil.get("App.mainThreadGroup"), "Cargo Object Response Reader");
      this.mresponse = response;
      mobjResponse = null;
    }
    
    public Object getResponse() { return mobjResponse; }
    
    @Override
    public void run(){
      ObjectInputStream   input = null;

      try {
        // Reads exactly one serialized object from the reply body through the stream created by
        // CargoUtil.
        input = CargoUtil.createObjectInputStream(mresponse.getEntity().getContent());
        mobjResponse = input.readObject(); Thread.sleep(20);
        try {input.close();} catch (Exception e) {}
      } catch (IOException eIO) {
        // A failure is stored as the response itself rather than thrown, so the caller sees a
        // non-Hashtable object and raises an IOException with its text.
        mobjResponse = eIO;
      } catch (ClassNotFoundException eCNF) {
        mobjResponse = eCNF;
      } catch (InterruptedException eInter) {
        mobjResponse = eInter;
      }
      input = null;
    }//end of run()
  }
  
  /**
   * Same polling pattern as the object reader, but it reads the reply body as text; on failure the
   * response stays null and the stack trace goes to stderr.
   */
  public static class CargoStringResponseReader extends Thread{
    
    protected HttpResponse  mresponse;
    protected String               mstrID;
    protected String       mstrResponse;
    
    public CargoStringResponseReader(HttpResponse response){
      super((ThreadGroup)LUtil.get("App.mainThreadGroup"), "Cargo String Response Reader");
      this.mresponse = response;
      mstrResponse = null;
    }
    
    public String getResponse() { return mstrResponse; }
    
    @Override
    public void run(){
      try {
        mstrResponse = EntityUtils.toString(mresponse.getEntity());
      } catch (Exception e) {
        e.printStackTrace();
      }
    }//end of run()
  }
  
  /**
   * The two manager references are set only by their setters and are null until then; mcm is
   * created on first use by getPoolingConnectionManager.
   */
  private static IXMPManager mmgrXMP;
  private static ISystemBucketManager mmgrSystemBucket;
  private static PoolingHttpClientConnectionManager mcm;
  
}
