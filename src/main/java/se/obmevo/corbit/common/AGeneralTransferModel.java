/*
 * Keeps a model's connection status in three model properties and re-checks the connection on a
 * background thread when a connection-related property changes. When modelPropertySet gets a key
 * that isConnectionPropertyKey accepts, checkConnection starts a CheckConnectionThread, but only
 * for Connectable instances. That thread polls once a second until getConnectionString is
 * non-empty and differs from the last checked string, records it and calls checkConnectionImpl
 * once. A parent model can mirror a sub-model's status by listening for its connection-change
 * event, and the listener is stored under the sub-model's VIID so it can be detached again. Copies
 * and merges carry the status and last connection string across, and toHTMLString renders all
 * properties as a sorted, escaped table that stays cached until modelPropertySet clears it.
 */
package se.obmevo.corbit.common;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.transformation.SortedList;

import se.obmevo.LThread;
import se.obmevo.ThreadIDHolder;
import se.obmevo.core.AVersionModel;
import se.obmevo.core.Connectable;
import se.obmevo.core.IComparableSetupModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;
import se.obmevo.core.layout.LayoutTextAreaModel;
import se.obmevo.core.layout.LayoutTextFieldModel;
import se.obmevo.util.StringUtil;

public class AGeneralTransferModel extends AVersionModel implements TransferContainer, ThreadIDHolder {
	/**
	 * Copies the sub-model's current status at once and again every time it fires
	 * TEMP_P_CONNECTION_CHANGE; since each copy overwrites all three properties, this model shows
	 * whichever added sub-model changed last.
	 */
	protected void addSubConnectionStatusModel(final AGeneralTransferModel mod) {
		String strVIID = mod.getVIID();
		PropertyChangeListener listener = new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				setConnectionStatus(mod.getConnectionStatus(), mod.getConnectionStatusText(), mod.getConnectionStatusTooltip());
			}
		};
		mod.addPropertyChangeListener(TEMP_P_CONNECTION_CHANGE, listener);
		subConnectionStatusModelMap().put(strVIID, listener);
		setConnectionStatus(mod.getConnectionStatus(), mod.getConnectionStatusText(), mod.getConnectionStatusTooltip());
	}
	@Override
	public void applyTransferChange(  ILayoutComponent<? extends ILayoutComponentModel> cmp ) {
		// Picks the setter by the component's input reference UID and ignores any other UID; the
		// casts require the name input to be a text field and the description input a text area.
		switch (cmp.getLayoutModel().getInputReferenceUID()) {
		case INPUT_KEY_NAME: setName(((LayoutTextFieldModel)cmp.getLayoutModel()).getText()); break;
		case INPUT_KEY_DESCRIPTION: setDescription(((LayoutTextAreaModel)cmp.getLayoutModel()).getText()); break;
		}
	}	
	protected final void checkConnection() {
		// Each call raises CONNECTION_THREAD_ID before starting a thread, so getCurrentThreadID
		// reports the newest thread's ID for the connection thread class.
		if (this instanceof Connectable) (new CheckConnectionThread(++CONNECTION_THREAD_ID, this, CONNECTION_THREAD_CLASS)).start();
	}
	/**
	 * Hook that the check thread runs once after recording a new connection string; it does
	 * nothing here.
	 */
	protected void checkConnectionImpl() {
		
	}
	@Override
	public AGeneralTransferModel createCopy() throws InstantiationException,
			IllegalAccessException, IOException,
			IllegalArgumentException,
			InvocationTargetException, NoSuchMethodException,
			SecurityException {
		// The connection status and last connection string are set on the copy explicitly, on top
		// of what the superclass copy produces.
		AGeneralTransferModel mod = (AGeneralTransferModel)super.createCopy();
		mod.setLastConnectionString(getLastConnectionString());
		mod.setConnectionStatus(getConnectionStatus(), getConnectionStatusText(), getConnectionStatusTooltip());
		return mod;
	}
	public String getConnectionStatus() {
		// An unset status reads as "closed", while an unset status text or tooltip reads as "".
		return getModelProperty(TEMP_P_CONNECTION_STATUS, "closed");
	}
	public String getConnectionStatusText() {
		return getModelProperty(TEMP_P_CONNECTION_STATUS_TEXT, "");
	}
	public String getConnectionStatusTooltip() {
		return getModelProperty(TEMP_P_CONNECTION_STATUS_TOOLTIP, "");
	}
	/**
	 * With this empty default the check thread never reaches checkConnectionImpl and keeps polling
	 * until it is stopped.
	 */
	protected String getConnectionString() {
		return "";
	}
	@Override
	public int getCurrentThreadID(String strThreadClass) {
		int iRet = 0;
		// Any other thread class gets 0.
		if (CONNECTION_THREAD_CLASS.equals(strThreadClass)) iRet = CONNECTION_THREAD_ID;
		return iRet;
	}
	public String getLastConnectionString() {
		return getModelProperty(TEMP_P_LAST_CONNECTION_ID, "");

	}
	/**
	 * Returning false means no property change starts a connection check; subclasses name the keys
	 * that affect the connection.
	 */
	protected boolean isConnectionPropertyKey(String strKey) {
		return false;
	}
	@Override
	public void mergeEdited(IComparableSetupModel<?> mod) {
		super.mergeEdited(mod);
		// The cast requires mod to be an AGeneralTransferModel.
		setLastConnectionString(((AGeneralTransferModel)mod).getLastConnectionString());
		setConnectionStatus(((AGeneralTransferModel)mod).getConnectionStatus(), ((AGeneralTransferModel)mod).getConnectionStatusText(), ((AGeneralTransferModel)mod).getConnectionStatusTooltip());
	}
	@Override
	protected void modelPropertySet( String strKey, String strValue, boolean fMoreUpdates ) {
		super.modelPropertySet( strKey, strValue, fMoreUpdates );
		// Clears the cached HTML so the next toHTMLString call rebuilds it with the new value.
		mstrHTMLDesc = null;
		if (isConnectionPropertyKey(strKey)) checkConnection();
	}
	protected void removeSubConnectionStatusModel(AGeneralTransferModel mod) {
		String strVIID = mod.getVIID();
		mod.removePropertyChangeListener(TEMP_P_CONNECTION_CHANGE, subConnectionStatusModelMap().remove(strVIID));
		// Detaches the listener stored under the sub-model's VIID, then clears this model's
		// status.
		setConnectionStatus(null,null, null);
	}
	public void setConnectionStatus(String strStatusID, String strStatusText, String strTooltip) {
		setModelProperty(TEMP_P_CONNECTION_STATUS, strStatusID, true);
		setModelProperty(TEMP_P_CONNECTION_STATUS_TEXT, strStatusText, true);
		setModelProperty(TEMP_P_CONNECTION_STATUS_TOOLTIP, strTooltip, true);
		// Fires one event after all three properties are written, so listeners such as the mirror
		// in addSubConnectionStatusModel read a complete set.
		firePropertyChange(TEMP_P_CONNECTION_CHANGE, 0, 1);
	}
	public void setLastConnectionString(String strConnectionString ) {
		setModelProperty(TEMP_P_LAST_CONNECTION_ID, strConnectionString, false);

	}
	private Map<String, PropertyChangeListener> subConnectionStatusModelMap() {
		// Created on first use; because the field is transient, a deserialized model starts with
		// an empty map.
		if (mmapSubConnectionStatusModel == null) mmapSubConnectionStatusModel = new HashMap<String, PropertyChangeListener>();
		return mmapSubConnectionStatusModel;
	}
	protected String getValueForHTML(String strKey) {
		// Masks values of keys starting with "pw-" and escapes all others, with missing values
		// shown as "". For example, key "pw-db" shows *** HIDDEN ***.
		return (strKey.startsWith("pw-") ? "*** HIDDEN ***" : StringUtil.htmlEscape(getModelProperty(strKey, "")));
	}
	@Override
	public String toHTMLString() {
		if (mstrHTMLDesc == null) {
			StringBuffer strHTML = new StringBuffer();
			String strV = null;
			strHTML.append("<h5>").append(StringUtil.htmlEscape(String.valueOf(getName()))).append(" [").append(getClass().getName()).append("]</h5>");
			strHTML.append("<table class=\"table table-sm table-striped\">");
			strHTML.append("<tbody>");
			// Sorts keys without regard to case, so "alpha", "Beta" and "gamma" appear in that
			// order.
			final SortedList<String> lstKey = new SortedList<String>(FXCollections.observableArrayList(getModelProperties().keySet()), new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					return o1.compareToIgnoreCase(o2);
				}
			});
			for (String strKey : lstKey) {
				// Skips the row when getValueForHTML returns null, which a subclass override can
				// use to hide a key.
				if ((strV = getValueForHTML(strKey)) != null) {
					strHTML.append("<tr><th>").append(StringUtil.htmlEscape(strKey)).append("</th>");
					strHTML.append("<td>").append(strV).append("</td></tr>");
				}
			}
			// Lets subclasses append rows before the table body is closed.
			htmlStringCreated(strHTML);
			strHTML.append("</tbody>");
			strHTML.append("</table>");
			mstrHTMLDesc = strHTML.toString();
			strHTML = null;
		}
		return mstrHTMLDesc;
	}
	@Override
	protected void xmlIsSet() {
		super.xmlIsSet();
		// Resets the last connection string and the status after XML is loaded, so the next check
		// treats any non-empty connection string as new.
		setModelProperty(TEMP_P_LAST_CONNECTION_ID, "", true);
		setConnectionStatus("", "", "");
	}
	/**
	 *	Waits until the connection string differs from the last checked one,
	 *	then runs the connection check once.
	 */
	public class CheckConnectionThread extends LThread {
		public CheckConnectionThread(int iIiD, AGeneralTransferModel holder, String strThreadKey) {
			super(iIiD, holder, strThreadKey, "Test connection "+holder.getName()+" ("+holder.getClass().getName()+")");
		}
		@Override
		protected void runImpl() throws InterruptedException {
			try {
				do {
					sleepAndCheck(1000L);
					// Acts only when the current string is non-empty and differs from the last
					// one. For example, last "" and current "host:1" records "host:1", runs the
					// check once and exits; if they are already equal, the loop condition ends the
					// thread without a check.
					if (getConnectionString() != null && !getConnectionString().isEmpty() && (getLastConnectionString() == null || !getLastConnectionString().equals(getConnectionString()))) {
						setLastConnectionString(getConnectionString());
						checkConnectionImpl();
						break;
					}
				} while (getConnectionString() == null || getConnectionString().isEmpty() || !getConnectionString().equals(getLastConnectionString()));
			} catch (InterruptedException e) {
			} catch (Exception e) {
				// Any other exception is printed and ends the thread, while an interrupt ends it
				// without output.
				e.printStackTrace();
			}
		}
	}
	/**
	 * Per-instance counter of started connection threads, raised by checkConnection.
	 */
	private int CONNECTION_THREAD_ID = 0;
	private static final String CONNECTION_THREAD_CLASS = "connectionThread";
	private static final long serialVersionUID = 1L;
	public static final String INPUT_KEY_NAME = "general.name";
	public static final String INPUT_KEY_DESCRIPTION = "general.description";
	public static final String TEMP_P_CONNECTION_CHANGE = "connectionChange";
	private static final String TEMP_P_CONNECTION_STATUS = "connectionStatus";
	private static final String TEMP_P_CONNECTION_STATUS_TEXT = "connectionStatusText";
	private static final String TEMP_P_CONNECTION_STATUS_TOOLTIP = "connectionStatusTooltip";
	public static final String TEMP_P_LAST_CONNECTION_ID = "lastConnectionID";
	private transient Map<String, PropertyChangeListener> mmapSubConnectionStatusModel;
	private String mstrHTMLDesc;
}
