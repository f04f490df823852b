/*
 * Narrows an inherited schedule with extra "when" restrictions stored as XML: hour of day, day of
 * week, day of month and month of year. calculateNext asks the parent scheduler for a candidate
 * time and tests it with checkDateWithinPartRestriction. When the test fails, the check writes the
 * next time the failing restriction could match into a shared Date, and the parent is asked again
 * from there. The static parse methods turn each restriction's XML attributes into maps keyed like
 * day0 or month12.
 */
package se.obmevo.corbit.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.obmevo.core.LUtil;

public class SchedulePartModel extends ScheduleModel {
	private static final long serialVersionUID = 1L;
	/**
	 * Property key for the restriction XML; checkModelPropertiesImpl moves values from the older
	 * "when" key here.
	 */
	public static final String P_WHEN_XML = "xml-when";

	/**
	 * Returns the next run time in milliseconds, or 0 when none is found. The search gives up when
	 * a jump stops moving forward or passes one year from now. The parent's time (lStartMain) wins
	 * whenever it is above 0.
	 */
	@Override
	public Long calculateNext(boolean fInitial, String strIndent) {
		Date dateJumpCompare = null;
		long lStart = 0;
		long lStartMain = 0;
		long lLimit = 0;
		Date dateJump = null;
		// A daily or weekly part runs at its own time of day, on or after the date jumped to
		boolean fTimeOfDay = getScheduleTask()==ScheduleTask.DAILY || getScheduleTask()==ScheduleTask.WEEKLY;
		
		// Both start at now; dateJumpCompare keeps the jump date from before each check, so an
		// unchanged dateJump can be detected.
		dateJumpCompare = Calendar.getInstance().getTime();
		dateJump = new Date(System.currentTimeMillis());
		lLimit = System.currentTimeMillis() + 60L*60*24*365*1000;
		
		// jump date with main scheduler restrictions 
		lStart = System.currentTimeMillis();
		lStartMain = super.calculateNext(lStart, null);
		
		// Passing dateJump lets a failing check write its proposed next time into it.
		while (!checkDateWithinPartRestriction((lStartMain>0)?lStartMain:lStart, dateJump, strIndent)) {
			// The check left dateJump where it was, so move it one minute forward to keep the loop
			// progressing.
			if (dateJumpCompare.getTime()==dateJump.getTime()) {
				dateJump.setTime(dateJump.getTime()+1000*60*1);
			}
			
			// end if jumped date less or equal with initial date
			dateJumpCompare.setTime(dateJump.getTime());
			// A jump not later than the previous candidate makes no progress, so the search ends
			// with 0.
			if (dateJumpCompare.getTime()<=lStart) {
				lStartMain = 0;
				lStart = 0;
				break;
			}
			lStart = dateJumpCompare.getTime();
			
			// end if jumped date within "this" restrictions
			if (!fTimeOfDay && checkDateWithinPartRestriction(dateJump.getTime(), null, strIndent)) {
				// Only non-daily, non-weekly parts take this shortcut; daily and weekly parts
				// always take their time from the parent scheduler below.
				lStartMain = dateJump.getTime();
				lStart = dateJump.getTime();
				break;
			}
			
			// jump date with main scheduler restrictions 
			lStartMain = super.calculateNext(dateJump.getTime()-(fTimeOfDay?1:0), null);
			if (lStart>lLimit) {
				lStartMain = 0;
				lStart = 0;
				break;
			}
		}
		dateJumpCompare=null;
		dateJump=null;
		
		return (lStartMain>0)?lStartMain:lStart;
	}
	
