package com.norvelin.skysafari;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.parse.ParseException;
import com.parse.SaveCallback;
import com.norvelin.skysafari.scparse.Equipment;
import com.norvelin.skysafari.scparse.EquipmentBase;

/**
 * Shows one piece of the user's equipment: its name, make and the numbers of its type, and saves
 * the edits through the user data. The form (frag_equipment) is shared with AddEquipmentFragment
 * through the static helpers below.
 */
public class EquipmentFragment extends CustomTitleFragment implements View.OnClickListener
	{
	Equipment currentEquipment;
	
	private Button saveBtn;
	
	public EquipmentFragment()
		{
		super();
		}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
		mainView = inflater.inflate(R.layout.frag_equipment, container, false);
		
		installCustomTitle(EquipmentBase.getLabelForType(currentEquipment.getType()));
		
		showFieldsForType(mainView, currentEquipment.getType());
		fillForm(mainView, currentEquipment);
		
		saveBtn = (Button)mainView.findViewById(R.id.fragEquipment_saveBtn);
		saveBtn.setText(R.string.frag_equipment_save);
		saveBtn.setOnClickListener(this);
		
		Utility.colorize(mainView, true, false);
		
		return mainView;
		}
	
	@Override
	public void onClick(View v)
		{
		if (v == saveBtn)
			{
			readForm(mainView, currentEquipment);
			
			// The screen closes only once the save has succeeded; a failure shows its alert and
			// keeps the edits on screen.
			SkySafariActivity.currentInstance.showActivity(true);
			currentEquipment.persistForUserData(new SaveCallback()
				{
				public void done(ParseException e)
					{
					SkySafariActivity.currentInstance.showActivity(false);
					if (e == null)
						CommonFragment.popFragment();
					else
						Utility.showAlert(getActivity(), getString(R.string.frag_equipment_savetitle),
										  String.format(getString(R.string.frag_equipment_savefailed), currentEquipment.getName()) + 
										  "\n\n" + e.getLocalizedMessage(), null);
					}
				});
			}
		}
	
	/**
	 * Shows the number rows that the type's detail text uses and hides the others. A camera's
	 * sensor size in millimetres comes from its pixel counts and pixel sizes, so those four are
	 * shown for it.
	 */
	static void showFieldsForType(View form, String type)
		{
		boolean telescope = EquipmentBase.TYPE_TELESCOPE.equals(type);
		boolean eyepiece = EquipmentBase.TYPE_EYEPIECE.equals(type);
		boolean binoculars = EquipmentBase.TYPE_BINOCULARS.equals(type);
		boolean camera = EquipmentBase.TYPE_CAMERA.equals(type);
		boolean barlow = EquipmentBase.TYPE_BARLOW_REDUCER.equals(type);
		
		showRow(form, R.id.fragEquipment_apertureRow, telescope || binoculars);
		showRow(form, R.id.fragEquipment_focalLengthRow, telescope || eyepiece);
		showRow(form, R.id.fragEquipment_apparentFOVRow, eyepiece);
		showRow(form, R.id.fragEquipment_magnificationRow, binoculars || barlow);
		showRow(form, R.id.fragEquipment_sensorWidthPixelsRow, camera);
		showRow(form, R.id.fragEquipment_sensorHeightPixelsRow, camera);
		showRow(form, R.id.fragEquipment_pixelWidthRow, camera);
		showRow(form, R.id.fragEquipment_pixelHeightRow, camera);
		}
	
	private static void showRow(View form, int rowID, boolean show)
		{
		form.findViewById(rowID).setVisibility(show ? View.VISIBLE : View.GONE);
		}
	
	static void fillForm(View form, EquipmentBase equipment)
		{
		field(form, R.id.fragEquipment_nameTF).setText(equipment.getName());
		field(form, R.id.fragEquipment_makeTF).setText(equipment.getMake());
		field(form, R.id.fragEquipment_apertureTF).setText(formatNumber(equipment.getAperture()));
		field(form, R.id.fragEquipment_focalLengthTF).setText(formatNumber(equipment.getFocalLength()));
		field(form, R.id.fragEquipment_apparentFOVTF).setText(formatNumber(equipment.getApparentFOV()));
		field(form, R.id.fragEquipment_magnificationTF).setText(formatNumber(equipment.getMagnification()));
		field(form, R.id.fragEquipment_sensorWidthPixelsTF).setText(formatNumber(equipment.getSensorWidthInPixels()));
		field(form, R.id.fragEquipment_sensorHeightPixelsTF).setText(formatNumber(equipment.getSensorHeightInPixels()));
		field(form, R.id.fragEquipment_pixelWidthTF).setText(formatNumber(equipment.getSensorPixelWidth()));
		field(form, R.id.fragEquipment_pixelHeightTF).setText(formatNumber(equipment.getSensorPixelHeight()));
		}
	
	/**
	 * Writes the shown fields back through the EquipmentBase setters. Hidden rows are left alone,
	 * and a field that does not hold a number keeps the stored value.
	 */
	static void readForm(View form, EquipmentBase equipment)
		{
		String type = equipment.getType();
		
		equipment.setName(field(form, R.id.fragEquipment_nameTF).getText().toString().trim());
		equipment.setMake(field(form, R.id.fragEquipment_makeTF).getText().toString().trim());
		
		if (EquipmentBase.TYPE_TELESCOPE.equals(type) || EquipmentBase.TYPE_BINOCULARS.equals(type))
			equipment.setAperture(parseNumber(form, R.id.fragEquipment_apertureTF, equipment.getAperture()));
		if (EquipmentBase.TYPE_TELESCOPE.equals(type) || EquipmentBase.TYPE_EYEPIECE.equals(type))
			equipment.setFocalLength(parseNumber(form, R.id.fragEquipment_focalLengthTF, equipment.getFocalLength()));
		if (EquipmentBase.TYPE_EYEPIECE.equals(type))
			equipment.setApparentFOV(parseNumber(form, R.id.fragEquipment_apparentFOVTF, equipment.getApparentFOV()));
		if (EquipmentBase.TYPE_BINOCULARS.equals(type) || EquipmentBase.TYPE_BARLOW_REDUCER.equals(type))
			equipment.setMagnification(parseNumber(form, R.id.fragEquipment_magnificationTF, equipment.getMagnification()));
		if (EquipmentBase.TYPE_CAMERA.equals(type))
			{
			equipment.setSensorWidthInPixels(parseNumber(form, R.id.fragEquipment_sensorWidthPixelsTF, equipment.getSensorWidthInPixels()));
			equipment.setSensorHeightInPixels(parseNumber(form, R.id.fragEquipment_sensorHeightPixelsTF, equipment.getSensorHeightInPixels()));
			equipment.setSensorPixelWidth(parseNumber(form, R.id.fragEquipment_pixelWidthTF, equipment.getSensorPixelWidth()));
			equipment.setSensorPixelHeight(parseNumber(form, R.id.fragEquipment_pixelHeightTF, equipment.getSensorPixelHeight()));
			}
		}
	
	private static EditText field(View form, int fieldID)
		{
		return (EditText)form.findViewById(fieldID);
		}
	
	private static float parseNumber(View form, int fieldID, float oldValue)
		{
		try
			{
			return Float.parseFloat(field(form, fieldID).getText().toString().trim());
			}
		catch (NumberFormatException e)
			{
			return oldValue;
			}
		}
	
	/**
	 * Whole numbers are shown without a decimal part, e.g. 80 rather than 80.0; 0 shows an empty
	 * field.
	 */
	private static String formatNumber(float value)
		{
		if (value == 0.0f)
			return "";
		if (value == (long)value)
			return Long.toString((long)value);
		return Float.toString(value);
		}
	}
