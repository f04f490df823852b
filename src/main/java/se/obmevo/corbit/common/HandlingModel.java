package se.obmevo.corbit.common;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import javafx.collections.ObservableList;

import javax.mail.MessagingException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import se.obmevo.IItemWrapper;
import se.obmevo.LogListener;
import se.obmevo.bucket.BucketUtil;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.wcomponent.source.SourceFTPModel;
import se.obmevo.core.APropertyModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailAttachment;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

/**
 * Base for a handler that carries one detected source item through a workflow. Persistent state
 * lives in string model properties. Downloaded files, buckets and the manager are transient
 * runtime state, and close() deletes the local and temporary files.
 */
public abstract class HandlingModel extends APropertyModel implements Closeable, IDatabaseModel, LogListener{
	private static final long serialVersionUID = 1L;

	public static final String		LOG_FOLDER							= "handling";

	public static final String		P_BUCKET_XML						= "xml-bucketXML";
	public static final String		P_DATABASE_DELETED					= "databaseDeleted";
	public static final String		P_DATABASE_ID						= "databaseID";
	public static final String		P_DETECTED_TIME						= "detected";
	public static final String		P_LENGTH							= "length";
	public static final String		P_HANDLING_END_TIME					= "handlingEnd";
	public static final String		P_HANDLING_START_TIME				= "handlingStart";
	public static final String		P_MODIFICATION_TIME					= "modificationTime";
	public static final String		P_SOURCE_DETECTED_ITEM_UID			= "sourceDetectedtemUID";
	public static final String		P_SOURCE_VCID						= "sourceVCID";
	public static final String		P_STATUS							= "status";
	public static final String		P_SUSPENSION_COUNT					= "suspensionCount";
	public static final String		P_SUSPENSION_END_TIME				= "suspensionEnd";
	public static final String		P_WORKFLOW_VCID						= "workflowVCID";
	public static final String		P_LAZY_HANDLING_QUEUE 				= "lazyHandlingQueue"; // set if this handler can be queued in the defined queue

	// TRANSIENT MEMBERS
	private transient IHandlerManager										mmgr;
	private transient IItemWrapper											mobjSource;
	private transient Map<String, FTFile>									mmapLocalFile;
	private transient Map<String, Boolean>									mmapLocalFileRemoved;							// Marks if a downloaded file has been removed. Used to avoid re-download every time the local file is needed. The object ID is used as key.
	private transient List<File>											mlstTempFile;									// Temporary files that should be removed after handling
	private transient IWComponentModel										mmodWC;											// Current workflow component
	private transient Map<String, IBucketItem>								mhsBucketStrong;								// The model's strong variable bucket. It is loaded from and saved to the bucket XML property
	private transient Map<String, Object>									mhsBucketWeak;									// The model's weak variable bucket. Transient
	private transient ObservableList<HandlingEvent>							mlstEvent;
	// CACHED MEMBERS
	private String			    											mstrObjectID;
	private String				    										mstrUID;
	// STATE MEMBERS
	private boolean															mfErrorMark							= false;

	private String															mstrErrorMark;

	private int																miActionCount;
	private long																	mlResetErrorTime;				// The Java time when the mark should be reset

	public HandlingModel( ) {
		super();
	}

	public HandlingModel(final String strWorkflowVCID, final String strSourceVCID,
			final IItemWrapper objSource, final SourceDetectedItem detectedItem, final IHandlerManager mgr) {
		this();

		// Set members
		setWorkflowVCID(strWorkflowVCID);
		setSourceVCID(strSourceVCID);
		setSourceObject(objSource);
		if ( detectedItem != null ) {
			setSourceDetectedItemUID(detectedItem.getUID());
		}
		// Without a detected item, detection time is the moment of construction.
		setDetectedTime(detectedItem == null ? System.currentTimeMillis() : detectedItem.getDetectedTime());
		mmgr = mgr;
	}

	/**
	 * @method addFileToDeleteAfterHandling
	 * @param file
	 * Adds a file that was downloaded from somewhere to the list of temporary resources to
	 * do house cleaning with after the handling is completed.
	 */
	public void addFileToDeleteAfterHandling( final File file ){
		getTempFileResources().add(file);
	}

	/**
	 * @method called when getting, adding and removing model properties. Checks the model properties
	 * and removes/updates properties as needed if we have a legacy format of the model properties. 
	 */
	@Override
	protected void checkModelPropertiesImpl( ){
		String strOld = null;

		super.checkModelPropertiesImpl();
		// Move old format of the bucket to the new
		strOld = getModelProperty("bucketXML", "", false);
		if ( strOld != null && strOld.length() > 0 ){
			if ( getModelProperty(P_BUCKET_XML, "", false).isEmpty() ) {
				setModelProperty(P_BUCKET_XML, strOld, false);
			}
			removeModelProperty("bucketXML");
		}
		strOld = null;
	}

