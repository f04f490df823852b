/*
 * Base model for workflow sources. It keeps a live ScheduleModel in step with the "xml-schedule"
 * model property, and it moves legacy schedule properties into that property. It passes detected
 * files, FTP files, emails, assets, timer ticks, errors and scan status to registered
 * IWorkflowSourceListener instances. It also tracks the detected items that CorbitSourceUtil holds
 * for this source's getVIID(). Changing the schedule through setSchedule writes its XML and
 * attaches a shared change listener, and setting the XML key through modelPropertySet rebuilds the
 * live schedule from that XML.
 */
package se.obmevo.corbit.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.IItemWrapper;
import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.corbit.common.util.CorbitSourceUtil;
import se.obmevo.core.IVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;
import se.obmevo.util.LogUtil;
import se.obmevo.util.StringUtil;

public abstract class AWorkflowSourceModel extends AWComponentModel implements IWorkflowSourceModel {
	private static final long serialVersionUID = 1L;
	public static final long NEXT_SCAN_AUTO = -100L;
	/**
	 * Model property key that holds the schedule as XML; setSchedule, the schedule change listener
	 * and modelPropertySet keep it in step with mpropSchedule.
	 */
	public static final String P_SCHEDULE_XML = "xml-schedule";
	/**
	 * Live schedule, transient, so after deserialization getSchedule rebuilds it from the XML
	 * property.
	 */
	private transient ScheduleModel mpropSchedule;
	/**
	 * Built once by getListenerScheduleChange and then reused, so the instance added to a schedule
	 * is the same one setSchedule later removes.
	 */
	private transient PropertyChangeListener mlistenerSchedule;

	@Override
	public void addSourceListener(IWorkflowSourceListener listener) {
		getListenerList().add(IWorkflowSourceListener.class, listener);
	}

	@Override
	protected void checkModelPropertiesImpl() {
		String strOld = null;
		super.checkModelPropertiesImpl();
		// "schedule"
		strOld = getModelProperty("schedule", "");
		if (strOld != null && strOld.length() > 0) {
			if (getModelProperty(P_SCHEDULE_XML, "").isEmpty()) {
				// An existing XML schedule wins: the legacy value is copied only when the new key
				// is empty, but the legacy key is removed either way.
				setModelProperty(P_SCHEDULE_XML, strOld, false);// put in XML property
			}
			removeModelProperty("schedule");
		}
		// "scanSchedule"
		strOld = getModelProperty("scanSchedule", "");
		if (strOld != null && strOld.length() > 0) {
			Document doc = null;
			Element elRoot = null;
			try {
				doc = LUtil.getXMLDocument(strOld);
				elRoot = (doc == null ? null : doc.getDocumentElement());
			} catch (IOException e) {
				e.printStackTrace();
			}
			// If the legacy XML does not parse, elRoot is null, nothing is converted and the legacy
			// property is kept. The first converted value stores the XML and swaps in a new live
			// schedule, so the converted one is set back as the live schedule.
			ScheduleModel schedule = getSchedule();
			convertScanSchedule(schedule, elRoot);
			setSchedule(schedule);
			if (elRoot != null)
				removeModelProperty("scanSchedule");
		}
		// ".scanAtActivation"
		strOld = getModelProperty(".scanAtActivation", "");
		if (strOld != null && strOld.length() > 0) {
			ScheduleModel schedule = getSchedule();
			// Only the exact string "true" turns on scanning at activation, so any other non-empty
			// value, such as "yes", turns it off; the legacy key is removed in both cases.
			schedule.setScanAtActivation("true".equals(strOld));
			// Setting the schedule back persists the flag, because a schedule built lazily by
			// getSchedule has no change listener attached.
			setSchedule(schedule);
			removeModelProperty(".scanAtActivation");
		}
		strOld = null;
	}

