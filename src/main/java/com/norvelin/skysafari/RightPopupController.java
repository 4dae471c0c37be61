/*
 * Builds and shows a popup dialog of quick chart controls for SkySafariActivity. It has eight zoom
 * buttons: five fixed field angles and three taken from the first three FOV indicators in
 * UserData. It has three ring toggles for those indicators and four buttons for the chart's flip
 * state. The constructor only captures chartView and settings. showRightPopupPanel inflates a
 * fresh dialog, wires all buttons and positions the window. updateRingBtns and updateFlipBtns rely
 * on the button fields it assigns, so it must run first. Each click changes SkyChart or Settings
 * and then asks chartView to redraw.
 */
package com.norvelin.skysafari;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norvelin.skysafari.scparse.FOVIndicator;
import com.norvelin.skysafari.scparse.UserData;

import java.util.ArrayList;

public class RightPopupController {
	/**
	 * A new Dialog replaces this field on every showRightPopupPanel call.
	 */
	private Dialog dialog;

	private Button fovBtn1;
	private Button fovBtn2;
	private Button fovBtn3;
	private Button fovBtn4;
	private Button fovBtn5;
	private Button fovBtn6;
	private Button fovBtn7;
	private Button fovBtn8;
	private Button wideRingBtn;
	private Button mediumRingBtn;
	private Button narrowRingBtn;
	private Button noneBtn;
	private Button horzBtn;
	private Button vertBtn;
	private Button bothBtn;
	private ChartView chartView;
	private Settings settings;
	private SkySafariActivity skySafari;

	public RightPopupController(SkySafariActivity skySafari) {
		this.skySafari = skySafari;
		chartView = skySafari.chartView;
		settings = skySafari.settings;
	}

	/**
	 * Selects exactly one of the four flip buttons: the one whose horizontal/vertical pair matches
	 * the two flip flags in settings.
	 */
	private void updateFlipBtns() {
		noneBtn.setSelected(!settings.isDisplayFlippedHorizontally()
				&& !settings.isDisplayFlippedVertically());
		horzBtn.setSelected(settings.isDisplayFlippedHorizontally()
				&& !settings.isDisplayFlippedVertically());
		vertBtn.setSelected(!settings.isDisplayFlippedHorizontally()
				&& settings.isDisplayFlippedVertically());
		bothBtn.setSelected(settings.isDisplayFlippedHorizontally()
				&& settings.isDisplayFlippedVertically());
	}

	/**
	 * Shows each ring as on only if its indicator is on and rings are drawn, meaning scope drawing
	 * when disconnected is enabled or the telescope is open. With one indicator, the medium and
	 * narrow buttons read "-". ringClick reads this text back as the current state.
	 */
	private void updateRingBtns() {
		boolean telescopeOpen = skySafari.isTelescopeOpen();
		ArrayList<FOVIndicator> fovIndicators = UserData.currentUserData()
				.getFOVIndicators();
		if (fovIndicators.size() > 0) {
			boolean fovOn = fovIndicators.get(0).getFOVOn()
					&& (settings.isScopeDrawWhenDisconnected() || telescopeOpen);
			wideRingBtn.setText(fovOn ? MyApplication.retrieveString(R.string.generic_app_on_lowercase)
					: "-");
		} else {
			wideRingBtn.setText("-");
		}
		if (fovIndicators.size() > 1) {
			boolean fovOn = fovIndicators.get(1).getFOVOn()
					&& (settings.isScopeDrawWhenDisconnected() || telescopeOpen);
			mediumRingBtn.setText(fovOn ? MyApplication.retrieveString(R.string.generic_app_on_lowercase)
					: "-");
		} else {
			mediumRingBtn.setText("-");
		}
		if (fovIndicators.size() > 2) {
			boolean fovOn = fovIndicators.get(2).getFOVOn()
					&& (settings.isScopeDrawWhenDisconnected() || telescopeOpen);
			narrowRingBtn.setText(fovOn ? MyApplication.retrieveString(R.string.generic_app_on_lowercase)
					: "-");
		} else {
			narrowRingBtn.setText("-");
		}
	}