	private void cleanupResources( ){
		Iterator<String> enm = null;
		String strKey = null;
		FTFile fileLocalTmp = null;
		FTFile fileParentTmp = null;
		int iM;
		int i;

		// Remove all local files, including local file parent folders that have become empty.
		synchronized( getLocalFiles() ){
			enm = getLocalFiles().keySet().iterator();
			while( enm != null && enm.hasNext() ){
				strKey = enm.next();
				fileLocalTmp = getLocalFiles().get(strKey);
				if ( fileLocalTmp != null && fileLocalTmp.fileExists() ) {
					// Take the parent before deleting, so the folder walk below still has a
					// starting point.
					fileParentTmp = fileLocalTmp.copyWithParent();

					try {
						fileLocalTmp.deleteFile();
					} catch ( IOException e ) {
						LUtil.log(Level.SEVERE, "Could not delete temporary local file " + fileLocalTmp, e);
					}

					try {
						// Walk upward, deleting parent folders only while they are empty and named
						// with the "L-" prefix. The walk stops at the first non-empty or
						// differently named folder. A listing failure ends the walk for this file
						// only.
						while ( fileParentTmp != null && fileParentTmp.getName().startsWith("L-") && fileParentTmp.listFileNames().length < 1 ) {
							fileLocalTmp = fileParentTmp;
							fileParentTmp = fileLocalTmp.copyWithParent();
							try {
								fileLocalTmp.deleteFile();
							} catch ( IOException e ) {
								LUtil.log(Level.SEVERE, "Could not delete local temp folder " + fileLocalTmp, e);
							}
						}
					} catch ( IOException e ) {
						LUtil.log(Level.SEVERE, "Could not fetch file names when cleaning up temporary local folder " + fileParentTmp, e);
					}
				}
			}
			// Both maps are emptied even for files that failed to delete. Afterwards isDownloaded
			// is false for every key and the removed-marks are forgotten.
			getLocalFiles().clear();
			getLocalFilesRemoved().clear();
		}

		// Remove resource files
		synchronized( getTempFileResources() ){
			iM = getTempFileResources().size();
			for( i = 0; i < iM; i++ ){
				fileLocalTmp = new FTFile(getTempFileResources().get(i));
				if ( fileLocalTmp != null && fileLocalTmp.fileExists() ) {
					try {
						fileLocalTmp.deleteFile();
					} catch ( IOException e ) {
						LUtil.log(Level.SEVERE, "Could not delete resource file " + fileLocalTmp, e);
					}
				}
			}
			// Entries are dropped even when deletion failed; failures are only logged. A second
			// close() therefore finds nothing to do.
			getTempFileResources().clear();
		}

		// Clean up
		enm = null;
		strKey = null;
		fileLocalTmp = null;
		fileParentTmp = null;
	}

	@Override
	public void close( ){
		cleanupResources();
	}

	public HandlerComparison compareWorkflowObject( final HandlingModel handler ){
		// A handler without a source object is compared as a weak reference.
		return compareWorkflowObject(handler.getSourceObject(), handler.getSourceObject() == null ? true : handler.getSourceObject().isWeakReference());
	}

	public HandlerComparison compareWorkflowObject( final IItemWrapper objCompareSource, final boolean fObjectWeakReference ){
		HandlerComparison		res;

		// Stays NOT_EQUAL when no branch below matches, including a weak handler that holds
		// neither an FTP file nor an email.
		res = HandlerComparison.NOT_EQUAL; // Return the default value, meaning "these are not the same"

		if ( getSourceObject() == null ) {
			LUtil.log(Level.FINEST, "No source object in handler");
		}
		// Both sources null counts as a modification-time difference rather than a match.
		if ( getSourceObject() == null && objCompareSource == null ) {
			res = HandlerComparison.MOD_TIME_DIFF;

		} else if ( getSourceObject() != null && getSourceObject().isWeakReference() ) {
			// This handler has a weak reference
			if ( fObjectWeakReference ) {
				// Compare only weak references
				if ( getFTPFile() != null ) {
					// Weak against weak: FTP files match by path and emails by object ID. No
					// modification time is compared.
					res = objCompareSource != null && objCompareSource instanceof LFtpFile && ((LFtpFile) objCompareSource).getFilePath().equals(getFTPFile().getFilePath()) ? HandlerComparison.EQUAL_WEAK_REFERENCE : HandlerComparison.NOT_EQUAL;
				} else if ( getEmail() != null ) {
					res = objCompareSource != null && objCompareSource instanceof LEmailData && ((LEmailData) objCompareSource).getObjectID().equals(getEmail().getObjectID()) ? HandlerComparison.EQUAL_WEAK_REFERENCE : HandlerComparison.NOT_EQUAL;
				}

			} else {
				// Compare with full objects
				if ( getFTPFile() != null ) {
					// A weak handler against a full object: same FTP path with a different
					// lastModified gives MOD_TIME_DIFF_NOT_WEAK, an equal time gives
					// EQUAL_NOT_WEAK.
					res = objCompareSource != null && objCompareSource instanceof LFtpFile && ((LFtpFile) objCompareSource).getFilePath().equals(getFTPFile().getFilePath()) ? ((LFtpFile) objCompareSource).lastModified() != getFTPFile().lastModified() ? HandlerComparison.MOD_TIME_DIFF_NOT_WEAK : HandlerComparison.EQUAL_NOT_WEAK : HandlerComparison.NOT_EQUAL;
				} else if ( getEmail() != null ) {
					// A matching email always reports MOD_TIME_DIFF_NOT_WEAK here, never
					// EQUAL_NOT_WEAK.
					res = objCompareSource != null && objCompareSource instanceof LEmailData && ((LEmailData) objCompareSource).getObjectID().equals(getEmail().getObjectID()) ? HandlerComparison.MOD_TIME_DIFF_NOT_WEAK : HandlerComparison.NOT_EQUAL;
				}
			}

		} else {
			if ( getFile2() != null ) {
				res = objCompareSource != null && objCompareSource instanceof FTFile && ((FTFile) objCompareSource).getPath().equals(getFile2().getPath()) ? objCompareSource.getLastModified() != getSourceObject().getLastModified() ? HandlerComparison.MOD_TIME_DIFF : HandlerComparison.EQUAL : HandlerComparison.NOT_EQUAL;
			} else if ( getFTPFile() != null ) {
				res = objCompareSource != null && objCompareSource instanceof LFtpFile && ((LFtpFile) objCompareSource).getFilePath().equals(getFTPFile().getFilePath()) ? objCompareSource.getLastModified() != getSourceObject().getLastModified() ? HandlerComparison.MOD_TIME_DIFF : HandlerComparison.EQUAL : HandlerComparison.NOT_EQUAL;
			} else if ( getEmail() != null ) {
				// Full emails match on object ID alone, with no time comparison.
				res = objCompareSource != null && objCompareSource instanceof LEmailData && ((LEmailData) objCompareSource).getObjectID().equals(getEmail().getObjectID()) ? HandlerComparison.EQUAL : HandlerComparison.NOT_EQUAL;
			} else if ( getTimer() != null ) {
				// Any timer object counts as a modification-time difference; no identity is
				// compared.
				res = objCompareSource != null && objCompareSource instanceof FTTimerObject ? HandlerComparison.MOD_TIME_DIFF : HandlerComparison.NOT_EQUAL;
			} else if ( getAsset() != null ) {
				res = objCompareSource != null && objCompareSource instanceof PortfolioAssetModel && ((PortfolioAssetModel) objCompareSource).getID().equals(getAsset().getID()) ? objCompareSource.getLastModified() != getSourceObject().getLastModified() ? HandlerComparison.MOD_TIME_DIFF : HandlerComparison.EQUAL : HandlerComparison.NOT_EQUAL;
			}
		}

		return res;
	}