	// Converts the legacy scan schedule XML into the given schedule
	private void convertScanSchedule(ScheduleModel schedule, Element elRoot) {
		NodeList lstPart = null;
		Node elPart = null;
		List<Boolean> lstDayActive = new ArrayList<Boolean>();
		String strTmp = null;
		SchedulePartModel part = null;
		if (elRoot != null) {
			// A missing or non-numeric task or interval attribute makes Integer.parseInt throw
			// NumberFormatException, which is not caught here, so the legacy property stays in
			// place.
			schedule.setScheduleTask(ScheduleTask.parseTask(
					Integer.parseInt(LUtil.getNodeAttribute(elRoot, "task"))));
			schedule.setInterval(Integer.parseInt(LUtil.getNodeAttribute(elRoot, "interval")));
			strTmp = LUtil.getNodeAttribute(elRoot, "startTimeMS");
			if (strTmp != null && strTmp.length() > 0) {
				// Epoch milliseconds are formatted in the JVM default time zone, and only the hour
				// and minute are kept; for example, 3600000 gives 01:00 under UTC but 02:00 under
				// UTC+1.
				Date date = new Date(Long.parseLong(strTmp));
				SimpleDateFormat sdH = new SimpleDateFormat("HH");
				SimpleDateFormat sdM = new SimpleDateFormat("mm");
				schedule.setStartTime(Integer.parseInt(sdH.format(date)), Integer.parseInt(sdM.format(date)));
			} else {
				// Falls back to an "HH:mm" string such as "07:30", which gives start time 7 and
				// 30; a missing or unparseable value is swallowed and the start time stays as it
				// was.
				strTmp = LUtil.getNodeAttribute(elRoot, "startTime");
				try {
					SimpleDateFormat sdHM = new SimpleDateFormat("HH:mm");
					Date date = sdHM.parse(strTmp);
					SimpleDateFormat sdH = new SimpleDateFormat("HH");
					SimpleDateFormat sdM = new SimpleDateFormat("mm");
					schedule.setStartTime(Integer.parseInt(sdH.format(date)), Integer.parseInt(sdM.format(date)));
				} catch (Exception e) {
				}
			}
			// Day flags are stored as attributes day0, day1, ... until one is missing
			int iDay = 0;
			while (true) {
				strTmp = LUtil.getNodeAttribute(elRoot, "day" + iDay);
				if (strTmp == null || strTmp.length() < 1)
					break;
				// Only "true" counts as active, so day0="true" and day1="no" with no day2 gives
				// the selected days [true, false].
				lstDayActive.add("true".equals(strTmp));
				iDay += 1;
			}
			boolean[] rgfDay = new boolean[lstDayActive.size()];
			int iM = rgfDay.length;
			for (int i = 0; i < iM; i++)
				rgfDay[i] = lstDayActive.get(i);
			schedule.setSelectedDays(rgfDay);
			// Without a schedulePartList element, item(0) is null and the chained call throws; the
			// catch leaves lstPart null, so no parts are added.
			try {
				lstPart = ((Element) elRoot.getElementsByTagName("schedulePartList").item(0))
						.getElementsByTagName("schedulePartItem");
			} catch (Exception e) {
			}
			iM = (lstPart == null ? 0 : lstPart.getLength());
			for (int i = 0; i < iM; i++) {
				elPart = lstPart.item(i);
				// Each item's first schedulePart element is converted; an item without one still
				// yields an empty part, because convertScanSchedulePart never returns null.
				part = convertScanSchedulePart(
						(Element) ((Element) elPart).getElementsByTagName("schedulePart").item(0));
				if (part != null)
					schedule.addSchedulePart(part);
			}
		}
		lstPart = null;
		elPart = null;
		lstDayActive = null;
		strTmp = null;
		part = null;
	}

	/**
	 * Builds a part by running the same attribute conversion on the part element, passing the part
	 * in as the schedule, and then stores its first "when" child as formatted XML; any failure
	 * while reading "when" is swallowed.
	 */
	private SchedulePartModel convertScanSchedulePart(Element elRoot) {
		SchedulePartModel part = new SchedulePartModel();
		Node elWhen = null;
		if (elRoot != null) {
			convertScanSchedule(part, elRoot);
			try {
				elWhen = elRoot.getElementsByTagName("when").item(0);
				part.setWhenXML(LUtil.formatXML(elWhen));
			} catch (Exception e) {
			}
		}
		elWhen = null;
		return part;
	}

