/*
 * Transfer container that exposes a creative-type setup as a DOM element, for both reading and
 * replacing it.
 */
package se.obmevo.corbit.common.googleAdManager;

import org.w3c.dom.Element;

import se.obmevo.corbit.common.TransferContainer;

public interface IGAMCreativeTypeDataSource extends TransferContainer
{
	public Element getCreativeTypeSetup();
	public void setCreativeTypeSetup(final Element el);
}