	public void showRightPopupPanel() {
		dialog = new Dialog(skySafari);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(
				R.drawable.dialog_background);

		View.OnClickListener fovClick = new View.OnClickListener() {
			public void onClick(View view) {
				// A field angle of 0 means nothing to apply, so the zoom is skipped.
				float fieldAngle = 0;
				if (view == fovBtn1) {
					fieldAngle = 180;
				} else if (view == fovBtn2) {
					fieldAngle = 90;
				} else if (view == fovBtn3) {
					fieldAngle = 45;
				} else if (view == fovBtn4) {
					fieldAngle = 20;
				} else if (view == fovBtn5) {
					fieldAngle = 10;

				}
				// the last three buttons zoom to the configured FOV indicators
				else if (view == fovBtn6) {
					// A missing indicator makes get throw, and the empty catch leaves fieldAngle
					// at 0 so the button does nothing.
					try {
						fieldAngle = (float) UserData
								.currentUserData().getFOVIndicators().get(0)
								.getFOV();
					} catch (Exception e) {
					}
				} else if (view == fovBtn7) {
					try {
						fieldAngle = (float) UserData
								.currentUserData().getFOVIndicators().get(1)
								.getFOV();
					} catch (Exception e) {
					}
				} else if (view == fovBtn8) {
					try {
						fieldAngle = (float) UserData
								.currentUserData().getFOVIndicators().get(2)
								.getFOV();
					} catch (Exception e) {
					}
				}
				if (fieldAngle > 0) {
					// The angle is in degrees and converted to radians: fovBtn3 gives 45 degrees,
					// about 0.785 rad.
					SkyChart.setFieldAngle(AstroLib.DEG_TO_RAD(fieldAngle));
					skySafari.fovChanged();
					chartView.setNeedsDisplay();
				}
			}
		};
		View.OnClickListener ringClick = new View.OnClickListener() {
			public void onClick(View view) {
				ArrayList<FOVIndicator> fovIndicators = UserData.currentUserData()
						.getFOVIndicators();
				boolean telescopeOpen = skySafari.isTelescopeOpen();
				String onStr = MyApplication.retrieveString(R.string.generic_app_on_lowercase);
				boolean isOn = false;

				if (view == wideRingBtn) {
					// The current state comes from the button's displayed text, so an indicator
					// whose flag is on but whose rings are not drawn counts as off here.
					isOn = wideRingBtn.getText().equals(onStr);
				} else if (view == mediumRingBtn) {
					isOn = mediumRingBtn.getText().equals(onStr);
				} else if (view == narrowRingBtn) {
					isOn = narrowRingBtn.getText().equals(onStr);
				}

				// when turning on a ring while no telescope rings are drawn,
				// start from all rings off
				if (!telescopeOpen && !settings.isScopeDrawWhenDisconnected()
						&& !isOn) {
					if (fovIndicators != null) {
						int cnt = Math.min(fovIndicators.size(), 3);
						for (int i = 0; i < cnt; i++) {
							FOVIndicator ind = fovIndicators.get(i);
							if (ind != null) {
								ind.setFOVOn(false); // turn off rings
							}
						}
					}
					settings.applyFOVs();
				}
				// The state read from the button is inverted; this is the value written to the
				// tapped indicator.
				isOn = isOn == false;


				if (view == wideRingBtn) {
					if (fovIndicators != null && fovIndicators.size() > 0) {
						FOVIndicator ix1 = fovIndicators.get(0); // set
																	// ring on/off
																	// flag
						ix1.setFOVOn(isOn);
						settings.applyFOVs();
					}
				} else if (view == mediumRingBtn) {
					if (fovIndicators != null && fovIndicators.size() > 1) {
						FOVIndicator ix1 = fovIndicators.get(1);
						ix1.setFOVOn(isOn);
						settings.applyFOVs();
					}
				} else if (view == narrowRingBtn) {
					if (fovIndicators != null && fovIndicators.size() > 2) {
						FOVIndicator ix1 = fovIndicators.get(2);
						ix1.setFOVOn(isOn);
						settings.applyFOVs();
					}
				}



				// Without a telescope, disconnected drawing is enabled exactly when some indicator
				// is on or isScopeDrawTelrad is set, and disabled otherwise.
				if (!telescopeOpen) {
					// if there are any telescope FOVs on then enter simulated telescope mode
					boolean useTelescope = false;
					for (int i=0; i<fovIndicators.size(); i++) {
						useTelescope |= fovIndicators.get(i).getFOVOn();
					}
					useTelescope = useTelescope || settings.isScopeDrawTelrad();
					settings.setScopeDrawWhenDisconnected(useTelescope);
				}
				// The button text is refreshed from the new indicator and settings state, so the
				// next tap reads the updated value.
				updateRingBtns();
				chartView.setNeedsDisplay();
			}
		};
		View.OnClickListener flipClick = new View.OnClickListener() {
			public void onClick(View v) {
				if (v == noneBtn) {
					SkyChart.setHorizontalFlip(false);
					SkyChart.setVerticalFlip(false);
				} else if (v == horzBtn) {
					SkyChart.setHorizontalFlip(true);
					SkyChart.setVerticalFlip(false);
				} else if (v == vertBtn) {
					SkyChart.setHorizontalFlip(false);
					SkyChart.setVerticalFlip(true);
				} else if (v == bothBtn) {
					SkyChart.setHorizontalFlip(true);
					SkyChart.setVerticalFlip(true);
				}
				// The redraw is requested before updateFlipBtns re-reads the flip flags from
				// settings.
				chartView.setNeedsDisplay();
				updateFlipBtns();
			}
		};
		LinearLayout ll = (LinearLayout) skySafari.getLayoutInflater().inflate(
				R.layout.right_popup_panel, null, false);
		dialog.setContentView(ll);
		dialog.setCanceledOnTouchOutside(true);

		fovBtn1 = (Button) dialog.findViewById(R.id.rightPopupBtn1);
		fovBtn2 = (Button) dialog.findViewById(R.id.rightPopupBtn2);
		fovBtn3 = (Button) dialog.findViewById(R.id.rightPopupBtn3);
		fovBtn4 = (Button) dialog.findViewById(R.id.rightPopupBtn4);
		fovBtn5 = (Button) dialog.findViewById(R.id.rightPopupBtn5);
		fovBtn6 = (Button) dialog.findViewById(R.id.rightPopupBtn6);
		fovBtn7 = (Button) dialog.findViewById(R.id.rightPopupBtn7);
		fovBtn8 = (Button) dialog.findViewById(R.id.rightPopupBtn8);
		fovBtn1.setOnClickListener(fovClick);
		fovBtn2.setOnClickListener(fovClick);
		fovBtn3.setOnClickListener(fovClick);
		fovBtn4.setOnClickListener(fovClick);
		fovBtn5.setOnClickListener(fovClick);
		fovBtn6.setOnClickListener(fovClick);
		fovBtn7.setOnClickListener(fovClick);
		fovBtn8.setOnClickListener(fovClick);

		ArrayList<FOVIndicator> fovIndicators = UserData.currentUserData()
				.getFOVIndicators();
		if (fovIndicators.size() > 0) {
			fovBtn6.setText(String.format("%.2f\u00ba",
					fovIndicators.get(0).getFOV()));
		} else {
			fovBtn6.setText("");
		}
		if (fovIndicators.size() > 1) {
			fovBtn7.setText(String.format("%.2f\u00ba",
					fovIndicators.get(1).getFOV()));
		} else {
			fovBtn7.setText("");
		}
		if (fovIndicators.size() > 2) {
			fovBtn8.setText(String.format("%.2f\u00ba",
					fovIndicators.get(2).getFOV()));
		} else {
			fovBtn8.setText("");
		}
		if (SkyChart.inOrbitMode()) {
			fovBtn1.setEnabled(false); // cannot show 180 in orbit mode
		}

		wideRingBtn = (Button) ll.findViewById(R.id.rightPopupWideRingBtn);
		mediumRingBtn = (Button) ll.findViewById(R.id.rightPopupMediumRingBtn);
		narrowRingBtn = (Button) ll.findViewById(R.id.rightPopupNarrowRingBtn);
		wideRingBtn.setOnClickListener(ringClick);
		mediumRingBtn.setOnClickListener(ringClick);
		narrowRingBtn.setOnClickListener(ringClick);
		// The ring text can only be set once the three ring button fields above are assigned.
		updateRingBtns();
		noneBtn = (Button) ll.findViewById(R.id.rightPopupFlipNoneBtn);
		horzBtn = (Button) ll.findViewById(R.id.rightPopupFlipHorzBtn);
		vertBtn = (Button) ll.findViewById(R.id.rightPopupFlipVertBtn);
		bothBtn = (Button) ll.findViewById(R.id.rightPopupFlipBothBtn);
		noneBtn.setOnClickListener(flipClick);
		horzBtn.setOnClickListener(flipClick);
		vertBtn.setOnClickListener(flipClick);
		bothBtn.setOnClickListener(flipClick);
		updateFlipBtns();

		float scale = skySafari.getResources().getDisplayMetrics().density;
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// Example: a 48 px status view at density 2 gives y = 48 + 40 = 88, which places the
		// dialog 20 dp below the status view.
		params.y = (int) (skySafari.getStatusView().getHeight() + scale * 20);
		// On a chart narrower than 500 px only TOP gravity is set; wider charts pin the dialog to
		// the top-right corner.
		if (chartView.getWidth() < 500) {
			params.gravity = Gravity.TOP;
		} else {
			params.gravity = Gravity.TOP | Gravity.RIGHT;
			params.x = 0;
		}
		// dimAmount 0 leaves the chart behind the dialog undimmed.
		params.dimAmount = 0;
		dialog.getWindow().setAttributes(params);

		dialog.show();
		// Colorizing happens after show, on the dialog's root view, so the whole shown window is
		// covered.
		Utility.colorize(ll.getRootView(), true, true);
	}
}
