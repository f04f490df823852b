package se.obmevo.corbit.common;

import java.util.UUID;

import se.obmevo.IItemWrapper;

/**
 * A item queue.
 */
public class ItemQueue extends AHandler {

	private static final long serialVersionUID = 1L;

	private IItemWrapper mitem;
	private WorkflowMapModel mmap;
	private String mstrMiddleLog;

	/**
	 * Create a queue wrapper object, this is most often put as source object of a sub map.
	 * 
	 * @param item The starting item for the queue.
	 * @param strName The queue name that will be visible in the log.
	 * @param err The error mode to use if a fatal error occurs.
	 * @param strMiddleLog The part of the log that should go in the middle of the log list.
	 */
	public ItemQueue(final IItemWrapper item, final String strName, final ErrorMode err, final String strMiddleLog) {
		// The UID is the item name, a dash and a random UUID, for example "a.jpg-<uuid>". With a
		// null item it is only the UUID.
		this( item, strName, err, strMiddleLog, (item == null ? "" : item.getName() + "-") + UUID.randomUUID().toString());
	}

	/**
	 * Create a queue wrapper object, this is most often put as source object of a sub map.
	 * 
	 * @param item The starting item for the queue.
	 * @param strName The queue name that will be visible in the log.
	 * @param err The error mode.
	 * @param strMiddleLog The part of the log that should go in the middle of the log list.
	 * @param strUID The UID of the queue.
	 */
	public ItemQueue(final IItemWrapper item, final String strName, final ErrorMode err, final String strMiddleLog, final String strUID) {
		super(strUID, strName);
		setItem(item);
		setErrorMode(err);
		// A null middle log is stored as "", so getMiddleLog and toLogImpl never see null.
		mstrMiddleLog = (strMiddleLog == null ? "" : strMiddleLog);
	}

	public IItemWrapper getItem() {
		return mitem;
	}

	public String getMiddleLog() {
		return mstrMiddleLog;
	}

	public WorkflowMapModel getWorkflowMap() {
		return mmap;
	}

	public WorkflowMapModel getWorkflowMapSub() {
		if ( getWorkflowMap() != null) {
			return getWorkflowMap();
		} else {
			// Walks up through parent ItemQueues until one has a map set. It returns null once the
			// chain reaches a parent that is not an ItemQueue, or reaches no parent at all.
			return (getParentHandler() != null && getParentHandler() instanceof ItemQueue ? ((ItemQueue) getParentHandler()).getWorkflowMapSub() : null);
		}
	}

	@Override
	public boolean isWrapper() {
		return true;
	}

	public void setItem(final IItemWrapper item) {
		mitem = item;
	}

	public void setWorkflowMap(final WorkflowMapModel map) {
		mmap = map;
	}

	@Override
	protected String toLogHead() {
		// The head is left empty, so the queue's log line is only the text from toLogImpl.
		return "";
	}

	@Override
	protected String toLogImpl() {
		return "Queue (middle log: " + getMiddleLog() + ")";
	}


}