	@Override
	public AWorkflowSourceModel createCopy() throws InstantiationException, IllegalAccessException, IOException,
			IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		// The copy is stamped with the current time while it is silent, and silence is switched
		// off again before the copy is returned.
		AWorkflowSourceModel mod = (AWorkflowSourceModel) super.createCopy();
		mod.setSilent(true);
		mod.setModificationTime(System.currentTimeMillis());
		mod.setSilent(false);
		return mod;
	}

	public Comparator<SourceDetectedItem> createDetectedComparator() {
		return new GeneralSourceDetectedComparator(this);
	}

	/**
	 * Builds a collapsible HTML log entry whose pattern fills a styled title div, the HTML from
	 * getPrettyLog and the extra text. The LogType chooses the CSS classes, label and button
	 * style, and a type with no case gives an empty string.
	 */
	protected String createLogDiv(SourceDetectedItem item, Object objHandled, LogType type, String strExtraMessage) {
		StringBuffer str = new StringBuffer();
		str.append("<div class=\"{0}\">{1}</div>{2}<div>{3}</div>");
		MessageFormat formatLog = new MessageFormat(str.toString());
		// The detected item's HTML is appended only when an extra message is given, so with a null
		// message the last slot is empty even if an item is passed.
		String strE = (strExtraMessage == null ? ""
				: strExtraMessage + (item == null ? "" : "<div><h5>Detected Item</h5>" + item.toHTMLString()));
		switch (type) {
		case DETECTED:
			return LogUtil.wrapCollapsible("Detected " + getPrettyName(objHandled),
					formatLog.format(new Object[] { "bg-primary text-white", "Item detected", getPrettyLog(objHandled),
							strE }),
					null, "btn-outline-primary");
		case HANDLED_OK:
			return LogUtil.wrapCollapsible("Handled OK " + getPrettyName(objHandled),
					formatLog.format(new Object[] { "bg-success text-white", "Item handled", getPrettyLog(objHandled),
							strE }),
					null, "btn-outline-success");
		case HANDLED_ERROR:
			return LogUtil.wrapCollapsible("Error " + getPrettyName(objHandled),
					formatLog.format(new Object[] { "bg-danger text-white", "Error", getPrettyLog(objHandled), strE }),
					null, "btn-outline-danger");
		case IGNORED:
			return LogUtil.wrapCollapsible("Ignored " + getPrettyName(objHandled),
					formatLog.format(new Object[] { "bg-faded", "Item ignored", getPrettyLog(objHandled), strE }),
					null, "btn-outline-faded");
		case POLLED:
			return LogUtil.wrapCollapsible("Polled " + getPrettyName(objHandled),
					formatLog.format(new Object[] { "bg-primary text-white", "Item polled", getPrettyLog(objHandled),
							strE }),
					null, "btn-outline-primary");
		case REMOVED:
			return LogUtil.wrapCollapsible("Removed " + getPrettyName(objHandled),
					formatLog.format(new Object[] { "bg-faded", "Item removed from detected list",
							getPrettyLog(objHandled), strE }),
					null, "btn-outline-faded");
		default:
			return "";
		}
	}

	private List<SourceDetectedItem> detectedItemsImpl() {
		// Detected items live in CorbitSourceUtil, keyed by this source's getVIID(); when there is
		// no source util there is no list, and null is returned.
		if (CorbitSourceUtil.getSourceUtil() != null) {
			return CorbitSourceUtil.getSourceUtil().getSourceDetectedItems(getVIID());
		}
		return null;
	}

	@Override
	public boolean equals(Object obj) {
		// Equality goes by getVCID alone, so any IVersionModel with the same value counts as equal
		// to this source, whatever its class.
		if (obj != null && obj instanceof IVersionModel && ((IVersionModel) obj).getVCID().equals(getVCID()))
			return true;
		return false;
	}

	@Override
	public void fileDeleted(File fileSource) {
	}

	@Override
	public void filePolled(File fileSource) {
	}

	protected boolean fireEmailHandleQuestion(String strMessageID) {
		// The listener array holds pairs of listener class and listener, so i walks the class
		// slots and i + 1 is the listener; with 4 entries iM is 3 and i takes 0 and 2.
		Object[] rglistener = getListenerList().getListenerList();
		boolean fShouldHandle = false;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		// Stops at the first listener that answers true; a listener that throws counts as having
		// answered no.
		for (int i = 0; !fShouldHandle && i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				try {
					fShouldHandle = fShouldHandle
							|| ((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleQuestion(this, strMessageID);
				} catch (Throwable e) {
				}
			}
		rglistener = null;
		return fShouldHandle;
	}

	protected void fireHandleAsset(PortfolioAssetModel asset, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		// fEmpty turns false only when a source listener is found, so the warning is logged only
		// when no listener would handle the asset; a listener that throws does not stop the ones
		// after it.
		boolean fEmpty = true;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		for (int i = 0; i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				try {
					fEmpty = false;
					((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleAsset(this, asset, detectedItem);
				} catch (Throwable e) {
				}
			}
		if (fEmpty)
			log(Level.WARNING, new Object[] { "No listeners on source when firing asset handling" });
		rglistener = null;
	}

	/**
	 * Uses the same pair walk as fireHandleAsset: every source listener gets the file, and a
	 * warning is logged when none is registered.
	 */
	protected void fireHandleFile(FTFile file, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		for (int i = 0; i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				try {
					fEmpty = false;
					((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleFile(this, file, detectedItem);
				} catch (Throwable e) {
				}
			}
		if (fEmpty)
			log(Level.WARNING, new Object[] { "No listeners on source when firing file handling" });
		rglistener = null;
	}

	protected void fireHandleFTP(LFtpFile fileFTP, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		for (int i = 0; i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				try {
					fEmpty = false;
					((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleFTPFile(this, fileFTP, detectedItem);
				} catch (Throwable e) {
				}
			}
		if (fEmpty)
			log(Level.WARNING, new Object[] { "No listeners on source when firing FTP handling" });
		rglistener = null;
	}

	protected void fireHandleEmail(LEmailData email, SourceDetectedItem detectedItem) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		for (int i = 0; i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				try {
					fEmpty = false;
					((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleEmail(this, email, detectedItem);
				} catch (Throwable e) {
				}
			}
		if (fEmpty)
			log(Level.WARNING, new Object[] { "No listeners on source when firing email handling" });
		rglistener = null;
	}

	protected void fireHandleTimer() {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		for (int i = 0; i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				try {
					fEmpty = false;
					((IWorkflowSourceListener) rglistener[i + 1]).sourceHandleTimer(this);
				} catch (Throwable e) {
				}
			}
		if (fEmpty)
			log(Level.WARNING, new Object[] { "No listeners on source when firing timer" });
		rglistener = null;
	}

	/**
	 * Every source listener is told of the error in turn; exceptions from one listener are
	 * swallowed so the later ones still run.
	 */
	protected boolean fireRuntimeError(WorkflowRuntimeError error, String strMessage) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fShouldHandle = false;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		for (int i = 0; !fShouldHandle && i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				try {
					((IWorkflowSourceListener) rglistener[i + 1]).sourceRuntimeError(this, error, strMessage);
				} catch (Throwable e) {
				}
			}
		rglistener = null;
		return fShouldHandle;
	}

	protected void fireScanning(boolean fScanning) {
		Object[] rglistener = getListenerList().getListenerList();
		boolean fEmpty = true;
		int iM = (rglistener == null ? 0 : rglistener.length - 1);
		// These listener calls are not wrapped in try, unlike the handle methods, so an exception
		// from one listener stops the rest and reaches the caller.
		for (int i = 0; i < iM; i += 2)
			if (rglistener[i] == IWorkflowSourceListener.class) {
				fEmpty = false;
				((IWorkflowSourceListener) rglistener[i + 1]).sourceScanning(this, fScanning);
			}
		if (fEmpty)
			log(Level.WARNING, new Object[] { "No listeners on source when firing scan status" });
		rglistener = null;
	}

	@Override
	public WorkflowComponentCategoryType getCategory() {
		return WorkflowComponentCategoryType.SOURCE;
	}

	@Override
	public String getConnectorInputUID() {
		return null;
	}

	@Override
	public List<String> getConnectorOutputUIDs() {
		return new ArrayList<String>();
	}

	public SourceDetectedItem getDetectedItem(String strDetectedItemUID) {
		// Locks on the detected list itself, as reportHandleStart, reportHandleEnd, reportRemoved
		// and resetDetectedItems also do; these methods need a source util, since a null list
		// makes synchronized throw NullPointerException.
		synchronized (getDetectedItems()) {
			for (SourceDetectedItem item : getDetectedItems())
				if (item.getUID().equals(strDetectedItemUID))
					return item;
		}
		return null;
	}

	public List<SourceDetectedItem> getDetectedItems() {
		return detectedItemsImpl();
	}

	public abstract int getFolderFileCount(String strFolderPath) throws IOException;

	/**
	 * On any schedule change, the listener rewrites the XML property from the current schedule,
	 * passing false as the last argument, just as setSchedule does.
	 */
	private PropertyChangeListener getListenerScheduleChange() {
		if (mlistenerSchedule == null)
			mlistenerSchedule = new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					try {
						setModelProperty(P_SCHEDULE_XML,
								(getSchedule() == null ? null : getSchedule().toXML()), false);
					} catch (TransformerException | IOException e) {
						e.printStackTrace();
					}
				}
			};
		return mlistenerSchedule;
	}

	/**
	 * Renders File, LFtpFile and PortfolioAssetModel as a small HTML table with times formatted as
	 * yyyy-MM-dd HH:mm:ss; any other object falls back to toString, and null gives an empty
	 * string.
	 */
	protected static String getPrettyLog(Object objHandled) {
		if (objHandled == null)
			return "";
		else if (objHandled instanceof File)
			return "<table class=\"table table-condensed\"><tbody><tr><th>File</th><td>"
					+ ((File) objHandled).getPath() + "</td></tr>" + "<tr><th>Size</th><td>"
					+ ((File) objHandled).length() + " bytes</td></tr>"
					+ "<tr><th>Modification time</th><td>"
					+ LUtil.getTime(new Date(((File) objHandled).lastModified()), "yyyy-MM-dd HH:mm:ss")
					+ "</td></tr>" + "</tbody></table>";
		else if (objHandled instanceof LFtpFile)
			return "<table class=\"table table-condensed\"><tbody><tr><th>FTP File</th><td>"
					+ ((LFtpFile) objHandled).getFilePath() + "</td></tr>" + "<tr><th>Size</th><td>"
					+ ((LFtpFile) objHandled).getLength() + " bytes</td></tr>"
					+ "<tr><th>Modification time</th><td>"
					+ LUtil.getTime(new Date(((LFtpFile) objHandled).lastModified()), "yyyy-MM-dd HH:mm:ss")
					+ "</td></tr>" + "</tbody></table>";
		else if (objHandled instanceof PortfolioAssetModel)
			return "<table class=\"table table-condensed\"><tbody><tr><th>Portfolio Asset</th><td>"
					+ ((PortfolioAssetModel) objHandled).getName() + "</td></tr>"
					+ "<tr><th>Modification time</th><td>"
					+ LUtil.getTime(new Date(((PortfolioAssetModel) objHandled).getLastModified()),
							"yyyy-MM-dd HH:mm:ss")
					+ "</td></tr>" + "</tbody></table>";
		else
			return objHandled.toString();
	}

	protected static String getPrettyName(Object objHandled) {
		if (objHandled == null)
			return "";
		else if (objHandled instanceof File)
			return ((File) objHandled).getName();
		else if (objHandled instanceof LFtpFile)
			return ((LFtpFile) objHandled).getName();
		else if (objHandled instanceof PortfolioAssetModel)
			return ((PortfolioAssetModel) objHandled).getName();
		else
			return objHandled.toString();
	}

	@Override
	public ScheduleModel getSchedule() {
		// The default schedule is SECONDLY with interval 60. Its XML is the fallback when the
		// property is absent, and parse errors are swallowed, which keeps the default. This lazily
		// built schedule gets no change listener, so its edits reach the XML only after it is
		// passed to setSchedule.
		if (mpropSchedule == null) {
			mpropSchedule = new ScheduleModel(ScheduleTask.SECONDLY).setInterval(60);
			try {
				mpropSchedule.setXML(
						LUtil.string2Element(getModelProperty(P_SCHEDULE_XML, LUtil.formatXML(mpropSchedule.toXML()))));
			} catch (TransformerException | IOException e) {
			}
		}
		return mpropSchedule;
	}

	public abstract boolean hasFile(String strFileName);

	@Override
	public boolean isAutoFolderScan() {
		return (getSchedule() == null ? false : getSchedule().getScheduleTask() == ScheduleTask.AUTOMATED);
	}

	public boolean isInitialized() {
		if (CorbitSourceUtil.getSourceUtil() != null && CorbitSourceUtil.getSourceUtil().isSourceInitialized(getVIID()))
			return true;
		return false;
	}

	@Override
	public boolean isScanAtActivation() {
		return (getSchedule() == null ? false : getSchedule().isScanAtActivation());
	}

	@Override
	protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
		super.modelPropertySet(strKey, strValue, fMoreUpdates);
		// A new XML value replaces the live schedule with one parsed from it, and a value that
		// fails to parse gives a default-constructed ScheduleModel. Passing false stops
		// setSchedule from writing the same XML back to this key.
		if (P_SCHEDULE_XML.equals(strKey)) {
			ScheduleModel mod = new ScheduleModel();
			try {
				mod.setXML(StringUtil.getXMLRootElement(strValue));
			} catch (Exception e) {
			}
			setSchedule(mod, false);
		}
	}

	public abstract boolean sourceItemExists(IItemWrapper itemWrapper);

	@Override
	public void removeSourceListener(IWorkflowSourceListener listener) {
		getListenerList().remove(IWorkflowSourceListener.class, listener);
	}

	public void reportHandleEnd(LiveWorkflowModel workflow, String strDetectedItemUID) {
		// Handles only the first item with the UID. The item gets its end time and is deleted from
		// the detected items unless the workflow setup uses a cache, in which case it stays
		// detected. The removal runs inside the lock, and when nothing matches an empty list is
		// passed.
		List<SourceDetectedItem> lstDelete = new ArrayList<SourceDetectedItem>();
		synchronized (getDetectedItems()) {
			for (SourceDetectedItem item : getDetectedItems()) {
				if (item.getUID().equals(strDetectedItemUID)) {
					item.setHandleEndTime(System.currentTimeMillis());
					log(Level.FINER,
							new Object[] { LogUtil
									.wrapCollapsible(
											"Source is notified that object is handled: " + item.getName()
													+ (workflow.getWorkflowSetupModel().isUsingCache()
															? " (workflow is using cache so the item is remaining as detected)"
															: " (will be deleted from detected items)"),
											item.toHTMLString()) });
					if (!workflow.getWorkflowSetupModel().isUsingCache())
						lstDelete.add(item);
					break;
				}
			}
			CorbitSourceUtil.getSourceUtil().removeSourceDetectedItems(getVIID(), lstDelete);
		}
		lstDelete = null;
	}

	public void reportHandleStart(LiveWorkflowModel workflow, String strDetectedItemUID) {
		synchronized (getDetectedItems()) {
			for (SourceDetectedItem item : getDetectedItems()) {
				if (item.getUID().equals(strDetectedItemUID)) {
					item.setHandleStartTime(System.currentTimeMillis());
					break;
				}
			}
		}
	}

	public void reportRemoved(String strDetectedItemUID) {
		synchronized (getDetectedItems()) {
			for (SourceDetectedItem item : getDetectedItems()) {
				if (item.getUID().equals(strDetectedItemUID)) {
					// The item is flagged as removed from the source before it is dropped from the
					// util's detected list, so anyone holding the object sees the flag.
					item.setSourceRemoved();
					CorbitSourceUtil.getSourceUtil().removeSourceDetectedItems(getVIID(), Arrays.asList(item));
					break;
				}
			}
		}
	}

	public void resetDetectedItems() {
		synchronized (getDetectedItems()) {
			log(Level.FINE, new Object[] { "Resets (removes) all detected items" });
			// Clears the list held by the source util directly, rather than going through
			// removeSourceDetectedItems.
			CorbitSourceUtil.getSourceUtil().getSourceDetectedItems(getVIID()).clear();
		}
	}

	@Override
	public void setSchedule(ScheduleModel schedule) {
		setSchedule(schedule, true);
	}

	public void setSchedule(ScheduleModel schedule, boolean fUpdate) {
		// The old schedule loses the shared listener first, so its later changes no longer rewrite
		// the XML property.
		if (mpropSchedule != null)
			mpropSchedule.removePropertyChangeListener(getListenerScheduleChange());
		mpropSchedule = schedule;
		// With fUpdate false, as modelPropertySet uses it, the property is not rewritten because
		// it already holds this XML; a null schedule writes null.
		if (fUpdate)
			try {
				setModelProperty(P_SCHEDULE_XML, (mpropSchedule == null ? null : mpropSchedule.toXML()), false);
			} catch (TransformerException | IOException e) {
				e.printStackTrace();
			}
		// Keep the XML property in sync with later changes to the schedule
		if (mpropSchedule != null)
			mpropSchedule.addPropertyChangeListener(getListenerScheduleChange());
	}

	protected enum LogType {
		/**
		 * Chooses the label and CSS classes that createLogDiv uses.
		 */
		DETECTED, HANDLED_OK, HANDLED_ERROR, IGNORED, POLLED, REMOVED
	}

	public class GeneralSourceDetectedComparator implements Comparator<SourceDetectedItem> {
		private AWorkflowSourceModel msource;

		public GeneralSourceDetectedComparator(AWorkflowSourceModel source) {
			super();
			msource = source;
		}

		@Override
		public int compare(SourceDetectedItem o1, SourceDetectedItem o2) {
			// Unreported items sort before reported ones, and then items sort by name; for
			// example, an unreported "b" comes before a reported "a".
			if (o1.isReported() != o2.isReported())
				return (o1.isReported() ? 1 : -1);
			else
				return o1.getName().compareTo(o2.getName());
		}

		public AWorkflowSourceModel getSource() {
			return msource;
		}
	}
}
