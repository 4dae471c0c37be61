package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;
import com.norvelin.skysafari.scparse.UserData;

/**
 * Creates one piece of equipment of equipmentType (an EquipmentBase.TYPE_ value) from a plain form
 * of its name, make and numbers, and adds it to the user data.
 */
public class AddEquipmentFragment extends CustomTitleFragment implements View.OnClickListener
	{
	String equipmentType;
	
	private Button addBtn;
	
	public AddEquipmentFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.frag_equipment, container, false);
		
		installCustomTitle(EquipmentBase.getCreateCustomLabelForType(equipmentType));
		
		EquipmentFragment.showFieldsForType(mainView, equipmentType);
		
		addBtn = (Button)mainView.findViewById(R.id.fragEquipment_saveBtn);
		addBtn.setText(R.string.frag_equipment_add);
		addBtn.setOnClickListener(this);
		
		Utility.colorize(mainView, true, false);
		
		return mainView;
		}
	
	@Override
	public void onClick(View v)
		{
		if (v == addBtn)
			{
			final Equipment equipment = Equipment.create();
			
			equipment.setType(equipmentType);
			EquipmentFragment.readForm(mainView, equipment);
			
			// An empty name falls back to the type's label, so the new row never shows blank.
			if (equipment.getName() == null || equipment.getName().length() == 0)
				equipment.setName(EquipmentBase.getLabelForType(equipmentType));
			
			SkySafariActivity.currentInstance.showActivity(true);
			UserData.currentUserData().addObject(equipment, new SaveCallback()
				{
				public void done(ParseException e)
					{
					SkySafariActivity.currentInstance.showActivity(false);
					if (e == null)
						CommonFragment.popFragment();
					else
						Utility.showAlert(getActivity(), getString(R.string.frag_equipment_savetitle),
										  String.format(getString(R.string.frag_equipment_savefailed), equipment.getName()) + 
										  "\n\n" + e.getLocalizedMessage(), null);
					}
				});
			}
		}
	}