	@Override
	protected Object createListItem( final String strKey, final String strIdentifier ){
		Object objItem;

		objItem = super.createListItem(strKey, strIdentifier);

		return objItem;
	}

	@Override
	public boolean equals( final Object o ){
		// Identity is the object ID alone, so equals and hashCode move whenever setHandlerObjectID
		// or setSourceObject changes it.
		if ( o != null && o instanceof HandlingModel && ((HandlingModel) o).getObjectID().equals(getObjectID()) ) {
			return true;

		} else {
			return false;
		}
	}
	
	public int getActionCount(){
		return miActionCount;
	}

	public PortfolioAssetModel getAsset( ){
		return getSourceObject() != null && getSourceObject() instanceof PortfolioAssetModel ? (PortfolioAssetModel) getSourceObject() : null;
	}

	public IWComponentModel getCurrentWorkflowComponent( ){
		return mmodWC;
	}

	@Override
	public int getDatabaseID( ){
		// Unset reads as -1. setDatabaseID with a negative value removes the property, which also
		// reads back as -1. A non-numeric stored value throws NumberFormatException.
		return Integer.parseInt(getModelProperty(P_DATABASE_ID, "-1"));
	}

	public long getDetectedTime( ){
		return Long.parseLong(getModelProperty(P_DETECTED_TIME, "0"));
	}

	public LEmailData getEmail( ){
		return getSourceObject() != null && getSourceObject() instanceof LEmailData ? (LEmailData) getSourceObject() : null;
	}

	public String getErrorMark( ){
		return mstrErrorMark;
	}

	public FTFile getFile2( ){
		return getSourceObject() != null && getSourceObject() instanceof FTFile ? (FTFile) getSourceObject() : null;
	}

	public LFtpFile getFTPFile( ){
		return getSourceObject() != null && getSourceObject() instanceof LFtpFile ? (LFtpFile) getSourceObject() : null;
	}

	public IHandlerManager getHandlerManager( ){
		return mmgr;
	}

	public long getHandlingEndTime( ){
		return Long.parseLong(getModelProperty(P_HANDLING_END_TIME, "0"));
	}

	public long getHandlingStartTime( ){
		return Long.parseLong(getModelProperty(P_HANDLING_START_TIME, "0"));
	}

	public long getLength( ){
		// -1 means the length was never set, for example for an email source.
		return Long.parseLong(getModelProperty(P_LENGTH, "-1"));
	}

	@Override
	protected String getListItemIdentifier( final String strKey, final Object item ){
		return super.getListItemIdentifier(strKey, item);
	}

	/**
	 * Downloads an attachment from an email
	 * @param attachment The Email attachment object to download
	 * @return
	 * @throws MessagingException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public FTFile getLocalAttachmentFile( final LEmailAttachment attachment ) throws MessagingException, IOException, InterruptedException{
		FTFile					fileLocalTmp2 = null;
		FTFile					fileResult = null;

		// Only email sources have attachments; any other source yields null.
		if ( getEmail() == null ) { return null; }

		synchronized( getLocalFiles() ){
			// An attachment marked as removed yields null and is not registered again until
			// close() clears the marks.
			if ( !getLocalFilesRemoved().containsKey(attachment.getObjectID()) || !getLocalFilesRemoved().get(attachment.getObjectID()) ) {
				if ( !getLocalFiles().containsKey(attachment.getObjectID()) ) {
					// Only registers the attachment's existing local path; nothing is fetched
					// here. A registered file is deleted by close().
					fileLocalTmp2 = new FTFile(attachment.getLocalFilePath());
					getLocalFiles().put(attachment.getObjectID(), fileLocalTmp2);
					getLocalFilesRemoved().put(attachment.getObjectID(), Boolean.FALSE);
				}
				fileResult = getLocalFiles().get(attachment.getObjectID());
			}
		}

		fileLocalTmp2 = null;
		return fileResult;
	}

	/**
	 * @method getLocalAttachments
	 * @return
	 * @throws IOException
	 * @throws MessagingException
	 * @throws InterruptedException
	 * Downloads all email attachments and returns a list of file object
	 * pointing at the attachments. Will not work with other objects
	 * than emails.
	 */
	public List<File> getLocalAttachments( ) throws IOException, MessagingException, InterruptedException{
		List<File>				vfile = new ArrayList<File>();
		List<LEmailAttachment>	vAtt = getEmail() == null ? null : getEmail().getAttachments();
		int						iM = vAtt == null ? 0 : vAtt.size();
		int						i;

		for( i = 0; i < iM; i++ ){
			// These files are not registered as local files, so close() will not delete them. The
			// result is empty when there is no email or no attachment.
			vfile.add(new File(vAtt.get(i).getLocalFilePath()));
		}

		// Clean up
		vAtt = null;

		return vfile;
	}

