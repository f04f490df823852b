package se.obmevo.corbit.common;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import se.obmevo.core.AVersionModel;
import se.obmevo.core.LUtil;
import se.obmevo.core.ReadonlyList;

/**
 * ScheduleModel.java<br>
 * <br>
 * Description:<br>
 * <br>
 * A schedule stored as model properties. The schedule task decides how the
 * interval is interpreted:
 * NONE: No scheduling.
 * SECONDLY: The interval is interpreted as seconds.
 * HOURLY: The interval is interpreted as hours.
 * DAILY: The interval is interpreted as days, run at the start time.
 * WEEKLY: The interval is interpreted as weeks, run at the start time on the
 * selected days.
 * AUTOMATED: The interval is ignored and the next run is returned as -1.
 * The schedule may also contain schedule parts; the earliest of the schedule's
 * own next run and the parts' next runs is used.
 */
public class ScheduleModel extends AVersionModel {
    private static final long serialVersionUID = 1L;

    public static final String P_INTERVAL = "interval";
    public static final String P_SAFETY_MARGIN = "safetyMargin";
    public static final String P_SCAN_AT_ACTIVATION = "scanAtActivation";
    public static final String P_SCHEDULE_PARTS_LIST_XML = "xml-schedulePartsList";
    public static final String P_SCHEDULE_TASK = "scheduleTask";
    public static final String P_START_TIME_HOUR = "startTimeHour";
    public static final String P_START_TIME_MIN = "startTimeMin";
    public static final String P_MONDAY = "monday";
    public static final String P_TUESDAY = "tuesday";
    public static final String P_WEDNESDAY = "wednesday";
    public static final String P_THURSDAY = "thursday";
    public static final String P_FRIDAY = "friday";
    public static final String P_SATURDAY = "saturday";
    public static final String P_SUNDAY = "sunday";

    /**
     * Calendar-ints for the arrays indexes of DAY_PROP.
     */
    private static final int[] CALENDAR_DAYS = {Calendar.MONDAY, Calendar.TUESDAY,
            Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
            Calendar.SATURDAY, Calendar.SUNDAY,};
    private static final String[] DAY_PROP = {P_MONDAY, P_TUESDAY, P_WEDNESDAY,
            P_THURSDAY, P_FRIDAY, P_SATURDAY, P_SUNDAY,};

    /**
     * Create an empty schedule without task
     */
    public ScheduleModel() {
    }
    
    /**
     * Convenience constructor
     * @param task
     */
    public ScheduleModel(ScheduleTask task) {
    	this();
    	setSilent(true);
        setScheduleTask(task);
        setSilent(false);
    }

    /**
     * Adds a new schedulePart.
     * @param spNew
     *            the new part.
     */
    public void addSchedulePart(SchedulePartModel spNew) {
        addToList(P_SCHEDULE_PARTS_LIST_XML, spNew);
    }

    /**
     * Calculate the next occurrence of this schedule. If the calculation is the
     * initial one and the schedule scans at activation, the current time is
     * returned. Returns the calculated next run time in milliseconds since the
     * epoch.
     * @param fStartup
     *            should this schedule calculate as if just started
     */
    public Long calculateNext(boolean fStartup) {
    	Long l = calculateNext(fStartup, "");
    	return l;
    }
    
    /**
     * Calculate next
     * @param fStartup - whether this is the first call, if so and scanning at activation the current time is returned
     * @param strIndent - child indent string <sub>
     * @return long millis
     */
    protected Long calculateNext(boolean fStartup, String strIndent) {
        // On a startup call with scan at activation, the current time is returned without
        // evaluating the task or the parts.
        return (fStartup && isScanAtActivation()) ? System.currentTimeMillis(): calculateNext(System.currentTimeMillis(), strIndent);
    }

