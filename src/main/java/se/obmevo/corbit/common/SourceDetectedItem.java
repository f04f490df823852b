/*
 * Records one detected source item and its timing. Checksum, root folder, times, safety interval
 * and flags are stored as string properties of the inherited property model, while an arbitrary
 * object sits in a transient field outside those properties. Times are kept as millisecond strings
 * and read back with "0" as the default. The wanted handling start is derived from detection time
 * plus safety interval, and the handle start and end setters mark processing. createCopy rebuilds
 * an item from its XML form and then reattaches the object, toHTMLString renders a summary table,
 * and equality and hashing use the UID alone.
 */
package se.obmevo.corbit.common;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import se.obmevo.core.APropertyModel;
import se.obmevo.util.CommonUtil;

@SuppressWarnings("unchecked")
public class SourceDetectedItem extends APropertyModel {

	private static final long serialVersionUID = 1L;

	public static final String P_CHECKSUM= "checksum";
	public static final String P_DETECTED_TIME= "detectedTime";
	public static final String P_HANDLE_END_TIME= "handleEndTime";
	public static final String P_HANDLE_START_TIME= "handleStartTime";
	public static final String P_MOD_TIME = "modTime";
	public static final String P_REPORTED= "reported";
	public static final String P_ROOT_FOLDER= "rootFolder";
	public static final String P_SAFETY_INTERVAL= "safetyInterval";
	public static final String P_SOURCE_REMOVED = "sourceRemoved";
	/**
	 * The object is not a model property, so toXML does not carry it and createCopy has to pass it
	 * on separately. Being transient, it is also skipped by Java serialization.
	 */
	private transient Object mobj;

	/**
	 * Stamps the detection time with the current clock. createCopy builds its copy through this
	 * constructor.
	 */
	public SourceDetectedItem() {
		super();
		setDetectedTime(System.currentTimeMillis());
	}
	/**
	 * The detection time is taken from the clock at construction, not passed in. Every other value
	 * comes from the arguments.
	 */
	public SourceDetectedItem(String strUID, Object obj, String strName, String strRootFolder, String strChecksum, long lModTime, long lSafetyInterval) {
		setUID(strUID);
		setName(strName);
		setRootFolder(strRootFolder);
		setObject(obj);
		setModificationTime(lModTime);
		setSafetyInterval(lSafetyInterval);
		setDetectedTime(System.currentTimeMillis());
		setChecksum(strChecksum);
	}
	@Override
	public SourceDetectedItem createCopy() throws InstantiationException, IllegalAccessException, IOException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException {
		SourceDetectedItem mod = null;
		// Reflecting on getClass() makes a subclass produce a copy of its own type. The runtime
		// class must declare a no-argument constructor, or NoSuchMethodException is thrown.
		mod = (SourceDetectedItem) this.getClass().getDeclaredConstructor().newInstance();
		mod.setXML(toXML());
		// The copy shares the same object reference rather than a clone of it.
		mod.setObject(getObject());
		return mod;
	}
	@Override
	public boolean equals(Object obj) {
		// Two items with the same UID are equal even when their checksums or times differ.
		if (obj != null && obj instanceof SourceDetectedItem && ((SourceDetectedItem)obj).getUID().equals(getUID())) {
			return true;
		}
		return false;
	}
	@Override
	public int hashCode() {
		// Hashes on the UID alone to match equals.
		return getUID() == null ? 0 : getUID().hashCode();
	}
	public String getChecksum() {
		return getModelProperty(P_CHECKSUM, "");
	}
	/**
	 * Each numeric getter parses the stored string. A property that was never set reads as 0.
	 */
	public long getDetectedTime() {
		return Long.parseLong(getModelProperty(P_DETECTED_TIME, "0"));
	}
	public long getHandleEndTime() {
		return Long.parseLong(getModelProperty(P_HANDLE_END_TIME, "0"));
	}
	public long getHandleStartTime() {
		return Long.parseLong(getModelProperty(P_HANDLE_START_TIME, "0"));
	}
	/**
	 * Example: detected at 1000 with a safety interval of 500 gives a wanted start of 1500.
	 */
	public long getHandleWantedStartTime() {
		return getDetectedTime() + getSafetyInterval();
	}
	public long getModificationTime() {
		return Long.parseLong(getModelProperty(P_MOD_TIME, "0"));
	}
	public Object getObject() {
		return mobj;
	}
	public String getRootFolder() {
		return getModelProperty(P_ROOT_FOLDER, "");
	}
	public long getSafetyInterval() {
		return Long.parseLong(getModelProperty(P_SAFETY_INTERVAL, "0"));
	}
	/**
	 * Only a positive end time counts as handled. A recorded start time alone does not.
	 */
	public boolean isHandled() {
		if (getHandleEndTime() > 0) {
			return true;
		}
		return false;
	}
	public boolean isReported() {
		// Only the exact string "true" counts. Any other stored text reads as false.
		return "true".equals(getModelProperty(P_REPORTED, "false"));
	}
	public boolean isSourceRemoved() {
		return "true".equals(getModelProperty(P_SOURCE_REMOVED, "false"));
	}

