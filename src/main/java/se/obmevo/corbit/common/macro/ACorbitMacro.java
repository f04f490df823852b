package se.obmevo.corbit.common.macro;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.zip.ZipEntry;

import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import se.obmevo.IFileItem;
import se.obmevo.corbit.common.FTFile;
import se.obmevo.corbit.common.HandlingModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

/**
 * <p>
 * ACorbitMacro is an abstract class for macros handled by Corbit.
 * </p>
 *
 * <p>
 * It holds the rendering context (meta data, handler and source) and a UID that identifies the macro.
 * </p>
 *
 */
public abstract class ACorbitMacro extends AMacro {

	private static final long serialVersionUID = 1L;

	/**
	 * The source file wins over the FTP file; returns null when neither is set.
	 */
	protected FTFile calculateLocalFile() {
		return getSourceFile() != null ? new FTFile(getSourceFile().getLocalFile()) : getSourceFTP() != null ? new FTFile(getSourceFTP().getLocalFile()) : null;
	}
	
	// Takes the file name from the handler if given, otherwise from the ZIP entry, source file or FTP file.
	protected String calculateFileName() {
		// Computed once and kept until close(). The handler's "System.fileName" value takes
		// priority over every source.
		if (mstrFileName == null) {
			if (getHandler() != null && getHandler().getWeakBucketValue("System.fileName") != null)

				mstrFileName = getHandler().getWeakBucketValue("System.fileName").toString();
			else if (getSourceZIP() != null) {
				mstrFileName = getSourceZIP().getName();
				// ZIP entry names always use '/' as separator
				int iIndexTmp = mstrFileName.lastIndexOf('/');
				if (iIndexTmp != -1)

					mstrFileName = mstrFileName.substring(iIndexTmp + 1);
			} else
				mstrFileName = getSourceFile() != null ? getSourceFile().getFileName() : getSourceFTP() == null ? null : getSourceFTP().getFileName();
		}
		return mstrFileName;
	}
	private boolean mfContextSet;
	private Map<String, Object> mmapMeta;
	private HandlingModel mhandler;
	private IFileItem mfileSource;
	private ZipEntry mzipSource;
	private LFtpFile mfileFtp;
	private LEmailData memail;
	private String mstrUID;
	private String mstrFileName;
	
	@Override
	public void close() throws Exception {
		// Cleared first so a reused macro recalculates its name. The context is reset in finally
		// even when super.close() throws.
		mstrFileName = null;
		try {
			super.close();
		} finally {
			setContext(null, null, null, null, null, null);
		}
	}
	public ACorbitMacro copy() {
		// The copy gets its own UID on first request, but shares the same meta map and source
		// objects as this macro.
		ACorbitMacro macro = (ACorbitMacro) super.copy();
		macro.setContext(getMeta(), getHandler(), getSourceFile(), getSourceZIP(), getSourceFTP(), getSourceEmail());
		return macro;
	}
	/**
	 * @param {Element} elXML - Element with the UID as attribute and the macro text as content.
	 */
	public void deserializeValue(Element elXML) {
		// If the UID cannot be read, it stays as it was, and getBucketUID() generates one when
		// needed.
		try {
			mstrUID = (String) LUtil.getXPathResult(elXML, "./@uid", null, XPathConstants.STRING);
		} catch (XPathExpressionException | IllegalArgumentException e) {
			// do nothing
		}
		try {
			// Only the first macro of the parsed text is used. Its parameters replace ours only
			// after parsing succeeds, so a failure leaves them untouched.
			MacroContainer mc = CorbitMacroUtil.parseMacroText((String) LUtil.getXPathResult(elXML, ".", null, XPathConstants.STRING));
			getParameters().clear(); getParameters().addAll(mc.macros().get(0).getParameters());
		} catch (XPathExpressionException | IllegalArgumentException | ParseException e) {
			if (LUtil.isLogging(Level.SEVERE))
				try {
					LUtil.log(Level.SEVERE, "Could not deserialize macro <br />" + LUtil.string2safeXMLLog(LUtil.formatXML(elXML)), e);
				} catch (TransformerException e1) {
					LUtil.log(Level.SEVERE, "Could not deserialize macro", e);
				}
		}
	}
	/**
	 * Returns this macro´s UID, generated on first request unless it was deserialized from an element.
	 */
	@Override
	public String getBucketUID() {
		if (mstrUID == null)
			mstrUID = UUID.randomUUID().toString();
		return mstrUID;
	}
	protected HandlingModel getHandler() {
		return mhandler;
	}
	protected Map<String, Object> getMeta() {
		return mmapMeta;
	}
	protected LEmailData getSourceEmail() {
		return memail;
	}
	protected IFileItem getSourceFile() {
		return mfileSource;
	}
	protected LFtpFile getSourceFTP() {
		return mfileFtp;
	}
	protected ZipEntry getSourceZIP() {
		return mzipSource;
	}
	/**
	 * Passes this macro´s context on to the parts of the parameter before rendering it.
	 */
	protected MacroResultContainer renderParameter(int iIndex) throws ParseException {
		// The context is pushed before rendering so nested macros see the same source, and every
		// part must be an ACorbitMacro. Without a context set, parts render with whatever context
		// they already had.
		if (mfContextSet && iIndex >= 0 && iIndex < getParameterSize()) {
			for (AMacro part : getParameter(iIndex).getParts())

				((ACorbitMacro) part).setContext(getMeta(), getHandler(), getSourceFile(), getSourceZIP(), getSourceFTP(), getSourceEmail());
		}
		return super.renderParameter(iIndex);
	}
	/**
	 * @return Element with Macro serialized as body, within a parent node called "macro" with attribute "uid" containing this macro´s UID.
	 */
	public Element serializeValue() throws IOException {
		Document doc = LUtil.getEmptyDocument("macro");
		// Calling getBucketUID() here fixes the UID, so the serialized form and later calls agree.
		doc.getDocumentElement().setAttribute("uid", getBucketUID());
		// toString() gives the "%NAME[...]%" text, which is the form deserializeValue() parses
		// back.
		doc.getDocumentElement().appendChild(doc.createTextNode(toString()));

		return doc.getDocumentElement();
	}
	/**
	 * Sets the context used when rendering; it is passed on to the macros of the parameters.
	 * 
	 * @param {Map<String, Object>} mapMeta - Meta data.
	 * @param  {HandlingModel}                            handler - Handler of the current response.
	 * @param  {IFileItem}                             fileSource - The source file.
	 * @param  {ZipEntry}                              zipSource - The source ZIP entry.
	 * @param  {LFtpFile}                               fileFtp - The source FTP file.
	 * @param {LEmailData}                                 email - The source e-mail.
	 */
	public void setContext(Map<String, Object> mapMeta, HandlingModel handler, IFileItem fileSource, ZipEntry zipSource, LFtpFile fileFtp, LEmailData email) {
		// Set even when every argument is null, as close() passes.
		mfContextSet = true;
		mmapMeta = mapMeta;
		mhandler = handler;
		mfileSource = fileSource;
		mzipSource = zipSource;
		mfileFtp = fileFtp;
		memail = email;
	}
}
