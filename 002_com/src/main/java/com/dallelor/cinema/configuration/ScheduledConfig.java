/*
 * Turns one schedule entry of three string fields into a rule. The first field is the day spec:
 * "none", "daily", "monthly(N)", two-letter weekdays such as "mowefr", or a month plus day such as
 * "mar(15)". The second is a start time "HH:mm" and the third is an action string. parse sets the
 * weekday or month flags, picks weekly or monthly mode, computes the next start instant and fixes
 * the interval at one day. shouldExecute then tests the current date against those flags.
 */
package com.dallelor.cinema.configuration;

import com.dallelor.janoslib.logging.AppLog;

import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class ScheduledConfig 
{
    /**
     * Two letters per weekday starting with Sunday, so a match at character index i maps to day i
     * / 2. The month string uses three letters per month and maps to i / 3.
     */
    private static final String DAYS_OF_WEEK_STRING="sumotuwethfrsa";
    private static final String MONTHS_OF_YEAR_STRING="janfebmaraprmayjunjulaugsepoctnovdec";
    
    /**
     * Index 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one.
     */
    private boolean[] DaysOfWeek = new boolean[7];
    private boolean[] MonthsOfYear = new boolean[12];
    private boolean _isWeekly = false;
    /**
     * Day of month for monthly mode. -1 means unset, and since Calendar days start at 1, an unset
     * value never matches.
     */
    private int _dayOfMonth = -1;
    
    private Date StartTime = null;
    private long Interval;
    private String Action;
    
    /**
     * Weekly mode checks only the weekday. Otherwise both the month flag and the exact day of
     * month must match, e.g. "mar(15)" passes only on March 15.
     */
    public boolean shouldExecute(){
        if (_isWeekly){
            return isCurrentDayOfWeekValid();
        }
        
        int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        
        return isCurrentMonthOfYearValid() && (_dayOfMonth == dayOfMonth);
    }
    
    private boolean isCurrentDayOfWeekValid(){
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting one gives 0 to 6 for both the
        // array and the two-letter label.
        int dayOfWeekIndex = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        System.out.println(" " + DAYS_OF_WEEK_STRING.substring(dayOfWeekIndex * 2, (dayOfWeekIndex + 1) * 2) + ": " + DaysOfWeek[dayOfWeekIndex]);
        return DaysOfWeek[dayOfWeekIndex];
    }
    
    private boolean isCurrentMonthOfYearValid(){
        // Calendar.MONTH is already zero-based, with January as 0, so it indexes the array
        // directly.
        int monthOfYearIndex = Calendar.getInstance().get(Calendar.MONTH);
        System.out.println(" " + MONTHS_OF_YEAR_STRING.substring(monthOfYearIndex * 3, (monthOfYearIndex + 1) * 3) + ": " + MonthsOfYear[monthOfYearIndex]);
        return MonthsOfYear[monthOfYearIndex];
    }
    
    public Date getStartTime() {
        return StartTime;
    }
    
    public long getInterval() {
        return Interval;
    }
    
    public String getAction() {
        return Action;
    }
    
    /**
     * Expects at least three elements unless the first is "none". A short array or a malformed
     * time throws instead of returning null.
     */
    public static ScheduledConfig parse(String[] configParts){
        ScheduledConfig config = new ScheduledConfig();
        if ("none".equalsIgnoreCase(configParts[0])){
            return null;
        }
        //first field -> days (or weekly/monthly)
        configParts[0] = configParts[0].trim().toLowerCase();
        if ("daily".equalsIgnoreCase(configParts[0])){
            config.DaysOfWeek = new boolean[]{true, true, true, true, true, true, true};
            config._isWeekly = true;
            AppLog.info("Daily schedule @ " + configParts[1] + " execute " + configParts[2]);
        } else if (configParts[0].startsWith("monthly")){
            int lparen = configParts[0].indexOf("(");
            int rparen = configParts[0].indexOf(")");
            config._dayOfMonth = Integer.parseInt(configParts[0].substring(lparen + 1, rparen));
            config.MonthsOfYear = new boolean[]{true, true, true, true, true, true, true, true, true, true, true, true};
            AppLog.info("Monthly schedule @ " + configParts[1] + " execute " + configParts[2]);
        } else {
            //try and parse out days of week first
            try {
                // Walks the spec two characters at a time. For "mowefr", mo, we and fr are found
                // at indices 2, 6 and 10, which gives days 1, 3 and 5. An odd length makes
                // substring throw into the empty catch, and any days already set are kept.
                for (int i = 0; i < configParts[0].length(); i += 2){
                    String day = configParts[0].substring(i, i + 2);
                    int index = DAYS_OF_WEEK_STRING.indexOf(day);
                    System.out.println(String.format("day: %s, index: %d", day, index));
                    if (-1 != index){
                        config.DaysOfWeek[index / 2] = true; 
                        config._isWeekly = true;
                        AppLog.info("Weekly schedule @ " + configParts[1] + " execute " + configParts[2]);
                    }
                }
            } catch (Exception ex){
                
            }
            //if didnt find any day of week, try month of year + day of month
            if (!config._isWeekly){
                // Only the first three letters name a month, so this form selects a single month.
                // For example, "mar(15)" is found at index 6, which gives month 2 and day 15. A
                // missing or non-numeric parenthesised day throws before the month flag is set.
                try {
                    String month = configParts[0].substring(0, 3);
                    int index = MONTHS_OF_YEAR_STRING.indexOf(month);
                    System.out.println(String.format("month: %s, index: %d", month, index));
                    if (-1 != index){
                        int lparen = configParts[0].indexOf("(");
                        int rparen = configParts[0].indexOf(")");
                        config._dayOfMonth = Integer.parseInt(configParts[0].substring(lparen + 1, rparen));
                        config.MonthsOfYear[index / 3] = true;
                        AppLog.info("Monthly schedule @ " + configParts[1] + " execute " + configParts[2]);
                    } 
                } catch (Exception ex){

                }
            }
        }
        // A spec that matched nothing lands in the month branch with every month flag false, so
        // shouldExecute can never return true for it.
        if (config._isWeekly){
            for (int i = 0; i < 7; ++i){
                System.out.println(" " + DAYS_OF_WEEK_STRING.substring(i * 2, (i + 1) * 2) + ": " + config.DaysOfWeek[i]);
            }
        } else {
            for (int i = 0; i < 12; ++i){
                System.out.println(" " + MONTHS_OF_YEAR_STRING.substring(i * 3, (i + 1) * 3) + ": " + config.MonthsOfYear[i]);
            }
        }
        
        //second field -> start time of day
        StringTokenizer st = new StringTokenizer(configParts[1].trim(), ":");
        // Hour and minute must be separated by a colon. A missing minute makes nextToken throw
        // NoSuchElementException.
        int hourOfDay = Integer.parseInt(st.nextToken());
        int minute = Integer.parseInt(st.nextToken());
        // Starts from the current moment, so the date comes from today and only the hour, minute
        // and second are overwritten.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, 0);
        
        //if today at the specified hour and minutes is past, start tomorrow
        if (Calendar.getInstance().after(cal)){
            // Adding 86400000 ms moves the start exactly 24 hours. For example, "08:30" parsed at
            // 10:00 gives a first start of tomorrow at 08:30.
            long t = cal.getTime().getTime();
            t += 86400000;
            cal.setTime(new Date(t));
        }

        config.StartTime = cal.getTime();
        
        //time interval to repeat the action is daily
        config.Interval = 86400000;
        
        //third field -> executable action
        config.Action = configParts[2].trim();
        return config;
    }
}