	public SourceDetectedItem setChecksum(String strChecksum) {
		setModelProperty(P_CHECKSUM, strChecksum, false);
		return this;
	}
	public SourceDetectedItem setDetectedTime(long lTime) {
		setModelProperty(P_DETECTED_TIME, lTime+"", false);
		return this;
	}
	public SourceDetectedItem setHandleEndTime(long lTime) {
		setModelProperty(P_HANDLE_END_TIME, lTime+"", false);
		return this;
	}
	public SourceDetectedItem setHandleStartTime(long lTime) {
		setModelProperty(P_HANDLE_START_TIME, lTime+"", false);
		return this;
	}
	public SourceDetectedItem setModificationTime(long lTime) {
		setModelProperty(P_MOD_TIME, lTime+"", false);
		return this;
	}
	public void setObject(Object obj) {
		mobj = obj;
	}
	public SourceDetectedItem setReported(boolean fReported) {
		setModelProperty(P_REPORTED, fReported ? "true":"false", false);
		return this;
	}
	public SourceDetectedItem setRootFolder(String str) {
		setModelProperty(P_ROOT_FOLDER, str, false);
		return this;
	}
	public SourceDetectedItem setSafetyInterval(long lSafetyInterval) {
		setModelProperty(P_SAFETY_INTERVAL, lSafetyInterval+"", false);
		return this;
	}
	/**
	 * Can only set the flag. No method here clears it again.
	 */
	public SourceDetectedItem setSourceRemoved() {
		setModelProperty(P_SOURCE_REMOVED, "true", false);
		return this;
	}

	@Override
	public String toHTMLString() {
		StringBuffer str = new StringBuffer();

		str.append("<table class=\"table table-sm table-striped\"><tbody>");
		// Name, root folder and checksum are escaped because they are free text. The time cells
		// are produced by the formatter and are appended as they are.
		str.append("<tr><th>Name</th><td>").append(escapeHTML(getName())).append("</td></tr>");
		str.append("<tr><th>Root folder</th><td>").append(escapeHTML(getRootFolder())).append("</td></tr>");
		str.append("<tr><th>Checksum</th><td>").append(escapeHTML(getChecksum())).append("</td></tr>");
		// A detection time of 0 or less is shown as "not yet set" instead of the epoch.
		str.append("<tr><th>Detected Time</th><td>").append(getDetectedTime() > 0 ? CommonUtil.getTime(getDetectedTime(), "yyyy-MM-dd HH:mm:ss"):"not yet set").append("</td></tr>");
		// With no recorded start, shows the computed wanted start in brackets instead.
		str.append("<tr><th>Handle Start Time</th><td>").append(getHandleStartTime() > 0 ? CommonUtil.getTime(getHandleStartTime(), "yyyy-MM-dd HH:mm:ss"):("[calculated " + CommonUtil.getTime(getHandleWantedStartTime(), "yyyy-MM-dd HH:mm:ss") + "]")).append("</td></tr>");
		// The duration is end minus start in milliseconds. Example: end 2500 and start 1500 shows
		// "( 1000 ms)".
		str.append("<tr><th>Handled Time</th><td>").append(isHandled() ? (CommonUtil.getTime(getHandleEndTime(), "yyyy-MM-dd HH:mm:ss") + " ( "+(getHandleEndTime() - getHandleStartTime())+" ms)"):"<i>[not yet handled]</i>").append("</td></tr>");
		// Formatted whatever its value, so an unset modification time of 0 is shown as the epoch.
		str.append("<tr><th>Modification Time</th><td>").append(CommonUtil.getTime(getModificationTime(), "yyyy-MM-dd HH:mm:ss")).append("</td></tr>");
		str.append("</tbody></table>");

		return str.toString();
	}
	/**
	 * A null input gives "", and exactly five characters are replaced by entities. Example: "a<b &
	 * 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 */
	private static String escapeHTML(String strText) {
		if (strText == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(strText.length());
		for (int i = 0; i < strText.length(); i++) {
			char c = strText.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	

}