	protected Map<String, FTFile> getLocalFiles( ){
		if ( mmapLocalFile == null ) {
			mmapLocalFile = new HashMap<String, FTFile>();
		}
		return mmapLocalFile;
	}

	protected Map<String, Boolean> getLocalFilesRemoved( ){
		if ( mmapLocalFileRemoved == null ) {
			mmapLocalFileRemoved = new HashMap<String, Boolean>();
		}
		return mmapLocalFileRemoved;
	}

	/**
	 * Returns a File object pointing to the local copy of the handler's FTP source file.
	 * @throws IOException
	 */
	public FTFile getLocalFtpFile() throws IOException {
		return getLocalFtpFile(getFTPFile(), true);
	}
	
	/**
	 * Downloads an FTP-file if needed and returns a File object pointing to the local file
	 * @param objFtpFile The FTP file object
	 * @param fLoadIfNeeded
	 * @return A Java File object pointing to the local file content
	 * @throws IOException
	 */
	public abstract FTFile getLocalFtpFile( LFtpFile objFtpFile, boolean fLoadIfNeeded ) throws IOException;

	@Override
	public long getModificationTime( ){
		// When unset, the current time is returned, so repeated reads differ. setModificationTime
		// with zero or less clears it.
		return Long.parseLong(getModelProperty(P_MODIFICATION_TIME, "" + System.currentTimeMillis()));
	}

	public String getObjectID( ){
		if ( mstrObjectID == null ) {
			// Without an explicit object ID, the ID is the source's ID plus this instance's random
			// mstrUIDTemp. Two handlers for the same source object therefore differ until
			// setHandlerObjectID is called. Every handler without a source shares "-unknown object
			// ID-".
			return getSourceObject() == null ? "-unknown object ID-" : getSourceObject().getObjectID() + " [" + mstrUIDTemp + "]";
		} else {
			return mstrObjectID;
		}
	}

	public String getObjectInfoHTML( ){
		StringBuffer html = new StringBuffer();
		String strTypeHeader = "";
		String[] rgstrFileSize = null;
		String strV;
		String strKey;
		Map<String, IBucketItem> map;
		
		if ( getTimer() != null ) {
			strTypeHeader = "Timer";
			html.append("[timer]");

		} else if ( getAsset() != null ) {
			strTypeHeader = "Asset " + getAsset().getID();
			html.append("[Portfolio Asset]");

		} else if ( getFile2() != null ) {
			strTypeHeader = "[File] " + StringUtil.htmlEscape(String.valueOf(getFile2().getPath()));
			rgstrFileSize = LUtil.convertFileSize(new long[] { getFile2().getLength() });
			html.append("<tr><th>Mod time</th><th>Type</th><th>Size</th><th>Permissions</th></tr>");
			html.append("<tr><td>").append(LUtil.getTime(new Date(getFile2().lastModified()), "yyyy-MM-dd HH.mm.ss")).append("</td><td>").append(getFile2().isDirectory() ? "Folder" : "File").append("</td><td>").append(rgstrFileSize != null && rgstrFileSize.length > 0 ? rgstrFileSize[0] : "").append(" ").append(rgstrFileSize != null && rgstrFileSize.length > 1 ? rgstrFileSize[1] : "").append(" [").append(getFile2().getLength()).append(" bytes]").append("</td><td>").append(getFile2().canRead() ? "R" : "-").append(getFile2().canWrite() ? "W" : "-").append(getFile2().canExecute() ? "X" : "-").append("</td></tr>");

		} else if ( getFTPFile() != null ) {
			strTypeHeader = "[FTP file] " + StringUtil.htmlEscape(String.valueOf(getFTPFile().getFilePath()));
			rgstrFileSize = LUtil.convertFileSize(new long[] { getFTPFile().getLength() });
			html.append("<tr><th>FTP Server</th><th>Mod time</th><th>Type</th><th>Size</th></tr>");
			// Assumes an FTP source object always comes from a SourceFTPModel; any other source
			// throws ClassCastException.
			html.append("<tr><td>").append(StringUtil.htmlEscape(String.valueOf( ( (SourceFTPModel) getSource() ).getFTPServerAddress()))).append("</td><td>").append(LUtil.getTime(new Date(getFTPFile().lastModified()), "yyyy-MM-dd HH.mm.ss")).append("</td><td>").append(getFTPFile().isDirectory() ? "Folder" : "File").append("</td><td>").append(rgstrFileSize != null && rgstrFileSize.length > 0 ? rgstrFileSize[0] : "").append(" ").append(rgstrFileSize != null && rgstrFileSize.length > 1 ? rgstrFileSize[1] : "").append(" [").append(getFTPFile().getLength()).append(" bytes]").append("</td></tr>");

		} else if ( getEmail() != null ) {
			strTypeHeader = "[Email] " + StringUtil.htmlEscape(String.valueOf(getEmail().getFromAddress())) + " &rarr; " + StringUtil.htmlEscape(String.valueOf(getEmail().getToAddress()));
			html.append("<tr><td>").append(getEmail().toHTMLString()).append("</td></tr>");

		} else if ( getSourceObject() != null && getSourceObject() instanceof SourceErrorItem ) {
			strTypeHeader = "[Source error] " + StringUtil.htmlEscape(String.valueOf(((SourceErrorItem) getSourceObject()).getName()));
		}

		// Only the timer, asset, file, FTP and email branches add rows. A source-error item or a
		// missing source therefore produces an empty string.
		if ( html.length() > 0 ) {
			html.insert(0, "<div>Object (" + getObjectID() + ", detected UID: " + getSourceDetectedItemUID() + ")</div>" + (getSourceObject().isWeakReference() ? "<b>Source is weak reference</b>" : "") + "<table class=\"table table-sm\"><thead><tr><th>" + strTypeHeader + "</th></tr></thead><tbody><tr><td>" + "<table class=\"table table-condensed table-striped\">");
			html.append("</table></td></tr></tbody></table>");
			html.append("<h5>Strong bucket</h5><table class=\"table table-condensed table-striped\"><thead><tr><th>Key</th><th>Value</th></tr></thead><tbody>");
			map = strongBucketReadOnly();
			strV = null;
			for( String strKey2 : map.keySet() ){
				strKey = StringUtil.htmlEscape(String.valueOf(strKey2));
				strV = map.get(strKey2).toString();
				// A value longer than 100 characters is collapsed. For example, a 250-character
				// value shows as "Long value [250 characters]".
				if ( strV.length() > 100 ) {
					strV = LogUtil.wrapCollapsible("Long value [" + strV.length() + " characters]", StringUtil.htmlEscape(strV));
				} else {
					strV = StringUtil.htmlEscape(strV);
				}
				html.append("<tr><td>").append(strKey).append("</td><td>").append(strV).append("</td></tr>");
			}
			map = null;
			html.append("</tbody></table>");
			// Source
			try {
				html.append(LogUtil.wrapCollapsible("Source Object XML", StringUtil.htmlEscape(StringUtil.formatXML(getSourceObject().toXML()))));
			} catch ( Throwable e ) {
				html.append(LogUtil.wrapDiv(Level.SEVERE, "Source Object XML could not be created", e));
			}
		}

		// Clean up
		strTypeHeader = null;
		rgstrFileSize = null;

		return html.toString();
	}