    /**
     * Enters calculation info with a custom start time
     * @param lFrom Long
     * @return Long millis
     */
    public Long calculateNext(long lFrom, String strIndent) {
        Calendar calTmp = null;
        Calendar calSchedule = null;
        Long lNext = 0L;
        Long lNextPartTmp = 0L;
        Long lNextPart = 0L;

        // A non-positive lFrom means "from now".
        if (lFrom > 0L) {
            lNext = lFrom;
        }
        else {
            lNext = System.currentTimeMillis();
        }

        calTmp = Calendar.getInstance();
        calSchedule = Calendar.getInstance();
        calTmp.setTimeInMillis(lNext);
        // calSchedule only supplies the start hour and minute; its date fields are never read.
        calSchedule.set(Calendar.HOUR_OF_DAY, getStartTimeHour());
        calSchedule.set(Calendar.MINUTE, getStartTimeMin());

        switch (getScheduleTask()) {
            case NONE:
                lNext = 0L;
                break;
            case SECONDLY:
                lNext += getInterval() * 1000L;
                break;
            case HOURLY:
                lNext += getInterval() * (60 * 60 * 1000L);
                break;
            case DAILY:
                // This is true when the current time of day is at or past the start time, counted
                // in whole minutes. Example: with a 12:00 start, 13:30 and 12:00 both move ahead
                // by the interval in days, while 11:59 runs today at 12:00.
                if ((calTmp.get(Calendar.HOUR_OF_DAY) >= calSchedule.get(Calendar.HOUR_OF_DAY)) && !((calTmp
                        .get(Calendar.HOUR_OF_DAY) == calSchedule.get(Calendar.HOUR_OF_DAY)) && (calTmp
                        .get(Calendar.MINUTE) < calSchedule.get(Calendar.MINUTE)))) {
                    calTmp.add(Calendar.DATE, getInterval());
                }

                calTmp.set(Calendar.HOUR_OF_DAY, calSchedule.get(Calendar.HOUR_OF_DAY));
                calTmp.set(Calendar.MINUTE, calSchedule.get(Calendar.MINUTE));
                calTmp.set(Calendar.SECOND, 0);
                calTmp.set(Calendar.MILLISECOND, 0);
                lNext = calTmp.getTimeInMillis();
                break;
            case WEEKLY:
                boolean[] rgfDate = new boolean[DAY_PROP.length];
                for (int i = 0; i < DAY_PROP.length; i++) {
                    rgfDate[i] = "true".equals(this.getModelProperty(DAY_PROP[i], "false"));
                }

                lNextPartTmp = 0L;
                calTmp.set(Calendar.HOUR_OF_DAY, calSchedule.get(Calendar.HOUR_OF_DAY));
                calTmp.set(Calendar.MINUTE, calSchedule.get(Calendar.MINUTE));
                calTmp.set(Calendar.SECOND, 0);
                calTmp.set(Calendar.MILLISECOND, 0);

                // check for the earliest selected day still ahead in this week
                int iM = ((rgfDate == null) ? 0: rgfDate.length);
                for (int i = 0; i < iM; i++) {
                    if (rgfDate[i]) {
                        // Setting DAY_OF_WEEK stays within the calendar's current week, as the
                        // locale's first day of week defines it. A selected day may therefore land
                        // before today and be dropped by the check below.
                        calTmp.set(Calendar.DAY_OF_WEEK, CALENDAR_DAYS[i]);

                        // Candidates are compared with the time the calculation starts from, so only
                        // a weekday time after it is kept. The smallest such time wins.
                        if (lNext < calTmp.getTimeInMillis()) {
                            lNextPartTmp = ((lNextPartTmp <= 0) ? calTmp.getTimeInMillis() : ((lNextPartTmp < calTmp
                                    .getTimeInMillis()) ? lNextPartTmp: calTmp.getTimeInMillis()));
                        }
                    }
                }

                // Nothing selected lies ahead this week. Example: only Monday is selected and
                // today is Tuesday, so the search repeats on Monday of the week the interval puts
                // ahead. With no day selected the result stays 0.
                if (lNextPartTmp <= 0) {
                    // if not found, move the interval in weeks ahead and search that week
                    calTmp.setTimeInMillis(lNext);
                    calTmp.add(Calendar.WEEK_OF_YEAR, getInterval());
                    calTmp.set(Calendar.HOUR_OF_DAY, calSchedule.get(Calendar.HOUR_OF_DAY));
                    calTmp.set(Calendar.MINUTE, calSchedule.get(Calendar.MINUTE));
                    calTmp.set(Calendar.SECOND, 0);
                    calTmp.set(Calendar.MILLISECOND, 0);

                    iM = ((rgfDate == null) ? 0: rgfDate.length);
                    for (int i = 0; i < iM; i++) {
                        if (rgfDate[i]) {
                            calTmp.set(Calendar.DAY_OF_WEEK, CALENDAR_DAYS[i]);

                            if (lNext < calTmp.getTimeInMillis()) {
                                lNextPartTmp = ((lNextPartTmp <= 0) ? calTmp.getTimeInMillis() : ((lNextPartTmp < calTmp
                                        .getTimeInMillis()) ? lNextPartTmp: calTmp.getTimeInMillis()));
                            }
                        }
                    }
                }
                lNext = lNextPartTmp;
                rgfDate = null;
                break;
            case AUTOMATED:
                lNext = -1L;
                break;
            default:
                break;
        }
        
        //evaluate the time of schedule parts
        lNextPart = calculateNextPartStart((strIndent == null) ? null : ((strIndent.length() == 0) ? "&nbsp;&nbsp;&nbsp; > ": new StringBuilder().append("&nbsp;&nbsp;&nbsp;").append(strIndent).toString()));
        // A part time replaces the schedule's own time when the own time is not positive (0 for
        // NONE or an empty weekly result, -1 for AUTOMATED). Otherwise the earlier of the two
        // wins. Example: own -1 and part 5000 give 5000. AUTOMATED returns -1 only when no part
        // yields a positive time.
        lNext = ((lNextPart <= 0) ? lNext : ((lNext <= 0) ? lNextPart : (lNextPart < lNext ? lNextPart : lNext)));
        
        calTmp = null;
        calSchedule = null;

        return lNext;
    }

