/*
 * Transfer container that links to a GAMServerModel, keeps a server VCID string and holds a task
 * setup as a DOM element.
 */
package se.obmevo.corbit.common.googleAdManager;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.TransferContainer;

public interface IGAMServerDataSource extends TransferContainer
{
	public GAMServerModel GAMServerProperty();
	public String getGAMServerVCID();
	public Element getGAMTaskSetup();
	public void setGAMServerVCID(String strVCID);
	public void setGAMTaskSetup(final Element elContent);
}