	@Override
	protected Class<?> getPropertyListClass( final String strKey ){
		return super.getPropertyListClass(strKey);
	}

	public long getResetErrorTime( ){
		return mlResetErrorTime;
	}

	public abstract AWorkflowSourceModel getSource( );

	public String getSourceDetectedItemUID( ){
		return getModelProperty(P_SOURCE_DETECTED_ITEM_UID, "");
	}

	/**
	 * @method getSourceVCID
	 * @return The VCID of the object model that spawned this handler, or an empty
	 * string if none is set.
	 */
	public String getSourceVCID( ){
		return getModelProperty(P_SOURCE_VCID, "");
	}

	public IItemWrapper getSourceObject( ){
		return mobjSource;
	}

	public HandlingStatus getStatus( ){
		// A handler whose status was never set reads as QUEUED.
		return HandlingStatus.parse(getModelProperty(P_STATUS,HandlingStatus.QUEUED.getValue()));
	}

	public Map<String, IBucketItem> getStrongBucket( ){
		if ( mhsBucketStrong == null ) {
			mhsBucketStrong = new HashMap<String, IBucketItem>();
		}
		return mhsBucketStrong;
	}

	/**
	 * @method getStrongBucketValue
	 * @return The stored bucket item without duplication
	 */
	public IBucketItem getStrongBucketValue( final String strKey ){
		IBucketItem item = null;

		synchronized( getStrongBucket() ){
			item = getStrongBucket().get(strKey);
			// Returns the stored instance itself, so changes to it change the bucket's content.
			return item == null ? null : item;
		}
	}

	/**
	 * @method getStrongBucketXML
	 * @return An XML element represnting the complete variable bucket.
	 * @throws IOException 
	 * @throws DOMException 
	 */
	public Element getStrongBucketXML( ) throws DOMException, IOException{
		Document doc = StringUtil.getEmptyDocument("bucket");
		Element elItem = null;
		Element elKey = null;
		Element elValue = null;
		Element elValueTmp = null;
		IBucketItem item = null;

		synchronized( getStrongBucket() ){
			for( String strKey : getStrongBucket().keySet() ){
				// Empty keys are skipped, and items BucketUtil cannot turn into an element are
				// silently left out of the XML.
				if ( !strKey.isEmpty() ) { // Empty keys are never stored
					item = getStrongBucket().get(strKey);
					elValueTmp = BucketUtil.getElement(item);
					if ( elValueTmp != null ) {
						elItem = doc.createElement("bucketItem");
						doc.getDocumentElement().appendChild(elItem);
						elKey = doc.createElement("key");
						elKey.appendChild(doc.createTextNode(strKey));
						elItem.appendChild(elKey);
						elValue = doc.createElement("value");
						// adoptNode moves the element into this document; appending a node owned
						// by another document throws WRONG_DOCUMENT_ERR.
						elValue.appendChild(doc.adoptNode(elValueTmp));
						elItem.appendChild(elValue);
					}
				}
			}
		}

		// Clean up
		elItem = null;
		elKey = null;
		elValue = null;
		item = null;

		return doc.getDocumentElement();
	}

	public int getSuspensionCount( ){
		return Integer.parseInt(getModelProperty(P_SUSPENSION_COUNT, "0"));
	}

	public long getSuspensionEndTime( ){
		return Long.parseLong(getModelProperty(P_SUSPENSION_END_TIME, "0"));
	}

	/**
	 * @method getTempFileResources
	 * @return A list of all resource files that should be deleted after the handler has finished.
	 */
	private List<File> getTempFileResources( ){
		if ( mlstTempFile == null ) {
			mlstTempFile = new ArrayList<File>();
		}

		return mlstTempFile;
	}

	public FTTimerObject getTimer( ){
		return getSourceObject() != null && getSourceObject() instanceof FTTimerObject ? (FTTimerObject) getSourceObject() : null;
	}

	/**
	 * @method getUID
	 * @return A unique ID for this handler, the base uid property that its XML carries.
	 */
	@Override
	public String getUID( ){
		return super.getUID();
	}

	/**
	 * @method getWeakBucket
	 * @return
	 * Returns the weak map of Java objects.
	 */
	public Map<String, Object> getWeakBucket( ){
		if ( mhsBucketWeak == null ) {
			mhsBucketWeak = new HashMap<String, Object>();
		}
		
		return mhsBucketWeak;
	}