    /**
     * Calculates and returns the next occurrence of the set of part items
     * within its element. If there are no part items, returns 0.
     *
     * @param strIndent
     *            String indent passed on to the parts.
     * @return Long Next occurrence of the scheduleParts in millis from 1970.
     */
    public Long calculateNextPartStart(String strIndent) {
        long lTmp = 0;
        long lPart = 0;

        if(getScheduleParts().size() == 0) return lPart;
        
        // Get list of parts and check each ones start.
        int iM = getScheduleParts().size();
        for (int i = 0; i < iM; i++) {
            // Parts are always evaluated with fStartup false, so scan at activation never makes a
            // part return the current time.
            lTmp = getScheduleParts().get(i).calculateNext(false, strIndent);

            // Parts that return 0 or a negative value are ignored. The result is the smallest
            // positive part time, or 0 if there is none.
            if (lTmp > 0) {
                lPart = ((lPart <= 0) ? lTmp: ((lPart < lTmp) ? lPart: lTmp));
            }
        }
        
        return lPart;
    }

    @Override
    protected void checkModelPropertiesImpl() {
    	String strOld = null;
    	
    	super.checkModelPropertiesImpl();
    	
		// This moves the legacy parts key to the list of P_SCHEDULE_PARTS_LIST_XML without overwriting a
		// non-empty new value. The legacy key is removed in both cases.
		strOld = getModelProperty("schedulePartsList", "");
		if (strOld != null && strOld.length() > 0) {
			if(getModelProperty("xmllist-" + ScheduleModel.P_SCHEDULE_PARTS_LIST_XML, "").isEmpty())
				setModelProperty("xmllist-" + ScheduleModel.P_SCHEDULE_PARTS_LIST_XML, strOld, false);
			removeModelProperty("schedulePartsList");
		}
		strOld = null;
    }
    
    @Override
    protected Object createListItem(String strKey, String strIdentifier) {
    	// This must match the key in getPropertyListClass so stored parts are rebuilt as
    	// SchedulePartModel.
    	if(P_SCHEDULE_PARTS_LIST_XML.equals(strKey))
    		return new SchedulePartModel();
    	return super.createListItem(strKey, strIdentifier);
    }
    
    /**
     * Returns the integer interval between activations.
     * @return int the schedule interval
     */
    public int getInterval() {
        // The default is 0. A stored value that is not an integer throws NumberFormatException.
        // With 0, SECONDLY and HOURLY return lFrom unchanged.
        return Integer.parseInt( getModelProperty( P_INTERVAL, "0" ) );
    }

    @Override
    protected Class<?> getPropertyListClass(String strKey) {
    	if(P_SCHEDULE_PARTS_LIST_XML.equals(strKey))
    		return SchedulePartModel.class;
    	return super.getPropertyListClass(strKey);
    }
    
    /**
     * A safety margin for running missed schedules in milliseconds.
     * @return long the margin
     */
    public long getSafetyMargin() {
        return Long.parseLong( getModelProperty( P_SAFETY_MARGIN, "0" ) );
    }

