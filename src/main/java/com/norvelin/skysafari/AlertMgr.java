/*
 * Keeps the list of scheduled alerts, each a Julian date, a warning time in minutes and a message,
 * in the file Alerts.txt in the saved-settings directory, using the CSettings handle API. Nothing
 * is cached between calls: every method that changes the list reads the whole file, edits the list
 * in memory and writes the whole list back. AlarmHandler calls deleteAlert with the date, warning
 * time and message taken from the alarm's extras once that alarm has gone off.
 */
package com.norvelin.skysafari;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class AlertMgr {
    // constants
    private static final String ALERTS_SETTINGS_NAME = "Alerts.txt";
    private static final String ALERT_KEY = "Alert";
    private static final String ALERT_JD_KEY = "AlertJD";
    private static final String ALERT_WARN_KEY = "AlertWarn";
    private static final String ALERT_MESSAGE_KEY = "AlertMessage";

	/**
	 * The new entry is appended and the list is then sorted by AlertInfo's own ordering, so the
	 * file and the returned list stay in that order.
	 */
	public static ArrayList<AlertInfo> addAlert(double jd, double warningTimeInMinutes, String msg) {
        ArrayList<AlertInfo> alertList = readFromDefaults();
        alertList.add(new AlertInfo(jd, warningTimeInMinutes, msg));
        Collections.sort(alertList);
        writeToDefaults(alertList);
        return alertList;
    }
    /**
     * Removes every stored alert that matches all three values, so duplicates are removed
     * together. The doubles match within 1e-7 rather than by ==; for example 2460000.5 and
     * 2460000.50000005 differ by 5e-8 and count as equal. If nothing matches, the unchanged list
     * is still written back.
     */
    public static ArrayList<AlertInfo> deleteAlert(double alertjd, double warningTimeInMinutes, String alertMessage)
    {
        ArrayList<AlertInfo> alertList = readFromDefaults();
        // The loop runs backwards so that removing index i does not shift the entries still to be
        // visited.
        for (int i = alertList.size()-1; i >= 0; i--) {
            AlertInfo info = alertList.get(i);
            final double EPSILON = .0000001;
            boolean jd_equal = (Math.abs(info.jd-alertjd) < EPSILON);
            boolean warn_equal = (Math.abs(info.warningTimeInMinutes-warningTimeInMinutes) < EPSILON);
            boolean msg_equal = info.message.equals(alertMessage);
            boolean isDel = jd_equal && warn_equal && msg_equal;
            if (isDel) {
                alertList.remove(i);
            }
        }
        writeToDefaults(alertList);
        return alertList;
    }
    /**
     * The index is a position in the list as read from the file, which is sorted when entries were
     * added through addAlert. An index outside the list throws IndexOutOfBoundsException before
     * anything is written.
     */
    public static ArrayList<AlertInfo> deleteAlert(int index) 
    {
        ArrayList<AlertInfo> alertList = readFromDefaults();
        alertList.remove(index);
        writeToDefaults(alertList);
        return alertList;
    }
    public static void purgeAllAlerts()
    {
        ArrayList<AlertInfo> alertList = readFromDefaults();
        alertList.clear();
        writeToDefaults(alertList);
    }
    
    /**
     * Drops alerts whose date is earlier than the current UTC Julian date; an alert dated exactly
     * now is kept. The test uses the alert date itself, not the date minus its warning time.
     */
    public static void purgeOldAlerts()
    {
        double nowjd = AstroLib.AACurrentUTC();
        
        ArrayList<AlertInfo> alertList = readFromDefaults();
        for (int i = alertList.size()-1; i >= 0; i--) 
        {
            AlertInfo info = alertList.get(i);
            if (info.jd < nowjd) {
                alertList.remove(i);
            }
        }
        writeToDefaults(alertList);
    }
    
    public static void resetAlerts()
    {
    }
    
    /**
     * If the file cannot be read (handle 0), an empty settings object is used instead, so the
     * result is an empty list. Child handles of 0 are skipped, and missing keys come back as 0.0
     * or an empty message.
     */
    public static ArrayList<AlertInfo> readFromDefaults()
    {
        ArrayList<AlertInfo> result = new ArrayList<AlertInfo>();
        
        File destDir = Utility.savedSettingsDir();
        File settingsFile = new File(destDir, ALERTS_SETTINGS_NAME);
        String path = settingsFile.getAbsolutePath();
        long curSettings = CSettings.readCSettingsFromPath(path);
        if (curSettings == 0)
            curSettings = CSettings.createCSettings("", "");
        
        int len = CSettings.countObjects(curSettings, ALERT_KEY);
        for (int i = 0; i < len; i++) {
            long alertSettings = CSettings.getObject(curSettings, ALERT_KEY, i);
            if (alertSettings != 0) {
                AlertInfo info = new AlertInfo();
                info.jd = CSettings.getValue(alertSettings, ALERT_JD_KEY, 0, 0.0);
                info.warningTimeInMinutes = CSettings.getValue(alertSettings, ALERT_WARN_KEY, 0, 0.0);
                info.message = CSettings.getValue(alertSettings, ALERT_MESSAGE_KEY, 0, "");
                result.add(info);
            }
        }
        
        // The handle is destroyed only after every value has been copied into AlertInfo objects.
        CSettings.destroyCSettings(curSettings);
        
        return result;
    }

    /**
     * Builds a new settings object tagged with a version value and one "Alert" child per entry,
     * then overwrites the file. If creating the root returns 0, the method returns early and the
     * file keeps its earlier contents.
     */
    public static void writeToDefaults(ArrayList<AlertInfo> al)
    {
    	long settings = CSettings.createCSettings("SkySafariSettingsVersion", "3.0");
    	if (settings == 0)
    		return;
    	
        for (Iterator<AlertInfo> iter = al.iterator(); iter.hasNext();) {
        	AlertInfo info = iter.next();
            
        	long alertSetting = CSettings.createCSettings(ALERT_KEY, ALERT_KEY);
        	CSettings.addValue(alertSetting, ALERT_JD_KEY, info.jd);
        	CSettings.addValue(alertSetting, ALERT_WARN_KEY, info.warningTimeInMinutes);
        	CSettings.addValue(alertSetting, ALERT_MESSAGE_KEY, info.message);
        	CSettings.addObject(settings, ALERT_KEY, alertSetting);
        }

        File destDir = Utility.savedSettingsDir();
        File settingsFile = new File(destDir, ALERTS_SETTINGS_NAME);
        String path = settingsFile.getAbsolutePath();
        CSettings.writeCSettingsToPath(settings, path, 0);
        
        CSettings.destroyCSettings(settings);
    }
}
