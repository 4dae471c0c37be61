package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Shows the Milky Way face-on and edge-on in two linked GalaxyViews, with the Sun and the selected
 * object (or every object of the highlighted list). Pans and zooms in one view are copied to the
 * other; the field width in light years is shown below them.
 */
public class GalaxyViewFragment extends CustomTitleFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
	{
	/**
	 * Light years across each view when the screen opens: a little more than the galaxy picture
	 * (137037 light years), so the whole disc shows.
	 */
	private static final float INITIAL_FIELD_WIDTH = 150000.0f;
	
	boolean showSectors;
	boolean labelArms;
	
	private GalaxyView faceOnView;
	private GalaxyView edgeOnView;
	private TextView fieldWidthText;
	private CompoundButton labelArmsSwitch;
	private CompoundButton showSectorsSwitch;
	private Button centerSunBtn;
	private Button centerObjectBtn;
	private Button centerGalaxyBtn;
	
	public GalaxyViewFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.frag_galaxy_view, container, false);
		
		installCustomTitle(getString(R.string.frag_galaxy_title));
		
		faceOnView = (GalaxyView)mainView.findViewById(R.id.fragGalaxy_faceOnView);
		edgeOnView = (GalaxyView)mainView.findViewById(R.id.fragGalaxy_edgeOnView);
		fieldWidthText = (TextView)mainView.findViewById(R.id.fragGalaxy_fieldWidthText);
		labelArmsSwitch = (CompoundButton)mainView.findViewById(R.id.fragGalaxy_labelArmsSwitch);
		showSectorsSwitch = (CompoundButton)mainView.findViewById(R.id.fragGalaxy_showSectorsSwitch);
		centerSunBtn = (Button)mainView.findViewById(R.id.fragGalaxy_centerSunBtn);
		centerObjectBtn = (Button)mainView.findViewById(R.id.fragGalaxy_centerObjectBtn);
		centerGalaxyBtn = (Button)mainView.findViewById(R.id.fragGalaxy_centerGalaxyBtn);
		
		// With a highlighted list, both views show all of its objects instead of the selected one
		// alone.
		boolean showHighlightedList = SkyChart.getNumHilitedObjects() > 0;
		
		setUpView(faceOnView, GalaxyView.FACE_ON, edgeOnView, showHighlightedList);
		setUpView(edgeOnView, GalaxyView.EDGE_ON, faceOnView, showHighlightedList);
		
		labelArmsSwitch.setChecked(labelArms);
		showSectorsSwitch.setChecked(showSectors);
		labelArmsSwitch.setOnCheckedChangeListener(this);
		showSectorsSwitch.setOnCheckedChangeListener(this);
		centerSunBtn.setOnClickListener(this);
		centerObjectBtn.setOnClickListener(this);
		centerGalaxyBtn.setOnClickListener(this);
		
		fovChanged();
		
		Utility.colorize(mainView, true, false);
		
		return mainView;
		}
	
	/**
	 * Links a view to this fragment and to the other view, and starts it on the whole galaxy.
	 */
	private void setUpView(GalaxyView view, int orientation, GalaxyView otherView, boolean showHighlightedList)
		{
		view.galaxyViewFragment = this;
		view.otherView = otherView;
		view.setOrientation(orientation);
		view.fieldWidth = INITIAL_FIELD_WIDTH;
		view.showHighlightedList = showHighlightedList;
		view.centerOnGalaxy();
		}
	
	/**
	 * Called by the views after a zoom; shows the new field width.
	 */
	void fovChanged()
		{
		fieldWidthText.setText(String.format(getString(R.string.frag_galaxy_fieldwidthformat), faceOnView.getFieldWidth()));
		}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
		{
		if (button == labelArmsSwitch)
			labelArms = isChecked;
		else if (button == showSectorsSwitch)
			showSectors = isChecked;
		
		// Arm labels and sectors are drawn face-on only.
		faceOnView.invalidate();
		}
	
	@Override
	public void onClick(View v)
		{
		if (v == centerSunBtn)
			{
			faceOnView.centerOnSun();
			edgeOnView.centerOnSun();
			}
		else if (v == centerObjectBtn)
			{
			faceOnView.centerOnSelectedObject();
			edgeOnView.centerOnSelectedObject();
			}
		else if (v == centerGalaxyBtn)
			{
			faceOnView.centerOnGalaxy();
			edgeOnView.centerOnGalaxy();
			}
		}
	}
