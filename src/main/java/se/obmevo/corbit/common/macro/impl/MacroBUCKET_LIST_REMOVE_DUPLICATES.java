/*
 * Removes duplicate entries from a list held in a handler bucket and writes the result back under
 * the same name. Parameter 0 names the bucket. The strong bucket is read first and the weak one
 * only when that returns null. The result goes back to whichever bucket supplied the value, and
 * nothing is added to the output container.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import se.obmevo.bucket.BucketList;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.bucket.IBucketListItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroBUCKET_LIST_REMOVE_DUPLICATES extends ACorbitMacro {
	private static final long serialVersionUID = 1L;

	public String getMacroName() {
		return("BUCKET_LIST_REMOVE_DUPLICATES");
	}


	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException {
		int k = 0;
		int kM = 0;
		Object objTmp = null;
		// Records where the value came from, so the deduplicated list is stored back in the same
		// bucket.
		boolean fWeak = false;

		renderParameters();

		if (this.getRenderedParameterSize() > 0) {
			if (this.getHandler() != null) {
				objTmp = this.getHandler().getStrongBucketValue(this.getRenderedParameter(0).toString());
				if (objTmp == null) {
					fWeak = true;
					objTmp = this.getHandler().getWeakBucketValue(this.getRenderedParameter(0).toString());
				}
			}
			if (objTmp != null && objTmp instanceof IBucketListItem) {
				BucketList<IBucketItem> lstNew = new BucketList<IBucketItem>();
				for (k = 0, kM = ((IBucketListItem)objTmp).size(); k < kM; k++) {
					// Each element is checked against the ones kept so far, so the first
					// occurrence wins and order is kept: [a, b, a, c] becomes [a, b, c].
					if (!lstNew.contains(((IBucketListItem)objTmp).get(k))) lstNew.add(((IBucketListItem)objTmp).get(k));
				}
				if (fWeak)
					this.getHandler().setWeakBucketValue(this.getRenderedParameter(0).toString(), lstNew);
				else
					this.getHandler().setStrongBucketValue(this.getRenderedParameter(0).toString(), lstNew);
				lstNew = null;
				objTmp = null;
				return;
			}
			// A plain List is only rewritten when it came from the weak bucket; its elements are
			// compared by toString() and stored as strings.
			if (fWeak && objTmp != null && objTmp instanceof List<?>) {
				List<String> lstNew = new ArrayList<String>();
				for (k = 0, kM = ((List<?>)objTmp).size(); k < kM; k++) {
					if (!lstNew.contains(((List<?>)objTmp).get(k).toString())) lstNew.add(((List<?>)objTmp).get(k).toString());
				}
				this.getHandler().setWeakBucketValue(this.getRenderedParameter(0).toString(), lstNew);
				lstNew = null;
			}
		}

		objTmp = null;
	}
}
