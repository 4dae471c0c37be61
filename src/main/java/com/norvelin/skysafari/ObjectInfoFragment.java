package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Information on the selected object: its name and description, a button that centers the chart
 * on it and returns to the chart, and one that opens the galaxy view. Showing an object puts it
 * at the front of the history.
 */
public class ObjectInfoFragment extends CustomTitleFragment implements View.OnClickListener
	{
	private Button centerBtn;
	private Button galaxyViewBtn;

	public ObjectInfoFragment()
		{
		super();
		}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.objectinfo_fragment, container, false);

		installCustomTitle(getString(R.string.objectinfo_title));

		TextView nameTV = (TextView)mainView.findViewById(R.id.objectInfo_nameText);
		TextView descriptionTV = (TextView)mainView.findViewById(R.id.objectInfo_descriptionText);
		centerBtn = (Button)mainView.findViewById(R.id.objectInfo_centerBtn);
		galaxyViewBtn = (Button)mainView.findViewById(R.id.objectInfo_galaxyViewBtn);
		centerBtn.setOnClickListener(this);
		galaxyViewBtn.setOnClickListener(this);

		SkyObjectID objectID = SkyChart.getSelectedObjectID();
		String[] description = new String[1];
		SkyChart.getSkyObjectDescription(objectID, description);
		nameTV.setText(SkyObject.nameForObject(SkyChart.getCSkyChartPtr(), objectID, SkyObject.kObjectNameStyleCatalogThenCommon));
		descriptionTV.setText(description[0]);

		if (objectID != null)
			ObjectListMgr.addSkyObjectIDToHistory(objectID);

		Utility.colorize(mainView, true, false);

		return mainView;
		}

	@Override
	public void onClick(View v)
		{
		if (v == centerBtn)
			{
			SkySafariActivity.currentInstance.centerSelectedObject();
			CommonFragment.popToFragmentNamed(null);	// back to the chart
			}
		else if (v == galaxyViewBtn)
			CommonFragment.addFragment(new GalaxyViewFragment(), containerResourceID);
		}
	}
