package com.glide.util;

import com.glide.script.api.GlideScriptable;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 *  Calendar implementation that augments GregorianCalendar to set calendar properties
 *  based on system properties.
 */

@GlideScriptable(name="GlideGregorianCalendar")
public class GlideGregorianCalendar extends GregorianCalendar {

	/**
	 * The default is Calendar.MONDAY, which is 2.
	 */
	private static GlideProperty fFirstDayOfWeek = new GlideProperty("glide.ui.date_format.first_day_of_week", Calendar.MONDAY);
    private static final long serialVersionUID = 1L;

    @GlideScriptable
    public GlideGregorianCalendar() {
    	// super() takes the default time zone and locale. The week settings are then replaced from
    	// the property.
    	super();
    	setMinimalDaysInFirstWeek(getInstanceMinimalDaysInFirstWeek());
    	setFirstDayOfWeek(getInstanceFirstDayOfWeek());
    }

    /**
     * Week settings come from cal rather than from the property. Only the instant is copied; time
     * zone and locale are the defaults.
     */
    public GlideGregorianCalendar(Calendar cal) {
    	super();
    	setMinimalDaysInFirstWeek(cal.getMinimalDaysInFirstWeek());
    	setFirstDayOfWeek(cal.getFirstDayOfWeek());
        this.setTime(cal.getTime());
    }
    
    @GlideScriptable
    public static int getInstanceFirstDayOfWeek(){
    	return(fFirstDayOfWeek.getInt());
    }
    
    /**
     * Get minimal days in first week of year based on the first day of week
     * as defined by the property "glide.ui.date_format.first_day_of_week"
     * @return
     */
    public static int getInstanceMinimalDaysInFirstWeek(){
    	int fdow = fFirstDayOfWeek.getInt();
    	// MONDAY (2) gives 4, SUNDAY (1) gives 3 and SATURDAY (7) gives 2. The result is always in
    	// the range 0 to 6.
    	fdow = (fdow + 2) % 7;
        return(fdow);
    }

}