	/**
	 * @method getWeakBucketValue
	 * @param strKey
	 * @return
	 * Gets the Java object stored in the weak map.
	 */
	public Object getWeakBucketValue( final String strKey ){
		Object obj = null;

		synchronized( getWeakBucket() ){
			obj = getWeakBucket().get(strKey);
		}

		return obj;

	}

	/**
	 * @method getWorkflow
	 * @return The workflow for this handler.
	 */
	public abstract LiveWorkflowModel getWorkflow( );

	/**
	 * @method getWorkflowVCID
	 * @return The VCID of the workflow of this handler.
	 */
	public String getWorkflowVCID( ){
		return getModelProperty(P_WORKFLOW_VCID, "");
	}

	@Override
	public int hashCode( ){
		return getObjectID().hashCode();
	}

	@Override
	public boolean isDatabaseDeleted( ){
		// Only the exact string "true" means deleted.
		return "true".equals(getModelProperty(P_DATABASE_DELETED, "false"));
	}

	/**
	 * @method isDownloaded
	 * @param strObjectID
	 * Checks whether the source object given by object ID has
	 * been downloaded by this handler.
	 */
	public boolean isDownloaded( final String strObjectID ){
		boolean fResult = false;

		synchronized( getLocalFiles() ){
			fResult = getLocalFiles().containsKey(strObjectID);
		}

		return fResult;
	}

	public boolean isErrorMarked( ){
		return mfErrorMark;
	}

	public boolean isHandlerTemporary( ){
		return mfTemporary;
	}

	/**
	 * @method isIgnored
	 * @return
	 * Returns true if no workflow component acted on the handler,
	 * i.e. its action count is zero.
	 */
	public boolean isIgnored( ){
		// Only exactly zero counts as ignored.
		if ( getActionCount() == 0 ) {
			return true;
		}

		return false;
	}

	/**
	 * @method markError
	 * @param strError
	 * Sets an error mark with the given message on this handler and
	 * notifies the handler manager.
	 */
	public void markError( final String strError ){
		// Kept in fields only, not in model properties.
		mstrErrorMark = strError;
		mfErrorMark = true;
		if ( getHandlerManager() != null ) {
			getHandlerManager().handlerMarkedAsError(this, strError);
		}
	}

	@Override
	protected void modelPropertySet( final String strKey, final String strValue, final boolean fMoreUpdates ){
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		// An external write of the bucket XML, such as loading stored properties, rebuilds the
		// strong bucket. Writes made by saveStrongBucket are skipped through the ignore flag.
		if ( P_BUCKET_XML.equals(strKey) && !isIgnorePropertySet(strKey) ) {
			synchronized( getStrongBucket() ){
				setStrongBucketXML(strValue);
			}
		}
	}

	/**
	 * @method reportRemoved
	 * @param file
	 * Tells the handler that a specific file has been removed from
	 * the source of the handler. If the file that was removed is a local or
	 * downloaded copy, or in fact the real file, then we must stop tracking
	 * the existance of the local copy.
	 */
	public void reportRemoved( final FTFile file ){
		String			strKey;
		Iterator<String> enm;

		if ( file == null ) { return; }
		log(Level.FINER, "File is reported as removed: " + file + ", detected UID: " + getSourceDetectedItemUID());

		// Check local file declarations
		enm = getLocalFiles().keySet().iterator();
		// A matching entry is marked removed and dropped. isDownloaded then reports false, and
		// getLocalAttachmentFile returns null for that key.
		while( enm.hasNext() ){
			strKey = enm.next();
			if ( getLocalFiles().get(strKey).getFilePath().equals(file.getFilePath()) ) {
				getLocalFilesRemoved().put(strKey, Boolean.TRUE);
				enm.remove();
			}
		}

		// Check source file
		if ( getSourceObject().equals(file) ) {
			log(Level.FINER, "Removed file is the source of this handler");
			// The source is told only when a non-empty detected-item UID exists.
			if ( getSourceDetectedItemUID() != null && !getSourceDetectedItemUID().isEmpty() ) {
				getSource().reportRemoved(getSourceDetectedItemUID());
			}
		}
	}

	/**
	 * @method saveStrongBucket
	 * Updates the bucket XML property from the contents of the strong bucket.
	 * This method is to be called upon when setting bucket variables.
	 */
	protected void saveStrongBucket( ){
		// Without this flag the write below would re-enter setStrongBucketXML, which clears the
		// bucket, reloads it and saves again. The finally block clears the flag even on failure.
		setIgnorePropertySet(P_BUCKET_XML, true);
		try {
			Element el = getStrongBucketXML();
			setModelProperty(P_BUCKET_XML, el, false);
			el = null;
		} catch ( DOMException | TransformerException | IOException e ) {
			LUtil.log(Level.SEVERE, "Could not set bucket XML", e);
		} finally {
			setIgnorePropertySet(P_BUCKET_XML, false);
		}
	}

	public void setActionCount( final int iCount ){
		miActionCount = iCount;
		if ( getHandlerManager() != null ) {
			getHandlerManager().handlerActionCountSet(this, iCount);
		}
	}

	public void setCurrentWorkflowComponent( final IWComponentModel modWC ){
		mmodWC = modWC;
		if ( getHandlerManager() != null ) {
			getHandlerManager().handlerCurrentWCChanged(this, modWC);
		}
	}

	@Override
	public void setDatabaseDeleted( final boolean fDeleted ){
		setModelProperty(P_DATABASE_DELETED, fDeleted ? "true" : "false", false);
	}

	@Override
	public void setDatabaseID( final int iID ){
		setModelProperty(P_DATABASE_ID, iID < 0 ? null : "" + iID, false);
	}