    /**
     * Returns the list of schedule parts for evaluation.
     * @return ReadonlyList<SchedulePartModel> the schedule parts.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
	public ReadonlyList<SchedulePartModel> getScheduleParts() {
        return (ReadonlyList) getList(P_SCHEDULE_PARTS_LIST_XML);
    }

    /**
     * Returns what kind of scheduling to use. Defaults to NONE.
     * @return ScheduleTask the task
     */
    public ScheduleTask getScheduleTask() {
        return ScheduleTask.parseTask( Integer.parseInt( getModelProperty( P_SCHEDULE_TASK, ScheduleTask.NONE.getValue() + "" ) ) );
    }

    /**
     * Obtains a list of the selected days from the day properties.
     * @return boolean[] the selected days
     */
    public boolean[] getSelectedDays() {
        boolean[] rgf = new boolean[DAY_PROP.length];
        for ( int i = 0; i < DAY_PROP.length; i ++ ) {
            rgf[i] = "true".equals( getModelProperty( DAY_PROP[i], "false" ) );
        }
        return rgf;
    }

    /**
     * The starting hour of the schedule.
     * @return the hour of the schedule.
     */
    public int getStartTimeHour() {
        return Integer.parseInt(getModelProperty(ScheduleModel.P_START_TIME_HOUR, "12"));
    }

    /**
     * The starting minute of the schedule.
     * @return the minute of the schedule.
     */
    public int getStartTimeMin() {
        // The default "00" parses to 0.
        return Integer.parseInt(getModelProperty(P_START_TIME_MIN, "00"));
    }

    /**
     * Returns whether to check this schedule for immediate execution upon
     * initialization. The default is false.
     * @return boolean whether to check as soon as initialized
     */
    public boolean isScanAtActivation() {
        return "true".equals( getModelProperty( P_SCAN_AT_ACTIVATION, "false" ) );
    }
    
    @Override
    protected void modelPropertySet(String strKey, String strValue, boolean fMoreUpdates) {
    	super.modelPropertySet(strKey, strValue, fMoreUpdates);
    	if(P_SCHEDULE_TASK.equals(strKey)) {
    		// A value that cannot be parsed is kept as set, because the exception is swallowed.
    		try { setScheduleTask(ScheduleTask.parseTask(Integer.parseInt(strValue))); } catch(Exception e) {}
    	}
    }
    
    /**
     * Reads a schedule stored in the old XML attribute format.
     * @param elRoot
     */
    protected final void parseOldSchedule(Element elRoot) {
    	String strTmp = null;
        SimpleDateFormat dfStartTime = new SimpleDateFormat( "HH:mm" );
        List<Boolean> lstday = new ArrayList<Boolean>();
        boolean[] rgfDay = null;
        NodeList lstPart = null;
        Node elPart = null;
        SchedulePartModel partTmp = null;
        int iDay = 0;

        // The "task" and "interval" attributes must hold integers, or parseInt throws and nothing
        // after this line is read.
        setScheduleTask( ScheduleTask.parseTask( Integer.parseInt( LUtil.getNodeAttribute( elRoot, "task" ) ) ) );
        setInterval( Integer.parseInt( LUtil.getNodeAttribute( elRoot, "interval" ) ) );

        // Parse start time (set if applicable)
        strTmp = LUtil.getNodeAttribute(elRoot, "startTimeMS");
        // startTimeMS takes precedence over the "HH:mm" startTime attribute. An unparsable
        // startTime leaves the stored start time unchanged.
        if( strTmp != null && strTmp.length() > 0 ) {
            setStartTime(Long.parseLong( strTmp ));
        } else {
            strTmp = LUtil.getNodeAttribute( elRoot, "startTime" );
            try {
                setStartTime( dfStartTime.parse( strTmp ).getTime() );
            } catch ( Exception ex ) {
            }
        }

        // Parse day schedule
        iDay = 0;
        // This reads day0, day1, and so on until an attribute is missing or empty. Index 0 is
        // Monday, following DAY_PROP.
        while(((strTmp = LUtil.getNodeAttribute(elRoot, new StringBuilder().append("day").append(iDay).toString()))!=null) && (strTmp.length() >= 1)) {
            lstday.add( Boolean.valueOf("true".equals( strTmp )) );
            iDay++;
        }
        rgfDay = new boolean[ lstday.size() ];
        int iM = rgfDay.length;
        for ( int i = 0; i < iM; i++ ) {
            rgfDay[i] = lstday.get( i ).booleanValue();
        }
        setSelectedDays( rgfDay );

        // Parse schedule parts if applicable
        try {
            // A missing schedulePartList makes item(0) null. The resulting exception is caught,
            // and the schedule gets no parts.
            lstPart = ((Element)elRoot.getElementsByTagName( "schedulePartList" ).item(0)).getElementsByTagName( "schedulePartItem" );
        } catch ( Exception dummy ) {
        }
        iM = (lstPart == null ? 0 : lstPart.getLength());
        for ( int i = 0; i < iM; i++ ) {
            elPart = lstPart.item( i );
            partTmp = new SchedulePartModel();

            // A part whose XML is rejected is skipped, and the remaining parts are still added.
            try {
                partTmp.setXML((Element)elPart);
                addSchedulePart( partTmp );
            } catch ( IllegalArgumentException e ) {
                e.printStackTrace();
            }
        }

        // For memory clearing
        strTmp = null;
        dfStartTime = null;
        lstday = null;
        rgfDay = null;
        lstPart = null;
        elPart = null;
        partTmp = null;
    }

