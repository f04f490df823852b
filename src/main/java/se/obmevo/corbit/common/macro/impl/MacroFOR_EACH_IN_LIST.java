/*
 * Maps each element of a named list through a template. Parameter 0 names the source list, looked
 * up first in the handler's strong bucket and then in the weak one. Parameter 1 names a loop
 * variable, and parameter 2 is the template, rendered once per element while the loop variable
 * holds that element. The rendered strings are collected in order and stored under parameter 1's
 * name, in the bucket the source came from. Nothing is added to the result container.
 */
package se.obmevo.corbit.common.macro.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import se.obmevo.bucket.BucketList;
import se.obmevo.bucket.BucketString;
import se.obmevo.bucket.IBucketItem;
import se.obmevo.bucket.IBucketListItem;
import se.obmevo.corbit.common.macro.ACorbitMacro;
import se.obmevo.corbit.common.macro.MacroResultContainer;

public class MacroFOR_EACH_IN_LIST extends ACorbitMacro
{

	private final static long serialVersionUID = 1L;

	@Override
	public String getMacroName() 
	{
		return "FOR_EACH_IN_LIST";
	}
	
	@SuppressWarnings("unchecked")
	@Override
	protected void renderMacroImpl(MacroResultContainer mr) throws ParseException 
	{
		Object objTmp = null;
		boolean fWeak = false;
		// Parameter 2 is not rendered here; it is rendered per element inside the loops.
		this.renderParameter(0);
		this.renderParameter(1);
		objTmp = this.getHandler().getStrongBucketValue(this.getRenderedParameter(0).toString());
		if (objTmp == null)
		{
			fWeak = true;
			objTmp = this.getHandler().getWeakBucketValue(this.getRenderedParameter(0).toString());
		}
		// A missing source, or one that is neither an IBucketListItem nor a java.util.List from
		// the weak bucket, leaves every bucket untouched.
		if ((objTmp != null) && (objTmp instanceof IBucketListItem))
		{
			BucketList<IBucketItem> lstNew = new BucketList<IBucketItem>();
			for (int k = 0, kM = ((IBucketListItem)objTmp).size();k < kM;k++)
			{
				this.getHandler().setStrongBucketValue(this.getRenderedParameter(1).toString(), ((IBucketListItem)objTmp).get(k));
				// Parameter 2 is re-rendered on each pass, from a fresh copy (a rendered macro keeps
				// its first result), so it sees the current element. The variable is cleared after
				// each element.
				this.getParameters().set(2, this.getParameter(2).copy());
				lstNew.add(new BucketString(this.renderParameter(2).toString()));
				this.getHandler().setStrongBucketValue(this.getRenderedParameter(1).toString(), null);
			}
			// After the loop the strong value under the loop name is null, so in the weak case
			// only the weak bucket holds the new list.
			if (fWeak)
				this.getHandler().setWeakBucketValue(this.getRenderedParameter(1).toString(), lstNew);
			else
				this.getHandler().setStrongBucketValue(this.getRenderedParameter(1).toString(), lstNew);
			lstNew = null;
		}
		else if (fWeak && (objTmp != null) && (objTmp instanceof java.util.List<?>))
		{
			List<String> lstNew = new java.util.ArrayList<String>();
			for (int k = 0, kM = ((java.util.List<String>)objTmp).size();k < kM;k++)
			{
				this.getHandler().setStrongBucketValue(this.getRenderedParameter(1).toString(), new BucketString(((java.util.List<String>)objTmp).get(k).toString()));
				this.getParameters().set(2, this.getParameter(2).copy());
				lstNew.add(this.renderParameter(2).toString());
				this.getHandler().setStrongBucketValue(this.getRenderedParameter(1).toString(), null);
			}
			this.getHandler().setWeakBucketValue(this.getRenderedParameter(1).toString(), lstNew);
			lstNew = null;
		}
		objTmp = null;
	}
}