	public void setDetectedTime( final long lTime ){
		setModelProperty(P_DETECTED_TIME, "" + lTime, false);
	}

	public void setHandlerIsTemporary( ){
		mfTemporary = true;
	}

	public void setHandlerObjectID( final String strObjectID ){
		// This changes getObjectID and hashCode. Do not call it while the handler sits in a
		// hash-based collection, or lookups there will miss it.
		mstrObjectID = strObjectID;
		if ( getSourceObject() != null ) {
			getSourceObject().setObjectID(strObjectID);
		}
	}

	public void setHandlingEndTime( final long lTime ){
		setModelProperty(P_HANDLING_END_TIME, "" + lTime, false);
	}

	public void setHandlingQueueLazily( final String strQueue ){
		setModelProperty(P_LAZY_HANDLING_QUEUE, strQueue, false);
	}

	public void setHandlingStartTime( final long lTime ){
		setModelProperty(P_HANDLING_START_TIME, "" + lTime, false);
	}

	public void setLength( final long lLength ){
		setModelProperty(P_LENGTH, "" + lLength, false);
	}

	@Override
	public void setModificationTime( final long lTime ){
		setModelProperty(P_MODIFICATION_TIME, lTime <= 0 ? null : "" + lTime, false);
	}

	public void setResetErrorTime( final long lTime ){
		mlResetErrorTime = lTime;
		if ( getHandlerManager() != null ) {
			getHandlerManager().handlerResetErrorTimeSet(this, lTime);
		}
	}

	public void setSourceDetectedItemUID( final String strUID ){
		setModelProperty(P_SOURCE_DETECTED_ITEM_UID, strUID, false);
	}

	public void setSourceObject( final IItemWrapper obj ){
		mobjSource = obj;
		// Pushes an already assigned handler object ID onto the new source so both report the same
		// ID.
		if ( mstrObjectID != null && mobjSource != null ) {
			mobjSource.setObjectID(mstrObjectID);
		}
		if ( mobjSource != null ) {
			if ( getAsset() != null ) {
				setName(getAsset().getFileName());
				setLength(getAsset().getLength());
			} else if ( getFile2() != null ) {
				setName(getFile2().getFileName());
				setLength(getFile2().getLength());
			} else if ( getFTPFile() != null ) {
				setName(getFTPFile().getFilePath());
				setLength(getFTPFile().getLength());
			} else if ( getEmail() != null ) {
				// Email sources set only the name; the stored length is left unchanged.
				setName(getEmail().getFromAddress() + " - " + getEmail().getSubject());
			}
		}

		if ( getHandlerManager() != null ) {
			getHandlerManager().handlerSourceObjectSet(this, obj);
		}
	}

	/**
	 * @method setSourceVCID
	 * @param strVCID
	 * Sets the VCID of the workflow trigger or workflow source that spawned this handler.
	 */
	public void setSourceVCID( final String strVCID ){
		setModelProperty(P_SOURCE_VCID, strVCID, false);
	}

	public void setStatus( final HandlingStatus status ){
		setModelProperty(P_STATUS, status.getValue(), false);
	}

	/**
	 * @method setStrongBucketValue
	 * @param strKey
	 * @param item
	 * Stores an item in the strong bucket and saves the bucket.
	 * A null item removes the key.
	 */
	public void setStrongBucketValue( final String strKey, final IBucketItem item ){
		setStrongBucketValue(strKey, item, true);
	}

	private String listHandlerBucket( ){
		StringBuffer str = new StringBuffer("<ul>");
		synchronized( getStrongBucket() ){
			for( String strK : getStrongBucket().keySet() ){
				str.append("<li>").append(StringUtil.htmlEscape(String.valueOf(strK))).append(": ").append("[<b>" + getStrongBucketValue(strK).getBucketUID() + "</b> " + getStrongBucketValue(strK).getClass().getName() + "] ").append(StringUtil.htmlEscape(getStrongBucketValue(strK).toString())).append("</li>");
			}
		}
		str.append("</ul>");
		return str.toString();
	}

	/**
	 * @method setStrongBucketValue
	 * @param strKey
	 * @param item
	 * @param fSave
	 * See {@link #setStrongBucketValue(String, IBucketItem)}
	 * Sets the value and saves the variable bucket if fSave is true.
	 */
	public void setStrongBucketValue( final String strKey, final IBucketItem item, final boolean fSave ){
		synchronized( getStrongBucket() ){
			// A null or empty key stores nothing, but the save, the log line and the manager
			// notification still happen.
			if ( strKey != null && !strKey.isEmpty() ) {
				if ( item == null ) {
					getStrongBucket().remove(strKey);
				} else {
					getStrongBucket().put(strKey, item);
				}
			}
			if ( fSave ) {
				saveStrongBucket();
			}

			// Long values are cut to their first 200 characters plus " ..." in the log.
			log(Level.FINER, "Handler sets " + (fSave ? "and saves " : "") + "bucket <b>" + StringUtil.htmlEscape(String.valueOf(strKey)) + "</b>: " + (item == null ? "-NULL-" : StringUtil.htmlEscape(item.toString().length() > 200 ? item.toString().substring(0, 200) + " ..." : item.toString())));
		}

		// The manager is notified outside the bucket lock.
		if ( getHandlerManager() != null ) {
			getHandlerManager().handlerStrongBucketSet(this, strKey, item);
		}
	}

	/**
	 * Sets the values in one bucket and thereafter saves the bucket.
	 * @param map
	 */
	public void setStrongBucketValues( final Map<String, IBucketItem> map ){
		// The whole batch runs under the bucket lock, which Java allows to be re-entered by the
		// nested calls. Readers never see a half-applied batch, and the bucket is saved once at
		// the end.
		synchronized( getStrongBucket() ){
			for( final String strKey : map.keySet() ){
				setStrongBucketValue(strKey, map.get(strKey), false);
			}
			saveStrongBucket();
		}
	}