    /**
     * Sets the integer interval between checks according to the type.
     * @param iTime the interval to check
     */
    public ScheduleModel setInterval( int iTime ) {
        setModelProperty( P_INTERVAL, iTime + "", false );
        return this;    
    }

    /**
     * Sets a safety margin for running missed schedules in milliseconds.
     * @param lTime long the margin
     */
    public ScheduleModel setSafetyMargin( long lTime ) {
        setModelProperty( P_SAFETY_MARGIN, lTime + "", false );
        return this;    
    }

    /**
     * Sets whether to check this schedule for immediate execution upon
     * initialization.
     * @param fScan boolean whether to check as soon as initialized
     */
    public ScheduleModel setScanAtActivation( boolean fScan ) {
        setModelProperty( P_SCAN_AT_ACTIVATION, ( fScan ? "true" : "false" ), false );
        return this;
    }

    /**
     * Sets the scheduling to use. This does not change the interval. A null
     * task is stored as NONE.
     * @param task ScheduleTask the new task
     */
    public ScheduleModel setScheduleTask( ScheduleTask task ) {
        setModelProperty( P_SCHEDULE_TASK, ( ( task == null ) ? ScheduleTask.NONE.getValue() : task.getValue() ) + "", false );
        return this;
    }

    /**
     * Sets a list of the days from an array to the day properties. Days
     * missing from the array, or all days if it is null, are set to false.
     * @param rgf boolean[] the days
     */
    public ScheduleModel setSelectedDays( boolean[] rgf ) {
        // Entries beyond the seven days are ignored.
        for ( int i = 0; i < DAY_PROP.length; i ++ ) {
            setModelProperty(
                    DAY_PROP[i],
                    ( ( rgf == null || rgf.length <= i ) ? "false" : ( rgf[i] ? "true" : "false" ) ), false);
        }
        return this;
    }

    /**
     * Sets the starting time of the schedule.
     * @param iHour int the hour of the schedule.
     * @param iMin int the minute of the schedule.
     */
    public ScheduleModel setStartTime( int iHour, int iMin ) {
        setModelProperty( P_START_TIME_HOUR, iHour + "", true );
        setModelProperty( P_START_TIME_MIN, iMin + "", false );
        return this;
    }

    /**
     * Resets the start time from a millis long.
     * @param lTime
     */
    private ScheduleModel setStartTime( long lTime ) {
        SimpleDateFormat dfStartTime = new SimpleDateFormat( "HH:mm" );
        // Formatting and parsing both use the default time zone, so an "HH:mm" value parsed above
        // comes back unchanged. Example: "07:05" stores hour "07" and minute "05", which read back
        // as 7 and 5.
        String strTime = dfStartTime.format( new Date( lTime ) );
        setModelProperty( P_START_TIME_HOUR, strTime.substring( 0, strTime.indexOf( ":" ) ), true );
        setModelProperty( P_START_TIME_MIN, strTime.substring( strTime.indexOf( ":" ) + 1 ), false );
        return this;
    }
}
