package com.norvelin.skysafari;

/**
 * A list of sky objects as shown by ObjectListFragment: the first count entries of skyObjectIDs,
 * its title, how it is sorted and the Settings setter that keeps its sort.
 */
public class ObjectList
	{
	public SkyObjectID[] skyObjectIDs;
	public int count;
	public String title;
	public boolean indexed;
	public boolean showCommonName;
	public boolean isHistory;
	public double[] objectTimes;
	public int sortType;
	public String settingsSortTypeMethodName;

	public ObjectList()
		{
		}
	}