	/**
	 * @method setStrongBucketXML
	 * @param strXML
	 * Sets the contents of the bucket from the given XML string.
	 */
	public void setStrongBucketXML( final String strXML ){
		Document doc = null;
		NodeList lst = null;
		String strKey = null;
		Element elValue = null;
		IBucketItem item = null;

		log(Level.FINER, LogUtil.wrapCollapsible("Sets strong bucket XML", StringUtil.xmlEscape(strXML) + LogUtil.wrapCollapsible("Stack", LUtil.getThreadStack())));
		synchronized( getStrongBucket() ){
			// The bucket is cleared before parsing. Unparsable XML therefore leaves it empty, and
			// the save at the end writes that empty bucket back to the property.
			getStrongBucket().clear();
			try {

				doc = LUtil.getXMLDocument(strXML);
				lst = (NodeList) LUtil.getXPathResult(doc.getDocumentElement(), "//bucketItem", null, XPathConstants.NODESET);
			} catch ( IOException | XPathExpressionException | IllegalArgumentException e ) {
				if ( LUtil.isLogging(Level.SEVERE) )
					LUtil.log(Level.SEVERE, "Could not parse bucket XML<br />" + LUtil.string2safeXMLLog(strXML), e); // Exception thrown when the strXML is wrong
			}
			int iM = lst == null ? 0 : lst.getLength();
			for( int i = 0; i < iM; i++ ){
				try {
					// A bad item is logged and skipped so the remaining items still load.
					strKey = (String) LUtil.getXPathResult((Element) lst.item(i), "./key", null, XPathConstants.STRING);
					// Only the first child element under value is parsed.
					elValue = (Element) LUtil.getXPathResult((Element) lst.item(i), "./value/*[1]", null, XPathConstants.NODE);

					item = BucketUtil.parse(elValue);
					// Saving is deferred to one save after the loop. Empty keys are dropped, a
					// null item removes the key, and the manager is still notified for each item.
					setStrongBucketValue(strKey, item, false);
				} catch ( Exception e ) {
					try {
						LUtil.log(Level.SEVERE, LogUtil.wrapCollapsible("Could not parse bucket XML key/value: " + strKey, LUtil.string2safeXMLLog(LUtil.formatXML(lst.item(i))), e));
					} catch ( TransformerException e1 ) {
						LUtil.log(Level.SEVERE, "Could not parse bucket XML key/value", e);
					}
				}
			}

			saveStrongBucket();
		}

		// Clean up
		doc = null;
		lst = null;
		strKey = null;
		elValue = null;
		item = null;
	}

	public void setSuspensionCount( final int iCount ){
		setModelProperty(P_SUSPENSION_COUNT, "" + iCount, false);
	}

	public void setSuspensionEndTime( final long lTime ){
		setModelProperty(P_SUSPENSION_END_TIME, "" + lTime, false);
	}

	public void setWeakBucketValue( final String strKey, final Object item ){
		synchronized( getWeakBucket() ){
			// A null item removes the key rather than storing null.
			if ( item == null ) {
				getWeakBucket().remove(strKey);
			} else {
				getWeakBucket().put(strKey, item);
			}
		}
	}

	public void setWorkflowVCID( final String strVCID ){
		setModelProperty(P_WORKFLOW_VCID, strVCID, false);
	}

	/**
	 * @method strongBucketReadOnly
	 * @return A copy of the strong variable bucket. Changes to the
	 * returned map do not affect the bucket.
	 */
	public Map<String, IBucketItem> strongBucketReadOnly( ){
		// Only the map is copied; the items are the same instances as in the bucket.
		final Map<String, IBucketItem> map = new HashMap<String, IBucketItem>();
		synchronized( getStrongBucket() ){
			map.putAll(getStrongBucket());
		}
		return map;
	}

	@Override
	public String toHTMLString( ){
		StringBuffer 		html;

		html = new StringBuffer();

		html.append("<div>Handler<table><tbody>");
		html.append("<tr><th>Status</th><td>").append(getStatus()).append("</td></tr>");
		html.append("<tr><th>Detected time</th><td>").append(getDetectedTime() > 0 ? LUtil.getTime(getDetectedTime(), "yyyy-MM-dd HH:mm:ss") : "-").append("</td></tr>");
		html.append("<tr><th>Object ID</th><td>").append(getObjectID()).append("</td></tr>");
		html.append("<tr><th>Start handling time</th><td>").append(getHandlingStartTime() > 0 ? LUtil.getTime(getHandlingStartTime(), "yyyy-MM-dd HH:mm:ss") : "-").append("</td></tr>");
		html.append("<tr><th>End handling time</th><td>").append(getHandlingEndTime() > 0 ? LUtil.getTime(getHandlingEndTime(), "yyyy-MM-dd HH:mm:ss") : "-").append("</td></tr>");
		html.append("<tr><th>Database ID</th><td>").append(getDatabaseID()).append("</td></tr>");
		html.append("<tr><th>Error Mark</th><td>").append(getErrorMark()).append("</td></tr>");
		html.append("<tr><th>File</th><td>").append(getFile2()).append("</td></tr>");
		html.append("<tr><th>FTP File</th><td>").append(getFTPFile()).append("</td></tr>");
		html.append("<tr><th>Email</th><td>").append(getEmail()).append("</td></tr>");
		html.append("<tr><th>Portfolio Asset</th><td>").append(getAsset()).append("</td></tr>");
		html.append("</tbody></table></div>");

		return html.toString();
	}

	/**
	 * Random per instance, which makes the fallback object ID unique for each handler.
	 */
	public String				mstrUIDTemp									= UUID.randomUUID().toString();								// Temporary UID used in the generated object ID

	/**
	 * Set when the handler is marked as temporary.
	 */
	private boolean													mfTemporary;
}
