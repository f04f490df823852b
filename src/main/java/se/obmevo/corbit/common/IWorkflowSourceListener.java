/*
 * Callbacks that a workflow source uses to hand over what it finds and to report its state. Each
 * handle method returns a boolean result to the source. The scanning, waiting and error callbacks
 * return nothing.
 */
package se.obmevo.corbit.common;

import java.util.EventListener;

import se.obmevo.corbit.common.portfolio.PortfolioAssetModel;
import se.obmevo.core.email.LEmailData;
import se.obmevo.core.ftp.LFtpFile;

/**
 * Listener for items, questions, state changes and errors reported by workflow sources.
 */
public interface IWorkflowSourceListener extends EventListener {

	/**
	 * Four of the handle methods pair a payload with the SourceDetectedItem that records it: an
	 * asset, an email, a file or an FTP file.
	 */
	public boolean sourceHandleAsset( final AWorkflowSourceModel source, final PortfolioAssetModel asset, final SourceDetectedItem item);
	
	public boolean sourceHandleEmail( final AWorkflowSourceModel source, final LEmailData emailData, final SourceDetectedItem item);
	
	public boolean sourceHandleFile( final AWorkflowSourceModel source, final FTFile file, final SourceDetectedItem item);
	
	public boolean sourceHandleFTPFile( final AWorkflowSourceModel source, final LFtpFile file, final SourceDetectedItem item);
	
	/**
	 * A question and a timer tick come with no SourceDetectedItem; only the source, and for a
	 * question its text, are passed.
	 */
	public boolean sourceHandleQuestion( final AWorkflowSourceModel source, final String strQuestion);
	
	public boolean sourceHandleTimer( final AWorkflowSourceModel source);
	
	public void sourceScanning( final AWorkflowSourceModel source, final boolean fScanning);

	public void sourceRuntimeError( final AWorkflowSourceModel source, final WorkflowRuntimeError error, final String strAddition);
	
	public void sourceWaiting( final AWorkflowSourceModel source, final boolean fWaiting);
	
}
