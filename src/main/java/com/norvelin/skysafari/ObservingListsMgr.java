package com.norvelin.skysafari;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.ObservingList;
import com.norvelin.skysafari.scparse.SkyObjectHashMap;
import com.norvelin.skysafari.scparse.UserData;

/**
 * Makes observing lists from the app's other lists.
 */
public class ObservingListsMgr
	{
	/**
	 * Adds a new observing list to the current user's data, with the object list's title and its
	 * objects in the same order, and tells the user how that went.
	 */
	public static void makeIntoObservingList(final ObjectList objectList)
		{
		ObservingList observingList = ObservingList.create();
		observingList.setTitle(objectList.title);
		observingList.setSkyObjectsList(SkyObjectHashMap.makeSkyObjects(objectList.skyObjectIDs, objectList.count));
		SkySafariActivity.currentInstance.showActivity(true);
		UserData.currentUserData().addObject(observingList, new SaveCallback()
			{
			public void done(ParseException e)
				{
				SkySafariActivity.currentInstance.showActivity(false);
				String title = MyApplication.retrieveString(R.string.import_importdata);
				String message;
				if (e == null)
					message = String.format(MyApplication.retrieveString(R.string.import_observinglistimportedsuccessfullyshort), objectList.title);
				else
					message = MyApplication.retrieveString(R.string.import_observinglistunabletoimport) + "\n\n" + e.getLocalizedMessage();
				Utility.showAlert(SkySafariActivity.currentInstance, title, message, null);
				}
			});
		}
	}
