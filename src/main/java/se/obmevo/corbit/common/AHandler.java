/*
 * Builds a tree of handlers identified by UID, where each node holds an ordered list of
 * sub-handlers, a parent link and Swing change listeners. Inserting sub-handlers sets their parent
 * and subscribes one shared listener that re-fires this handler's change event, so a change
 * anywhere below reaches the listeners of every ancestor. Equality, hashing and removal all go by
 * UID, and removing every sub-handler of a handler also removes that handler from its parent. The
 * error mode is inherited from the nearest ancestor that sets one. nextHandler and toLog walk
 * wrapper handlers down to the non-wrapper ones, and toLog renders each wrapper as a collapsible
 * HTML table.
 */
package se.obmevo.corbit.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;

import se.obmevo.core.LUtil;

public abstract class AHandler implements Serializable {
	public AHandler() {}
	/**
	 * The UID has no setter, and equals and hashCode depend only on it.
	 */
	public AHandler(String strUID, String strName) {
		this();
		mstrUID = strUID;
		setName(strName);
	}
	public void addChangeListener( javax.swing.event.ChangeListener listener ) {
		getListenerList().add( javax.swing.event.ChangeListener.class, listener );
	}
	public void addSubHandler( AHandler data ) {
		addSubHandlers(Arrays.asList(data));
	}
	public void addSubHandlers( List<AHandler> lstData ) {
		insertSubHandlers( -1, lstData );
	}
	@Override
	public boolean equals( Object o ) {
		// Two handlers with the same UID are equal whatever their names or classes.
		if (o != null && o instanceof AHandler && ((AHandler)o).getUID().equals( getUID() )) return true;
		return false;
	}
	protected void fireStateChanged() {
	    Object[] rglistener = getListenerList().getListenerList();
	    // One event object is created lazily and reused for every notification; the field is
	    // transient, so it is rebuilt after deserialization.
	    if (meventChange == null) meventChange = new  javax.swing.event.ChangeEvent(this);
	    // EventListenerList stores (class, listener) pairs side by side, so the loop steps by 2
	    // and calls the element after each ChangeListener class entry.
	    for (int i = 0; i < rglistener.length-1; i = i+2) {
	        if (rglistener[i] == javax.swing.event.ChangeListener.class) {
	            ( ( javax.swing.event.ChangeListener)rglistener[i+1]).stateChanged(meventChange);
	        }           
	    }
	    rglistener = null;
	}
	public ErrorMode getErrorMode() {
		// Uses this handler's own mode if set, otherwise asks the parent, and so on up the chain;
		// a root without a mode yields null.
		if (merr == null) return getParentHandler() == null ? null : getParentHandler().getErrorMode();
		return merr;
	}
	protected EventListenerList getListenerList() {
		if (mlistenerList == null) mlistenerList = new EventListenerList();
		return mlistenerList;
	}
	private javax.swing.event.ChangeListener getListenerSubHandler() {
		if (mlistenerSubHandler == null) {
			// The same instance is used for adding and removing, so removeSubHandlerUIDs detaches
			// exactly the listener that insertSubHandlers attached.
			mlistenerSubHandler = new ChangeListener() {
				@Override
				public void stateChanged( ChangeEvent e ) {
					fireStateChanged();
				}
			};
		}
		return mlistenerSubHandler;
	}
	public String getLogName() {
		return getName();
	}
	public String getName() {
		return mstrName;
	}
	public AHandler getParentHandler() {
		return mhandlerParent;
	}
	public String getUID() {
		return mstrUID;
	}
	@Override
	public int hashCode() {
		return getUID().hashCode();
	}
	public void insertSubHandler( int iIndex, AHandler data ) {
		insertSubHandlers( iIndex, Arrays.asList( data ) );
	}
	public void insertSubHandlers( int iIndex, List<AHandler> lstData ) {
		synchronized( subHandlersImpl() ) {
			// A negative or too-large index appends. For example, with 3 sub-handlers an index of
			// 5 becomes 3, and addSubHandlers passes -1 to append.
			int iI = iIndex >= 0 && iIndex <= subHandlersImpl().size() ? iIndex : subHandlersImpl().size();
			subHandlersImpl().addAll(iI, lstData);
		}
		for (AHandler data:lstData) {
			data.setParentHandler( this );
			data.addChangeListener(getListenerSubHandler());			
		}
		// Fires once per inserted batch, not once per handler.
		fireStateChanged();
	}
	public boolean isErrorHandler() {
		if (getErrorMode() != null) return true;
		return false;
	}
	abstract public boolean isWrapper();
	/**
	 *	Goes through all subhandlers (and subhandlers of subhandlers) and returns
	 *	the first found NON-wrapper handler.
	 *	@return this, if this is no wrapper, otherwise the first NON-wrapper handler
	 *		of nested sub-handlers, or null, if no handler is found.
	 */
	public AHandler nextHandler() {
		// A non-wrapper returns itself. Otherwise the search is depth-first in list order,
		// skipping wrappers that have no non-wrapper below them.
		if (!isWrapper()) return this;
		AHandler next = null;
		synchronized( subHandlersImpl() ) {
			for (AHandler sub:subHandlersImpl()) {
				if (sub.isWrapper()) next = sub.nextHandler(); else next = sub;
				if (next != null) return next;
			}
		}
		return null;
	}
	public void removeChangeListener( javax.swing.event.ChangeListener listener ) {
		getListenerList().remove( javax.swing.event.ChangeListener.class, listener );
	}
	public void removeSubHandler( String strUID ) {
		removeSubHandlerUIDs(Arrays.asList(strUID));
	}
	public void removeSubHandler( AHandler data ) {
		removeSubHandlerUIDs(Arrays.asList(data.getUID()));
	}
	public void removeSubHandlers( List<AHandler> lst) {
		List<String> lstUID = new ArrayList<String>();
		for (AHandler data:lst) lstUID.add(data.getUID());
		removeSubHandlerUIDs(lstUID);
		lstUID = null;
	}
	public void removeSubHandlerUIDs( List<String> lstUID ) {
		List<AHandler> lstData = new ArrayList<AHandler>();
		// Works on a snapshot copy, so the lock is only taken for the final removal.
		List<AHandler> lstHandler = subHandlers();
		for (String strUID:lstUID) {
			// Each UID matches at most the first sub-handler that carries it, and unknown UIDs are
			// ignored.
			for (int i = 0, iM = lstHandler.size(); i < iM; i++) {
				if (lstHandler.get(i).getUID().equals(strUID)) {
					lstData.add(lstHandler.get(i));
					break;
				}
			}
		}
		// When the matches cover every sub-handler, this handler leaves its parent. This also
		// happens when there are no sub-handlers and nothing matches, since then 0 equals 0.
		if (lstHandler.size() == lstData.size() && getParentHandler() != null) {
			getParentHandler().removeSubHandler(this);
		}
		for (AHandler data:lstData) {
			data.setParentHandler(null);
			data.removeChangeListener(getListenerSubHandler());
		}
		synchronized( subHandlersImpl() ) {
			// removeAll compares with equals, so removal is by UID.
			subHandlersImpl().removeAll(lstData);
		}
		lstData = null;
		lstHandler = null;
	}
	public void setErrorMode( ErrorMode err ) {
		merr = err;
	}
	public void setName( String str ) {
		mstrName = str;
	}
	public void setParentHandler( AHandler handlerParent ) {
		mhandlerParent = handlerParent;
	}
	/**
	 * Returns a copy, so changing the returned list does not change the handler.
	 */
	public List<AHandler> subHandlers() {
		List<AHandler> lst = new ArrayList<AHandler>();
		lst.addAll( subHandlersImpl() );
		return lst;
	}
	private List<AHandler> subHandlersImpl() {
		if (mlstSubHandler == null) mlstSubHandler = new ArrayList<AHandler>();
		return mlstSubHandler;
	}
	abstract protected String toLogHead();
	abstract protected String toLogImpl();
	public String toLog() {
		StringBuffer strLog = new StringBuffer();
		if (isWrapper()) {
			strLog.append(toLogImpl());
			strLog.append("<table class=\"table table-striped table-sm\"><thead><th>#</th><th>Type</th><th>Name</th><th></th></thead><tbody>");
			List<AHandler> lst = subHandlers();
			if (!lst.isEmpty()) {
				for (int i = 0, iM = lst.size(); i < iM; i++) {
					// Rows are numbered from 1; ItemQueue sub-handlers are labelled "Queue" and
					// all others "Connector", and each row embeds that sub-handler's own log.
					strLog.append("<tr><td>").append(i+1)
						.append("</td><td>").append(lst.get(i) instanceof ItemQueue ? "Queue" : "Connector")
						.append("</td><td>").append(lst.get(i).getName())
						.append("</td><td>");
					strLog.append(lst.get(i).toLog());
					strLog.append("</td></tr>");
				}
			}
			lst = null;
			strLog.append("</tbody></table>");
		} else {
			strLog.append(toLogImpl());
		}
		// Only wrappers are wrapped in a collapsible block titled with getLogName.
		return (isWrapper() ? LUtil.logWrapCollapsible(getLogName(), strLog.toString()) : strLog.toString());
	}
	private static final long serialVersionUID = 1L;
	private transient ChangeEvent meventChange ;
	/**
	 * Transient, so registered listeners, including the forwarding listener a parent adds, are not
	 * kept through serialization.
	 */
	private transient EventListenerList mlistenerList;
	private AHandler mhandlerParent;
	/**
	 * Not transient, so sub-handlers are serialized along with their parent.
	 */
	private List<AHandler> mlstSubHandler;
	private transient javax.swing.event.ChangeListener mlistenerSubHandler;
	private String mstrName;
	private String mstrUID;
	private ErrorMode merr;
}
