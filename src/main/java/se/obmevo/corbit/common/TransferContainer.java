/*
 * Contract for comparable property setup models that can apply a transfer change to a layout
 * component and expose a value through getVIID.
 */
package se.obmevo.corbit.common;

import se.obmevo.core.APropertyModel;
import se.obmevo.core.IComparablePropertySetupModel;
import se.obmevo.core.layout.ILayoutComponent;
import se.obmevo.core.layout.ILayoutComponentModel;

public interface TransferContainer extends IComparablePropertySetupModel<APropertyModel> {

	public void applyTransferChange(ILayoutComponent<? extends ILayoutComponentModel> layout);

	public String getVIID();

}
