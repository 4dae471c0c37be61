package com.norvelin.skysafari;

import com.norvelin.skysafari.scparse.Equipment;

/**
 * Told which piece of equipment the user picked from the scope equipment list.
 */
public interface EquipmentPickerListener
	{
	void equipmentPicked(Equipment equipment);
	}
