/*
 * Checked exception that pairs a WorkflowRuntimeError code with a message and a cause; the two
 * shorter constructors delegate to the three-argument one.
 */
package se.obmevo.corbit.common.exception;

import se.obmevo.corbit.common.WorkflowRuntimeError;

/**
 * Definition of custom "Exception"
 */
public class WorkflowRuntimeException extends Exception 
{
	// Serial version UID
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the error code is not serialized and reads back as null after deserialization.
	 */
	private transient WorkflowRuntimeError merr;

	public WorkflowRuntimeException(WorkflowRuntimeError err, String strMessage)
	{
		this(err, strMessage, null);		
	}
	public WorkflowRuntimeException(WorkflowRuntimeError err, Throwable e)
	{
		this(err, "", e);		
	}
	public WorkflowRuntimeException(WorkflowRuntimeError err, String strMessage, Throwable e)
    {
        super(strMessage, e);
        merr = err;
    }
    public WorkflowRuntimeError getRuntimeError()
    {
    	return merr;
    }
}