	/**
	 * Returns true only if every restriction type found passes; absent types count as passed, so
	 * an empty or unparsable list gives true. When a type fails and dateJump is not null, dateJump
	 * receives the earliest time that type could next match.
	 */
	private boolean checkDateWithinPartRestriction(Long lTimeCheck, Date dateJump, final String IND) {
		// lTimeCheck=scheduled timestamp
		// hsRestriction=helper map
		// strID=id of current restriction
		// iTmp=temp integer
		// calCheck=calendar representation of scheduled timestamp
		// df=simple date format parser
		Map<String, String> hsstrRestriction = null;
		Map<String, String> hsRestriction = null;
		String strID = null;
		String strValue = null;
		Calendar calCheck = Calendar.getInstance();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm");
		Boolean fSuccessHourOfDay = null; //null=no restriction, true=passed restriction, false=not passed restriction
		Boolean fSuccessDayOfWeek = null; //null=no restriction, true=passed restriction, false=not passed restriction
		Boolean fSuccessDayOfMonth = null; //null=no restriction, true=passed restriction, false=not passed restriction
		Boolean fSuccessMonthOfYear = null; //null=no restriction, true=passed restriction, false=not passed restriction
		Calendar calJump = null;
		int iTmp = 0;
		int iTmpJump = 0;
		List<Map<String, String>> lstWhenRestriction = null;
		
		try {
			// Each entry maps "id" to the restriction type and "value" to its XML; a parse error
			// leaves the list null, meaning no restrictions.
			lstWhenRestriction = LUtil.parseRestrictionData(getWhenXML());
		} catch (XPathExpressionException | IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		calCheck.setTime(new Date(lTimeCheck));
		
		int iM = (lstWhenRestriction==null)?0:lstWhenRestriction.size();
		int i = 0;
		// The loop stops at the first failing type, so at most one type computes a jump. A later
		// entry of an already passed type cannot make it false, because the else branches keep an
		// earlier true.
		while (i<iM && (fSuccessHourOfDay==null || fSuccessHourOfDay) && (fSuccessDayOfWeek==null || fSuccessDayOfWeek) && (fSuccessDayOfMonth==null || fSuccessDayOfMonth) && (fSuccessMonthOfYear==null || fSuccessMonthOfYear)) {
			hsstrRestriction = lstWhenRestriction.get(i);
			strID = (hsstrRestriction!=null && hsstrRestriction.containsKey("id"))?hsstrRestriction.get("id"):null;
			strValue = (hsstrRestriction!=null && hsstrRestriction.containsKey("value"))?hsstrRestriction.get("value"):null;
			
			//handle hour of day type
			if ("hourOfDay".equals(strID)) {
				Calendar calFrom = Calendar.getInstance();
				Calendar calTo = null;
				hsRestriction = parseHourOfDaySetup(strValue);
				
				try {
					if (hsRestriction.containsKey("exact")) {						
						calFrom.setTime(df.parse(hsRestriction.get("exact")));
						calFrom.set(Calendar.YEAR, calCheck.get(Calendar.YEAR));
						calFrom.set(Calendar.MONTH, calCheck.get(Calendar.MONTH));
						calFrom.set(Calendar.DAY_OF_MONTH, calCheck.get(Calendar.DAY_OF_MONTH));
						calFrom.set(Calendar.SECOND, 0);
						calFrom.set(Calendar.MILLISECOND, 0);
					}
					else {
						calFrom.setTime(df.parse(hsRestriction.get("from")));
						calFrom.set(Calendar.YEAR, calCheck.get(Calendar.YEAR));
						calFrom.set(Calendar.MONTH, calCheck.get(Calendar.MONTH));
						calFrom.set(Calendar.DAY_OF_MONTH, calCheck.get(Calendar.DAY_OF_MONTH));
						calFrom.set(Calendar.SECOND, 0);
						calFrom.set(Calendar.MILLISECOND, 0);
						
						calTo = Calendar.getInstance();
						calTo.setTime(df.parse(hsRestriction.get("to")));
						calTo.set(Calendar.YEAR, calCheck.get(Calendar.YEAR));
						calTo.set(Calendar.MONTH, calCheck.get(Calendar.MONTH));
						calTo.set(Calendar.DAY_OF_MONTH, calCheck.get(Calendar.DAY_OF_MONTH));
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
				
				//if from date after to date -> set proper date...
				if (calTo!=null && calTo.getTimeInMillis()<calFrom.getTimeInMillis()) {
					// Example for 22:00–06:00: a check at 03:00 moves from to 22:00 the day
					// before, and a check at 23:00 moves to to 06:00 the next day.
					if (calCheck.getTimeInMillis()<calTo.getTimeInMillis()) { //end before start
						// ... (from date -1day)
						calFrom.add(Calendar.DAY_OF_MONTH, -1);
					}
					else { //start before end
						// ... (to date +1day)
						calTo.add(Calendar.DAY_OF_MONTH, 1);
					}
				}
				
				if (calTo==null) { //comparsion to exact hour
					// An exact time matches only to the millisecond: exact 08:00 passes at
					// 08:00:00.000 but not at 08:00:30.
					if (calFrom.getTimeInMillis()==calCheck.getTimeInMillis()) {
						fSuccessHourOfDay = true;
					}
					else {
						fSuccessHourOfDay = (fSuccessHourOfDay!=null && fSuccessHourOfDay);
					}
				}
				else { //comparison to range
					if (calFrom.getTimeInMillis()<=calTo.getTimeInMillis()) { //start before end in relation to date
						if (calFrom.getTimeInMillis()<=calCheck.getTimeInMillis() && calTo.getTimeInMillis()>=calCheck.getTimeInMillis()) {
							fSuccessHourOfDay = true;
						}
						else {
							fSuccessHourOfDay = (fSuccessHourOfDay!=null && fSuccessHourOfDay);
						}
					}
					else { //end before start in relation to date
						if (calFrom.getTimeInMillis()-1000*60*60*24<=calCheck.getTimeInMillis() && calTo.getTimeInMillis()>=calCheck.getTimeInMillis()) {
							fSuccessHourOfDay = true;
						}
						else if (calFrom.getTimeInMillis()<=calCheck.getTimeInMillis() && calTo.getTimeInMillis()+1000*60*60*24>=calCheck.getTimeInMillis()) {
							fSuccessHourOfDay = true;
						}
						else {
							fSuccessHourOfDay = (fSuccessHourOfDay!=null && fSuccessHourOfDay);
						}
					}
				}
				
				// The jump goes to the window start on calFrom's day, one day later if the window
				// end (or the exact time) already lies before the check. For 08:00–10:00, a check
				// at 06:00 jumps to 08:00 the same day, and one at 11:30 jumps to 08:00 the next
				// day.
				if (!fSuccessHourOfDay) {
					if (calJump==null) {
						calJump = Calendar.getInstance();
						calJump.setTime(new Date(calCheck.getTimeInMillis()));
					}
					calJump.set(Calendar.DAY_OF_MONTH, calFrom.get(Calendar.DAY_OF_MONTH));
					if (calTo==null) {
						if (calFrom.getTimeInMillis()<calCheck.getTimeInMillis())
							calJump.add(Calendar.DAY_OF_MONTH, 1);
					}
					else {
						if (calTo.getTimeInMillis()<calCheck.getTimeInMillis())
							calJump.add(Calendar.DAY_OF_MONTH, 1);
					}
					calJump.set(Calendar.HOUR_OF_DAY, calFrom.get(Calendar.HOUR_OF_DAY));
					calJump.set(Calendar.MINUTE, calFrom.get(Calendar.MINUTE));
					calJump.set(Calendar.SECOND, calFrom.get(Calendar.SECOND));
					calJump.set(Calendar.MILLISECOND, calFrom.get(Calendar.MILLISECOND));
				}
			}
			
			//handle day of week type
			if ("dayOfWeek".equals(strID)) {
				hsRestriction = parseDayOfWeekSetup(strValue);
				iTmp = calCheck.get(Calendar.DAY_OF_WEEK); //map: 1=sunday-7=saturday to 0=monday-6=sunday
				// Example: Sunday is 1, giving (1-2+7)%7 = 6; Monday is 2, giving 0.
				iTmp -= 2;
				iTmp += 7;
				iTmp %= 7;
				if ("true".equals(hsRestriction.get("day"+iTmp))) {
					fSuccessDayOfWeek = true;
				}
				else {
					fSuccessDayOfWeek = (fSuccessDayOfWeek!=null && fSuccessDayOfWeek);
				}
				
				// The search steps through the following weekdays at midnight and stops after six
				// steps, back at today's index. On Wednesday (2) with only day4 true, it visits
				// Thursday, then stops at Friday 00:00.
				iTmpJump = iTmp+1;
				iTmpJump %= 7;
				while (!fSuccessDayOfWeek && iTmp!=iTmpJump) {
					if (calJump==null) {
						calJump = Calendar.getInstance();
						calJump.setTime(new Date(calCheck.getTimeInMillis()));
					}
					
					//find next true day
					calJump.add(Calendar.DAY_OF_MONTH, 1);
					calJump.set(Calendar.HOUR_OF_DAY, 0);
					calJump.set(Calendar.MINUTE, 0);
					calJump.set(Calendar.SECOND, 0);
					calJump.set(Calendar.MILLISECOND, 0);
					if ("true".equals(hsRestriction.get("day"+iTmpJump)))
						break;
					iTmpJump++;
					iTmpJump %= 7;
				}
			}
			
			//handle day of month type
			if ("dayOfMonth".equals(strID)) {
				hsRestriction = parseDayOfMonthSetup(strValue);
				iTmp = calCheck.get(Calendar.DAY_OF_MONTH);
				if ("true".equals(hsRestriction.get("date"+iTmp))) {
					fSuccessDayOfMonth = true;
				}
				else {
					fSuccessDayOfMonth = (fSuccessDayOfMonth!=null && fSuccessDayOfMonth);
				}
				
				// days are numbered 1-31, wrap around after the 31st
				iTmpJump = iTmp%31+1;
				// Each step tests calJump's real day of month, so days a short month lacks are
				// skipped; iTmpJump only caps the search at 30 steps. On the 30th of a 31-day
				// month with only date1 true, it stops at the 1st of the next month, 00:00.
				while (!fSuccessDayOfMonth && iTmp!=iTmpJump) {
					if (calJump==null) {
						calJump = Calendar.getInstance();
						calJump.setTime(new Date(calCheck.getTimeInMillis()));
					}
					
					//find next true day
					calJump.add(Calendar.DAY_OF_MONTH, 1);
					calJump.set(Calendar.HOUR_OF_DAY, 0);
					calJump.set(Calendar.MINUTE, 0);
					calJump.set(Calendar.SECOND, 0);
					calJump.set(Calendar.MILLISECOND, 0);
					if ("true".equals(hsRestriction.get("date"+calJump.get(Calendar.DAY_OF_MONTH))))
						break;
					iTmpJump = iTmpJump%31+1;
				}
			}
			
			//handle month of year type
			if ("monthOfYear".equals(strID)) {
				hsRestriction = parseMonthOfYearSetup(strValue);
				iTmp = calCheck.get(Calendar.MONTH)+1;
				if ("true".equals(hsRestriction.get("month"+iTmp))) {
					fSuccessMonthOfYear = true;
				}
				else {
					fSuccessMonthOfYear = (fSuccessMonthOfYear!=null && fSuccessMonthOfYear);
				}
				
				// months are numbered 1-12, wrap around after december
				iTmpJump = iTmp%12+1;
				// Each step moves to the first day of the next month at midnight; with only month3
				// true and a check in November, it stops at 1 March.
				while (!fSuccessMonthOfYear && iTmp!=iTmpJump) {
					if (calJump==null) {
						calJump = Calendar.getInstance();
						calJump.setTime(new Date(calCheck.getTimeInMillis()));
					}
					
					//find next true month
					calJump.add(Calendar.MONTH, 1);
					calJump.set(Calendar.DAY_OF_MONTH, 1);
					calJump.set(Calendar.HOUR_OF_DAY, 0);
					calJump.set(Calendar.MINUTE, 0);
					calJump.set(Calendar.SECOND, 0);
					calJump.set(Calendar.MILLISECOND, 0);
					if ("true".equals(hsRestriction.get("month"+iTmpJump)))
						break;
					iTmpJump = iTmpJump%12+1;
				}
			}
			i++;
		}
		
		// The jump is written out only when the caller passed a Date; calculateNext passes null
		// for a plain yes or no test.
		if (calJump!=null && dateJump!=null) {
			dateJump.setTime(calJump.getTimeInMillis());
		}
		
		//cleanup
		hsstrRestriction=null;
		hsRestriction=null;
		strID=null;
		strValue=null;
		calCheck=null;
		calJump=null;
		df=null;
		lstWhenRestriction=null;
		
		return ((fSuccessHourOfDay==null || fSuccessHourOfDay) && (fSuccessDayOfWeek==null || fSuccessDayOfWeek) && (fSuccessDayOfMonth==null || fSuccessDayOfMonth) && (fSuccessMonthOfYear==null || fSuccessMonthOfYear));
	}

	/**
	 * An existing non-empty P_WHEN_XML value is kept over the old "when" value, and the old key is
	 * removed in both cases.
	 */
	@Override
	protected void checkModelPropertiesImpl() {
		String strOld = null;
		
		super.checkModelPropertiesImpl();
		
		//transfer obsolete xml property 
		strOld = getModelProperty("when", "");
		if (strOld!=null && strOld.length()>0) {
			if (getModelProperty(P_WHEN_XML, "").isEmpty()) {
				setModelProperty(P_WHEN_XML, strOld, false);
			}
			this.removeModelProperty("when");
		}
		strOld = null;
	}
	
	public String getWhenXML() {
		return getModelProperty(P_WHEN_XML, "");
	}
	
	/**
	 * Reads attributes date1 to date31 of the root element; only the value "true" later counts as
	 * an allowed day. Exceptions are swallowed, leaving the map empty or partly filled, so missing
	 * days fail the check.
	 */
	public static Map<String, String> parseDayOfMonthSetup(String strXML) {
		Map<String, String> hs = new HashMap<>();
		Document doc = null;
		Node elRoot = null;
		
		try {
			doc = LUtil.getXMLDocument(strXML);
			elRoot = doc.getDocumentElement();
			for (int i=0;i<31;i++) {
				hs.put("date"+(i+1), LUtil.getNodeAttribute(elRoot, "date"+(i+1)));
			}
		} catch (Exception e) {
		}
		doc = null;
		elRoot = null;
		
		return hs;
	}
	
	/**
	 * Attributes day0 (Monday) to day6 (Sunday), matching the index computed in
	 * checkDateWithinPartRestriction.
	 */
	public static Map<String, String> parseDayOfWeekSetup(String strXML) {
		Map<String, String> hs = new HashMap<>();
		Document doc = null;
		Node elRoot = null;
		
		try {
			doc = LUtil.getXMLDocument(strXML);
			elRoot = doc.getDocumentElement();
			for (int i=0;i<7;i++) {
				hs.put("day"+(i), LUtil.getNodeAttribute(elRoot, "day"+(i)));
			}
		} catch (Exception e) {
		}
		doc = null;
		elRoot = null;
		
		return hs;
	}

	/**
	 * Holds "exact" alone when the root has that attribute, otherwise "from" and "to", as HH:mm
	 * text; errors leave the map empty.
	 */
	public static Map<String, String> parseHourOfDaySetup(String strXML) {
		Map<String, String> hs = new HashMap<>();
		Document doc = null;
		Element elRoot = null;
		
		try {
			doc = LUtil.getXMLDocument(strXML);
			elRoot = doc.getDocumentElement();
			if (elRoot.hasAttribute("exact")) {
				hs.put("exact", LUtil.getNodeAttribute(elRoot, "exact"));
			}
			else {
				hs.put("from", LUtil.getNodeAttribute(elRoot, "from"));
				hs.put("to", LUtil.getNodeAttribute(elRoot, "to"));
			}
		} catch (Exception e) {
		}
		doc = null;
		elRoot = null;
		
		return hs;
	}
	
	/**
	 * Attributes month1 (January) to month12 (December); errors are swallowed as in the other
	 * parsers.
	 */
	public static Map<String, String> parseMonthOfYearSetup(String strXML) {
		Map<String, String> hs = new HashMap<>();
		Document doc = null;
		Node elRoot = null;
		
		try {
			doc = LUtil.getXMLDocument(strXML);
			elRoot = doc.getDocumentElement();
			for (int i=0;i<12;i++) {
				hs.put("month"+(i+1), LUtil.getNodeAttribute(elRoot, "month"+(i+1)));
			}
		} catch (Exception e) {
		}
		doc = null;
		elRoot = null;
		
		return hs;
	}

	public void setWhenXML(String strXML) {
		setModelProperty(P_WHEN_XML, strXML, false);
	}
}
