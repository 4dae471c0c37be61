package com.norvelin.skysafari;

/**
 * One stored alert: the event time (Julian date), how many minutes before it to warn, and the
 * message. Alerts are ordered by their event time.
 */
public class AlertInfo implements Comparable<AlertInfo>
	{
	public double jd;
	public double warningTimeInMinutes;
	public String message = "";

	public AlertInfo()
		{
		}

	public AlertInfo(double jd, double warningTimeInMinutes, String message)
		{
		this.jd = jd;
		this.warningTimeInMinutes = warningTimeInMinutes;
		this.message = message;
		}

	@Override
	public int compareTo(AlertInfo other)
		{
		return Double.compare(jd, other.jd);
		}
	}
