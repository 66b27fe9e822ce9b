/*
 * Drives one preference category whose bound view holds a camera tab strip. It builds one tab per
 * USB camera and one per built-in camera from lists kept in the default SharedPreferences. Each
 * time a tab is selected, it shows or hides child preferences and refills their entries, values
 * and summaries for that camera. The category's key (photoprefcat, videoprefcat or carprefcat)
 * picks which group of preferences is handled. onBindView finds the TabLayout; refreshCameraTabs
 * builds the tabs, looks up the children, sets up the starting camera and attaches the listener;
 * handleTabSelection then routes each later selection to the photo, video, car or USB setup
 * methods. Camera capabilities are read from strings stored under per-camera keys.
 */
package com.dorroto.phototrap;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Registered as a SharedPreferences listener in onBindView, so a change to the USB camera list or
 * the codec list rebuilds the tabs while the screen is open.
 */
public class MyPreferenceCat extends PreferenceCategory implements SharedPreferences.OnSharedPreferenceChangeListener
{
	/**
	 * Used for string resources and to open the default SharedPreferences again inside the size
	 * setup methods.
	 */
	Context context;
	/**
	 * Static, so every instance shares it: the photo, video and car categories all see the last
	 * built-in camera position that any of them stored. selectPreviewSize reads it directly
	 * instead of taking a parameter.
	 */
	static int cameraIndex = 0;
	/**
	 * Position of the selected USB tab, which equals the index into the semicolon-split usbCameras
	 * list because USB tabs come first in the strip.
	 */
	static int usbCameraIndex = 0;
	TabLayout tabLayout;
	/**
	 * Replaced with a new object on every refreshCameraTabs call; the old one is detached first,
	 * so only one listener of this class is attached at a time.
	 */
	private TabLayout.OnTabSelectedListener tabSelectedListener;
	/**
	 * Holds the tab most recently created while building the strip; it is not read anywhere else.
	 */
	private TabLayout.Tab tab;
	/**
	 * These child preferences stay null until the needsInit block in refreshCameraTabs finds them
	 * by key; the setup methods dereference most of them without a null check.
	 */
	private NumberPickerDialogPreference delay, zoomPhoto, zoomVideo,
	  focusModePhoto, focusModeVideo;
	private CheckBoxPreference nightMode, preview, fullSizePhoto,
	  videoPreRecording, videoPreRecordingUsb, videoAudio, videoAudioUsb,
	  videoAudioCar, videoAudioUsbCar, carSendGdrive;
	private ListPreference photoResolution, videoResolution, carResolution,
	  usbCamResolution, usbCamVideoResolution, usbCarVideoResolution,
	  previewResolution;
	/**
	 * Checked for null before use, so a layout without flash preferences still works for the photo
	 * and video groups.
	 */
	ListPreference flashPicture, flashVideo;
	private Preference focusModeCar;
	
	/**
	 * The default SharedPreferences of the context, read for every capability string and for every
	 * stored choice.
	 */
	SharedPreferences preferences;
	public MyPreferenceCat(Context context)
	{
		super(context);
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	public MyPreferenceCat(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	/**
	 * Output slots of selectPreviewSize. Callers read previewHeight immediately after each call,
	 * because the next call overwrites it.
	 */
	private int previewWidth;
	private int previewHeight;
	/**
	 * Set by onBindView when no TabLayout had been seen yet. It makes the next refreshCameraTabs
	 * look up the child preferences and set up the starting camera once.
	 */
	private boolean needsInit;
	
	/**
	 * Picks a preview size for a requested width and height and stores it in previewWidth and
	 * previewHeight. An exact "W x H" match wins. Otherwise the wider of the first and last listed
	 * sizes is taken, which is the largest size when the list is sorted either way. For example,
	 * with "1920 x 1080;1280 x 720;640 x 480" and a request for 3840 x 2160, there is no match and
	 * 1920 > 640, so the result is 1920 x 1080.
	 */
	private void selectPreviewSize(int width, int height)
	{
		try
		{
		String[] previewSizes;
		// Camera 0 uses the bare key; any other camera appends its index, for example
		// supportedpreviewsizes1.
		previewSizes = preferences.getString(cameraIndex != 0 ? "supportedpreviewsizes" + cameraIndex : "supportedpreviewsizes", "").split(";");
		List<String> list = new ArrayList<>(Arrays.asList(previewSizes));
		if (list.contains(width + " x " + height))
		{
			previewWidth = width;
			previewHeight = height;
		}
		else
		{
			// Each entry splits on spaces into width, "x" and height, so tokens 0 and 2 are the
			// numbers.
			String firstItem = list.get(0);
			String lastItem = list.get(list.size() - 1);
			if (Integer.parseInt((firstItem.split(" "))[0]) > Integer.parseInt((lastItem.split(" "))[0]))
			{
				previewWidth = Integer.parseInt((firstItem.split(" "))[0]);
				previewHeight = Integer.parseInt((firstItem.split(" "))[2]);
			}
			else
			{
				previewWidth = Integer.parseInt((lastItem.split(" "))[0]);
				previewHeight = Integer.parseInt((lastItem.split(" "))[2]);
			}
		}
		}
		catch (Exception e)
		{
			// Any parse or lookup failure lands here. For example, an empty stored string splits
			// to [""], and parseInt("") throws, so the size becomes 640 x 480.
			e.printStackTrace();
			previewWidth = 640;
			previewHeight = 480;
		}
	}
	/**
	 * Reacts to a tab selection. It decides whether the tab is a USB camera or a built-in camera,
	 * shows only the preferences that fit that kind in this category, and then fills them. USB
	 * tabs precede built-in tabs, so built-in positions are offset by the USB count when USB
	 * cameras exist.
	 */
	private void handleTabSelection(TabLayout.Tab tabSelect)
	{
		// No USB cameras are stored, so the tab position equals the built-in camera index.
		if(preferences.getString("usbCameras", "").equals(""))
		{
			cameraIndex = tabSelect.getPosition();
			// The same category class serves three screens; getKey picks which preference group to
			// add or remove.
			if (getKey().equals("photoprefcat"))
			{
				removePreference(usbCamResolution);
				addPreference(previewResolution);
				addPreference(photoResolution);
				addPreference(delay);
				addPreference(zoomPhoto);
				addPreference(focusModePhoto);
				addPreference(flashPicture);
				addPreference(nightMode);
				preview.setEnabled(true);
				fullSizePhoto.setEnabled(true);
				setupPhotoSettings(cameraIndex);
			}
			else if (getKey().equals("videoprefcat"))
			{
				removePreference(usbCamVideoResolution);
				addPreference(videoResolution);
				addPreference(zoomVideo);
				addPreference(focusModeVideo);
				addPreference(flashVideo);
				removePreference(videoAudioUsb);
				removePreference(videoPreRecordingUsb);
				addPreference(videoPreRecording);
				addPreference(videoAudio);
				setupVideoSettings(cameraIndex);
			}
			else if (getKey().equals("carprefcat"))
			{
				removePreference(usbCarVideoResolution);
				removePreference(videoAudioUsbCar);
				addPreference(carResolution);
				addPreference(videoAudioCar);
				// Unless the legacy encoder is chosen, the carpauseresume preference is removed
				// and its flag forced to false. Any exception, for example when the preference is
				// already gone, is swallowed.
				if(!preferences.getString("choosenvideoencoder","video/avc").equals("legacy"))
				{
					try
					{
						removePreference(findPreference("carpauseresume"));
						preferences.edit().putBoolean("carpauseresume", false).apply();
					}
					catch (Exception e)
					{
					}
				}
				applyCarSettings(cameraIndex);
			}
		}
		else
		{
			// The USB count is the length of the split usbCameras string. With "3;5", positions 0
			// and 1 are USB tabs, and position 2 maps to built-in cameraIndex 0.
			if (tabSelect.getPosition() > (preferences.getString("usbCameras", "")).split(";").length - 1)
			{
				// Subtracts the USB tab count so cameraIndex addresses the built-in camera keys,
				// such as supportedphotosizes + index.
				cameraIndex = tabSelect.getPosition() - preferences.getString("usbCameras", "").split(";").length;
				if (getKey().equals("photoprefcat"))
				{
					removePreference(usbCamResolution);
					addPreference(previewResolution);
					addPreference(photoResolution);
					addPreference(delay);
					addPreference(zoomPhoto);
					addPreference(focusModePhoto);
					addPreference(flashPicture);
					addPreference(nightMode);
					preview.setEnabled(true);
					fullSizePhoto.setEnabled(true);
					setupPhotoSettings(cameraIndex);
				}
				else if (getKey().equals("videoprefcat"))
				{
					removePreference(usbCamVideoResolution);
					addPreference(videoResolution);
					addPreference(zoomVideo);
					addPreference(focusModeVideo);
					addPreference(flashVideo);
					removePreference(videoAudioUsb);
					removePreference(videoPreRecordingUsb);
					addPreference(videoPreRecording);
					addPreference(videoAudio);
					setupVideoSettings(cameraIndex);
				}
				else if (getKey().equals("carprefcat"))
				{
					removePreference(usbCarVideoResolution);
					removePreference(videoAudioUsbCar);
					addPreference(carResolution);
					addPreference(videoAudioCar);
					if(!preferences.getString("choosenvideoencoder","video/avc").equals("legacy"))
					{
						try
						{
							removePreference(findPreference("carpauseresume"));
							preferences.edit().putBoolean("carpauseresume", false).apply();
						}
						catch (Exception e)
						{
						}
					}
					applyCarSettings(cameraIndex);
				}
			}
			else
			{
				// A USB tab: its position is the index into the usbCameras list.
				usbCameraIndex = tabSelect.getPosition();
				if (getKey().equals("photoprefcat"))
				{
					// Only the USB resolution stays. Size, delay, zoom, focus, flash and night
					// mode rely on built-in camera capabilities, so they are removed.
					addPreference(usbCamResolution);
					removePreference(previewResolution);
					removePreference(photoResolution);
					removePreference(delay);
					removePreference(zoomPhoto);
					removePreference(focusModePhoto);
					removePreference(flashPicture);
					// Preview is disabled and unchecked, and full-size photo is disabled and
					// checked, so the USB camera runs with those two options fixed.
					preview.setEnabled(false);
					preview.setChecked(false);
					fullSizePhoto.setEnabled(false);
					fullSizePhoto.setChecked(true);
					removePreference(nightMode);
				}
				else if (getKey().equals("videoprefcat"))
				{
					addPreference(usbCamVideoResolution);
					addPreference(videoPreRecordingUsb);
					addPreference(videoAudioUsb);
					removePreference(videoResolution);
					removePreference(zoomVideo);
					removePreference(focusModeVideo);
					removePreference(flashVideo);
					removePreference(videoPreRecording);
					removePreference(videoAudio);
				}
				else if (getKey().equals("carprefcat"))
				{
					addPreference(usbCarVideoResolution);
					addPreference(videoAudioUsbCar);
					removePreference(carResolution);
					removePreference(videoAudioCar);
					if(!preferences.getString("choosenvideoencoder","video/avc").equals("legacy"))
					{
						try
						{
							removePreference(findPreference("carpauseresume"));
							preferences.edit().putBoolean("carpauseresume", false).apply();
						}
						catch (Exception e)
						{
						}
					}
				}
				// The USB list is filled after the preferences are swapped, because
				// setupPreviewSizes finds its target by key and returns when it is not present.
				setupUsbPreviewSizes(usbCameraIndex);
			}
		}
	}
	/**
	 * Fills the car resolution list and shows the fixed focus mode the camera can use. Infinity is
	 * preferred over fixed; if neither is listed, the focus summary is left unchanged.
	 */
	private void applyCarSettings(int index)
	{
		String[] sizes;
		// Every non-zero index reads the video sizes stored under the front camera id (frontCamId,
		// default 1) rather than under the index itself.
		sizes = preferences.getString(index != 0 ? "supportedvideosizes" + preferences.getInt("frontCamId", 1) : "supportedvideosizes", "").split(";");
		setupCarResolution(sizes, index);
		String[] supportedFocusModes = preferences.getString("supportedFocusModes" + index, "").split(";");
		List<String> supportedFocusModesList = Arrays.asList(supportedFocusModes);
		if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
		{
			focusModeCar.setSummary(R.string.infinitySummary);
		}
		else if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_FIXED))
		{
			focusModeCar.setSummary(R.string.fixedSummary);
		}
	}
	/**
	 * Builds the Max, High and Middle labels from CamcorderProfile sizes and frame rates, then
	 * selects the stored car choice. Each label shows the preview height matched by
	 * selectPreviewSize. For example, a 1920 x 1080, 30 fps profile on a camera listing 1920 x
	 * 1080 gives "(1080p, 30fps)".
	 */
	private void setupCarResolution(String[] sizes, int index)
	{
		String sMax, sHigh, sMiddle;
		// Looks the preference up again by key through a local variable, and returns early when
		// this category does not contain it.
		ListPreference carResolution = (ListPreference) findPreference("car_resolution");
		if (carResolution == null) return;
		// Each label calls selectPreviewSize and reads previewHeight straight after, because the
		// next call overwrites it.
		CamcorderProfile camcorderProfile = getCamcorderProfile("max");
		if (camcorderProfile != null)
		{
			selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			sMax = context.getString(R.string.photoresmax) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)";
		}
		else sMax = "Max";
		camcorderProfile = getCamcorderProfile("high");
		if (camcorderProfile != null)
		{
			selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			sHigh = context.getString(R.string.high) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)";
		}
		else sHigh = "High";
		camcorderProfile = getCamcorderProfile("middle");
		if (camcorderProfile != null)
		{
			selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			sMiddle = context.getString(R.string.photoresmiddle) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)";
		}
		else sMiddle = "Middle";
		// The car choice key is always suffixed with the index, so camera 0 reads car_res0.
		String carRes = preferences.getString("car_res" + index, "middle");
		camcorderProfile = getCamcorderProfile(carRes);
		if (camcorderProfile != null)
		{
			// A stored value outside these four still gets a profile through the middle fallback,
			// but it matches no case here, so the summary and value are not set.
			switch (carRes)
			{
				case "max":
					carResolution.setSummary(sMax);
					carResolution.setValue("max");
					break;
				case "high":
					carResolution.setSummary(sHigh);
					carResolution.setValue("high");
					break;
				case "middle":
					carResolution.setSummary(sMiddle);
					carResolution.setValue("middle");
					break;
				case "low":
					selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
					carResolution.setSummary(context.getString(R.string.photoreslow) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)");
					carResolution.setValue("low");
					break;
			}
		}
		else
		{
			// When no profile exists for the stored choice, the list shows Middle as both its
			// summary and its value.
			selectPreviewSize(640, 480);
			carResolution.setSummary(sMiddle);
			carResolution.setValue("middle");
		}
		// Only three labels are offered. Their values come from the b_video_resolution array
		// resource, which must list them in the same order.
		CharSequence[] entries = {sMax, sHigh, sMiddle};
		carResolution.setEntries(entries);
		carResolution.setEntryValues(R.array.b_video_resolution);
	}
	/**
	 * Fills the photo group for a built-in camera: preview and photo size lists, zoom, focus mode,
	 * flash and night mode. Capabilities are read from stored strings. A chosen focus mode the
	 * camera lacks is either left without a new summary or, for fixed, replaced and saved.
	 */
	private void setupPhotoSettings(int index)
	{
		String[] sizes;
		// setupPreviewSizes parses only the first and third space-separated tokens of each entry,
		// so the middle separator in this default is never read.
		sizes = preferences.getString(index != 0 ? "supportedpreviewsizes" + index : "supportedpreviewsizes", "640 \u0445 480;").split(";");
		setupPreviewSizes(sizes, index, false);
		sizes = preferences.getString(index != 0 ? "supportedphotosizes" + index : "supportedphotosizes", "640 x 480;").split(";");
		setupPhotoSizes(sizes, index);
		// Zoom is shown only when more than one ratio is stored. The summary divides the selected
		// ratio by the first one. For example, with "100,150,200" and zoom index 2, the summary
		// shows 200 / 100 = 2.0.
		if (preferences.getString("zoomRatio" + index, "").split(",").length > 1)
		{
			addPreference(zoomPhoto);
			float zoomRatio = Float.parseFloat(preferences.getString("zoomRatio" + index, "").split(",")[preferences.getInt("zoom" + index, 0)]);
			float zoomRatioMin = Float.parseFloat(preferences.getString("zoomRatio" + index, "").split(",")[0]);
			zoomRatio = zoomRatio / zoomRatioMin;
			zoomPhoto.setSummary(context.getString(R.string.zoom2, zoomRatio));
		}
		else
		{
			removePreference(zoomPhoto);
		}
		String[] supportedFocusModes = preferences.getString("supportedFocusModes" + index, "").split(";");
		List<String> supportedFocusModesList = Arrays.asList(supportedFocusModes);
		// With nothing stored, the mode defaults to fixed, which reaches the fallback branch
		// below.
		String focusMode = preferences.getString("focusModePhoto" + index, Camera.Parameters.FOCUS_MODE_FIXED);
		addPreference(focusModePhoto);
		switch (focusMode)
		{
			// Continuous-picture support counts as auto, matching the fallback below, which saves
			// auto when only continuous-picture is available.
			case Camera.Parameters.FOCUS_MODE_AUTO:
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_AUTO) || supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
				{
					focusModePhoto.setSummary(R.string.autoSummary);
				}
				break;
			case Camera.Parameters.FOCUS_MODE_MACRO:
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_MACRO))
				{
					focusModePhoto.setSummary(R.string.macroSummary);
				}
				break;
			case Camera.Parameters.FOCUS_MODE_INFINITY:
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
				{
					focusModePhoto.setSummary(R.string.infinitySummary);
				}
				break;
			case Camera.Parameters.FOCUS_MODE_FIXED:
				// fall back to a supported mode if fixed focus is unavailable
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_FIXED))
				{
					focusModePhoto.setSummary(R.string.fixedSummary);
				}
				else if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
				{
					// The substitute mode is saved, so the next read finds infinity and takes the
					// plain infinity case.
					preferences.edit().putString("focusModePhoto" + index, Camera.Parameters.FOCUS_MODE_INFINITY).apply();
					focusModePhoto.setSummary(R.string.infinitySummary);
				}
				else if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE) || supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				{
					preferences.edit().putString("focusModePhoto" + index, Camera.Parameters.FOCUS_MODE_AUTO).apply();
					focusModePhoto.setSummary(R.string.autoSummary);
					break;
				}
				break;
		}
		// The flash list is shown only when the hasFlash flag for this camera is true. Its summary
		// is the entry label for the stored value, default off.
		if(flashPicture != null)
		{
			if (!preferences.getBoolean(index != 0 ? "hasFlash" + index : "hasFlash", false)) removePreference(flashPicture);
			else addPreference(flashPicture);
			flashPicture.setValue(preferences.getString(index != 0 ? "flash_picture_list" + index : "flash_picture_list", "off"));
			flashPicture.setSummary(flashPicture.getEntry());
		}
		// Unlike most keys here, the night mode key carries the index for camera 0 too, as
		// nightmode0.
		nightMode.setChecked(preferences.getBoolean("nightmode" + index, false));
	}
	/**
	 * Fills the USB resolution list for the USB camera at a position in the usbCameras list. The
	 * stored entry at that position is the camera id that suffixes its size and choice keys.
	 */
	private void setupUsbPreviewSizes(int index)
	{
		String[] usbCameras = preferences.getString("usbCameras", "").split(";");
		String sizes = preferences.getString("supportedpreviewsizesUsb" + usbCameras[index], "640 x 480;");
		// An empty stored size list means nothing to show; a missing key yields the 640 x 480
		// default instead.
		if(sizes.equals("")) return;
		sizes = preferences.getString("supportedpreviewsizesUsb" + usbCameras[index], "640 x 480;");
		// Passes the USB id, not the position, so setupPreviewSizes reads and writes usbcam_res +
		// id.
		setupPreviewSizes(sizes.split(";"), Integer.parseInt(usbCameras[index]), true);
	}
	/**
	 * Fills the video group for a built-in camera, following the same steps as setupPhotoSettings
	 * with video focus modes and keys. Continuous-video counts as auto.
	 */
	private void setupVideoSettings(int index)
	{
		String[] videoSizes;
		int zoomCamIndex;
		// As in applyCarSettings, any non-zero index reads the sizes of the stored front camera
		// id.
		videoSizes = preferences.getString(index != 0 ? "supportedvideosizes" + preferences.getInt("frontCamId", 1) : "supportedvideosizes", "").split(";");
		setupVideoResolution(videoSizes, index);
		if (preferences.getString("zoomRatio" + index, "").split(",").length > 1)
		{
			addPreference(zoomVideo);
			// The zoom position is read under the camera id (backCamId for index 0, otherwise
			// frontCamId), while the ratio list stays keyed by index.
			zoomCamIndex = (index == 0) ? preferences.getInt("backCamId", 0) : preferences.getInt("frontCamId", 1);
			float zoomRatio = Float.parseFloat(preferences.getString("zoomRatio" + index, "").split(",")[preferences.getInt("zoom" + zoomCamIndex, 0)]);
			float zoomRatioMin = Float.parseFloat(preferences.getString("zoomRatio" + index, "").split(",")[0]);
			zoomRatio = zoomRatio / zoomRatioMin;
			zoomVideo.setSummary(context.getString(R.string.zoom2, zoomRatio));
		}
		else
		{
			removePreference(zoomVideo);
		}
		String[] supportedFocusModes = preferences.getString("supportedFocusModes" + index, "").split(";");
		List<String> supportedFocusModesList = Arrays.asList(supportedFocusModes);
		String focusMode = preferences.getString("focusModeVideo" + index, Camera.Parameters.FOCUS_MODE_FIXED);
		addPreference(focusModeVideo);
		switch (focusMode)
		{
			case Camera.Parameters.FOCUS_MODE_AUTO:
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_AUTO) || supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO))
				{
					focusModeVideo.setSummary(R.string.autoSummary);
				}
				break;
			case Camera.Parameters.FOCUS_MODE_MACRO:
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_MACRO))
				{
					focusModeVideo.setSummary(R.string.macroSummary);
				}
				break;
			case Camera.Parameters.FOCUS_MODE_INFINITY:
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
				{
					focusModeVideo.setSummary(R.string.infinitySummary);
				}
				break;
			case Camera.Parameters.FOCUS_MODE_FIXED:
				// fall back to a supported mode if fixed focus is unavailable
				if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_FIXED))
				{
					focusModeVideo.setSummary(R.string.fixedSummary);
				}
				else if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_INFINITY))
				{
					preferences.edit().putString("focusModeVideo" + index, Camera.Parameters.FOCUS_MODE_INFINITY).apply();
					focusModeVideo.setSummary(R.string.infinitySummary);
				}
				else if (supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) || supportedFocusModesList.contains(Camera.Parameters.FOCUS_MODE_AUTO))
				{
					preferences.edit().putString("focusModeVideo" + index, Camera.Parameters.FOCUS_MODE_AUTO).apply();
					focusModeVideo.setSummary(R.string.autoSummary);
				}
				break;
		}
		if(flashVideo != null)
		{
			if (!preferences.getBoolean(index != 0 ? "hasFlash" + index : "hasFlash", false)) removePreference(flashVideo);
			else addPreference(flashVideo);
			// Any non-zero index reads flash_video_list1, whatever the index is.
			flashVideo.setValue(preferences.getString(index == 0 ? "flash_video_list" : "flash_video_list1", "off"));
			flashVideo.setSummary(flashVideo.getEntry());
		}
	}
	/**
	 * Same label and fallback logic as setupCarResolution, applied to video_resolution. Camera 0
	 * reads the bare video_res key, and other cameras append their index.
	 */
	private void setupVideoResolution(String[] sizes, int index)
	{
		String sMax, sHigh, sMiddle;
		ListPreference videoResolution = (ListPreference) findPreference("video_resolution");
		if (videoResolution == null) return;
		CamcorderProfile camcorderProfile = getCamcorderProfile("max");
		if (camcorderProfile != null)
		{
			selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			sMax = context.getString(R.string.photoresmax) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)";
		}
		else sMax = "Max";
		camcorderProfile = getCamcorderProfile("high");
		if (camcorderProfile != null)
		{
			selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			sHigh = context.getString(R.string.high) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)";
		}
		else sHigh = "High";
		camcorderProfile = getCamcorderProfile("middle");
		if (camcorderProfile != null)
		{
			selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
			sMiddle = context.getString(R.string.photoresmiddle) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)";
		}
		else sMiddle = "Middle";
		String videoRes = preferences.getString(index != 0 ? "video_res" + index : "video_res", "middle");
		camcorderProfile = getCamcorderProfile(videoRes);
		if (camcorderProfile != null)
		{
			switch (videoRes)
			{
				case "max":
					videoResolution.setSummary(sMax);
					videoResolution.setValue("max");
					break;
				case "high":
					videoResolution.setSummary(sHigh);
					videoResolution.setValue("high");
					break;
				case "middle":
					videoResolution.setSummary(sMiddle);
					videoResolution.setValue("middle");
					break;
				case "low":
					selectPreviewSize(camcorderProfile.videoFrameWidth, camcorderProfile.videoFrameHeight);
					videoResolution.setSummary(context.getString(R.string.photoreslow) + " (" + previewHeight + "p, " + camcorderProfile.videoFrameRate + "fps)");
					videoResolution.setValue("low");
					break;
			}
		}
		else
		{
			selectPreviewSize(640, 480);
			videoResolution.setSummary(sMiddle);
			videoResolution.setValue("middle");
		}
		CharSequence[] entries = {sMax, sHigh, sMiddle};
		videoResolution.setEntries(entries);
		videoResolution.setEntryValues(R.array.b_video_resolution);
	}
	/**
	 * Rebuilds the tab strip when asked, performs the one-time child lookup and first camera setup
	 * when needsInit is set, and then attaches a fresh selection listener. The listener is
	 * attached last so that removing, adding and selecting tabs here never runs
	 * handleTabSelection.
	 */
	private void refreshCameraTabs(boolean buildtabs)
	{
		if (buildtabs)
		{
			// Detaching first stops the automatic selection of the first added tab, and the select
			// calls below, from triggering handleTabSelection.
			tabLayout.removeOnTabSelectedListener(tabSelectedListener);
			tabLayout.removeAllTabs();
			String[] usbCameras = (preferences.getString("usbCameras", "")).split(";");
			for (String s : usbCameras)
			{
				if (!s.equals(""))
				{
					tab = tabLayout.newTab();
					tab.setText(R.string.usbcamera);
					tabLayout.addTab(tab);
					// When any USB camera exists, the strip starts on position 0, the first USB
					// tab.
					cameraIndex = 0;
				}
			}
			// Built-in tabs follow the USB tabs, one per id in camerasList.
			String[] camerasList = preferences.getString("camerasList", "").split(";");
			int angle;
			for (String cameraId : camerasList)
			{
				// A missing angle reads -1, and the tab label is then given without degrees.
				angle = (int) preferences.getFloat("angle" + cameraId, -1);
				// The back and front checks use substring matching on the id lists. An id found in
				// neither list gets a tab with no text.
				tab = tabLayout.newTab();
				// back cameras
				if (preferences.getString("backCamIds", "").contains(cameraId))
				{
					tab.setText(angle == -1 ? context.getString(R.string.backcamera2)
					  : context.getString(R.string.backcamera, angle) + "°");
				}
				// front cameras
				else if (preferences.getString("frontCamIds", "").contains(cameraId))
				{
					tab.setText(angle == -1 ? context.getString(R.string.facecamera2)
					  : context.getString(R.string.facecamera, angle) + "°");
				}
				tabLayout.addTab(tab);
			}
			// Selects the stored position without a callback, since the listener is detached; the
			// needsInit block or the caller runs the setup.
			tabLayout.getTabAt(cameraIndex).select();
		}
		if (needsInit)
		{
			needsInit = false;
			// The children exist only once the category is bound, so they are found here and not
			// in the constructors.
			photoResolution = (ListPreference) findPreference("photo_resolution");
			videoResolution = (ListPreference) findPreference("video_resolution");
			carResolution = (ListPreference) findPreference("car_resolution");
			focusModeCar = findPreference("focusmodecar");
			carSendGdrive = (CheckBoxPreference) findPreference("carsendgdrive");
			previewResolution = (ListPreference) findPreference("preview_resolution");
			usbCamResolution = (ListPreference) findPreference("usbcam_resolution");
			usbCamVideoResolution = (ListPreference) findPreference("usbcam_videoresolution");
			usbCarVideoResolution = (ListPreference) findPreference("usbcar_videoresolution");
			delay = (NumberPickerDialogPreference) findPreference("delay");
			flashPicture = (ListPreference) findPreference("flash_picture");
			flashVideo = (ListPreference) findPreference("flash_video");
			zoomPhoto = (NumberPickerDialogPreference) findPreference("zoomPhoto");
			zoomVideo = (NumberPickerDialogPreference) findPreference("zoomVideo");
			focusModePhoto = (NumberPickerDialogPreference) findPreference("focusmodephoto");
			focusModeVideo = (NumberPickerDialogPreference) findPreference("focusmodevideo");
			nightMode = (CheckBoxPreference) findPreference("night_mode");
			preview = (CheckBoxPreference) findPreference("preview");
			fullSizePhoto = (CheckBoxPreference) findPreference("fullsizephoto");
			videoAudio = (CheckBoxPreference) findPreference("videoAudio");
			videoPreRecording = (CheckBoxPreference) findPreference("videoPreRecording");
			videoPreRecordingUsb = (CheckBoxPreference) findPreference("videoPreRecordingUsb");
			videoAudioUsb = (CheckBoxPreference) findPreference("videoAudioUsb");
			videoAudioCar = (CheckBoxPreference) findPreference("videoAudioCar");
			videoAudioUsbCar = (CheckBoxPreference) findPreference("videoAudioUsbCar");
			// no USB cameras: select the tab of the current built-in camera
			if (preferences.getString("usbCameras", "").equals(""))
			{
				// Finds the position of CurrentCamId in camerasList and selects that tab. If no id
				// matches, cameraIndex keeps its earlier value.
				String[] cameraIds = (preferences.getString("camerasList", "")).split(";");
				for (int i = 0; i < cameraIds.length; i++)
				{
					if (!cameraIds[i].equals(""))
					{
						if (preferences.getInt("CurrentCamId", 0) == Integer.parseInt(cameraIds[i]))
						{
							cameraIndex = i;
							tabLayout.getTabAt(cameraIndex).select();
							break;
						}
					}
				}
				if (getKey().equals("photoprefcat"))
				{
					removePreference(usbCamResolution);
					setupPhotoSettings(cameraIndex);
				}
				else if (getKey().equals("videoprefcat"))
				{
					removePreference(usbCamVideoResolution);
					removePreference(videoPreRecordingUsb);
					removePreference(videoAudioUsb);
					setupVideoSettings(cameraIndex);
				}
				else if (getKey().equals("carprefcat"))
				{
					removePreference(usbCarVideoResolution);
					removePreference(videoAudioUsbCar);
					if(!preferences.getString("choosenvideoencoder","video/avc").equals("legacy"))
					{
						try
						{
							removePreference(findPreference("carpauseresume"));
							preferences.edit().putBoolean("carpauseresume", false).apply();
						}
						catch (Exception e)
						{
						}
					}
					// Any car resolution other than middle disables the Google Drive upload option
					// and explains why in its summary.
					if(!preferences.getString("car_resolution","middle").equals("middle"))
					{
						carSendGdrive.setEnabled(false);
						carSendGdrive.setSummary(R.string.cargdrivenotpossible);
					}
					applyCarSettings(cameraIndex);
				}
			}
			else
			{
				// With USB cameras present, setup starts on the first USB tab and hides the
				// built-in-only preferences. Exceptions in this block are ignored, so the USB list
				// below is still filled.
				usbCameraIndex = 0;
				tabLayout.getTabAt(0).select();
				// USB cameras present: start on the first USB camera tab
				try
				{
					if (getKey().equals("photoprefcat"))
					{
						removePreference(previewResolution);
						removePreference(photoResolution);
						removePreference(delay);
						removePreference(zoomPhoto);
						removePreference(focusModePhoto);
						removePreference(flashPicture);
						preview.setEnabled(false);
						preview.setChecked(false);
						fullSizePhoto.setEnabled(false);
						fullSizePhoto.setChecked(true);
						removePreference(nightMode);
					}
					else if (getKey().equals("videoprefcat"))
					{
						addPreference(videoPreRecordingUsb);
						addPreference(videoAudioUsb);
						removePreference(videoResolution);
						removePreference(zoomVideo);
						removePreference(focusModeVideo);
						removePreference(flashVideo);
						removePreference(videoPreRecording);
						removePreference(videoAudio);
					}
					else if (getKey().equals("carprefcat"))
					{
						removePreference(carResolution);
						removePreference(videoAudioCar);
						if(!preferences.getString("choosenvideoencoder","video/avc").equals("legacy"))
						{
							try
							{
								removePreference(findPreference("carpauseresume"));
								preferences.edit().putBoolean("carpauseresume", false).apply();
							}
							catch (Exception e)
							{
							}
						}
						if(!preferences.getString("car_resolution","middle").equals("middle"))
						{
							carSendGdrive.setEnabled(false);
							carSendGdrive.setSummary(R.string.cargdrivenotpossible);
						}
					}
				}
				catch (Exception e)
				{
				}
				setupUsbPreviewSizes(usbCameraIndex);
			}
		}
		// onTabSelected is the only callback with a body. Reselecting the current tab does
		// nothing, so callers that need a refresh call onTabSelected directly.
		tabSelectedListener = new TabLayout.OnTabSelectedListener()
		{
			@Override
			public void onTabSelected(TabLayout.Tab tab)
			{
				try
				{
					handleTabSelection(tab);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			@Override
			public void onTabReselected(TabLayout.Tab tab)
			{
			}
			@Override
			public void onTabUnselected(TabLayout.Tab tab)
			{
			}
		};
		// Attached after all tab changes above, so only user selections and explicit select calls
		// made later reach handleTabSelection.
		tabLayout.addOnTabSelectedListener(tabSelectedListener);
	}
	/**
	 * Maps a resolution choice to the first CamcorderProfile the device has, trying qualities from
	 * highest to lowest for that choice. It returns null when none of them exists. The
	 * one-argument hasProfile and get calls refer to the device's first back-facing camera, not to
	 * the camera of the selected tab.
	 */
	static CamcorderProfile getCamcorderProfile(String videoRes)
	{
		CamcorderProfile camcorderProfile;
		int quality;
		// Unknown strings become -1 and take the default branch, the same path as middle.
		switch (videoRes)
		{
			case "middle":
				quality = 3;
				break;
			case "low":
				quality = 2;
				break;
			case "max":
				quality = 0;
				break;
			case "high":
				quality = 1;
				break;
			default:
				quality = -1;
				break;
		}
		switch (quality)
		{
			case 0: // max
				// Max tries 2160p, then 1080p, then HIGH, then 480p.
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_2160P))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_2160P);
					return camcorderProfile;
				}
				else if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
					return camcorderProfile;
				}
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
					return camcorderProfile;
				}
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
					return camcorderProfile;
				}
				break;
			case 1: // high
				// High tries 1080p, then HIGH, then 480p.
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_1080P))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_1080P);
					return camcorderProfile;
				}
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
					return camcorderProfile;
				}
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
					return camcorderProfile;
				}
				break;
			case 2: // low
				// Low tries CIF, then 480p.
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
					return camcorderProfile;
				}
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
					return camcorderProfile;
				}
				break;
			default: // middle and unknown values
				// Middle takes 480p first. The branches below are reached only on devices without
				// a 480p profile.
				if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
				{
					camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
					return camcorderProfile;
				}
				// The app configuration decides whether middle falls back upward (720p, HIGH) or
				// downward (CIF).
				if (MainActivity.appConfig.middleHd.equals("true"))
				{
					if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_720P))
					{
						camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_720P);
						return camcorderProfile;
					}
					if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_HIGH))
					{
						camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
						return camcorderProfile;
					}
					if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
					{
						camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
						return camcorderProfile;
					}
				}
				else
				{
					if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_CIF))
					{
						camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_CIF);
						return camcorderProfile;
					}

					if (CamcorderProfile.hasProfile(CamcorderProfile.QUALITY_480P))
					{
						camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
						return camcorderProfile;
					}
				}
				break;
		}
		// Reached when no tried quality exists; callers then show plain labels or the middle
		// fallback.
		return null;
	}
	/**
	 * Labels each photo size with megapixels and aspect ratio, uses the raw "W x H" strings as
	 * values, then selects and summarizes the stored size. Every size string must split into at
	 * least three space-separated tokens with numbers in tokens 0 and 2, or Integer.valueOf
	 * throws.
	 */
	void setupPhotoSizes(String[] sizes, int index)
	{
		String[] labels;
		List<String> list = new ArrayList<>(Arrays.asList(sizes));
		labels = new String[sizes.length];
		int height = 0, width = 0;
		String ratio = "";
		float mp;
		float oneMP = 1000000;
		for (int i = 0; i < sizes.length; i++)
		{
			width = Integer.valueOf((sizes[i].split(" "))[0]);
			height = Integer.valueOf((sizes[i].split(" "))[2]);
			float wh = width * height;
			float k = (float) width / (float) height;
			// Any width-to-height ratio of 1.7 or more is called 16:9, and anything lower 4:3. For
			// example, 1920 / 1080 = 1.78 gives 16:9 and 4000 / 3000 = 1.33 gives 4:3.
			ratio = k >= 1.7 ? "(16:9)" : "(4:3)";
			mp = wh / oneMP;
			// Above one megapixel the count is rounded to a whole number, so 4000 x 3000 =
			// 12,000,000 shows 12M. At or below one it keeps one decimal, so 640 x 480 = 307200
			// gives 307200 * 10 / 1024 / 1000 = 3.0, which rounds to 3 and shows 0.3M.
			if (mp > 1)
			{
				labels[i] = String.valueOf(Math.round(mp)) + "M "
				  + ratio + " " + sizes[i];
			}
			else
			{
				labels[i] = String.valueOf((float) Math.round(wh * 10 / 1024 / 1000) / 10) + "M "
				  + ratio + " " + sizes[i];
			}
		}
		List<String> list2 = new ArrayList<>(Arrays.asList(labels));
		// The list shows the labels and stores the plain size strings, so the saved photo_res
		// value stays parseable as "W x H".
		photoResolution.setEntries(list2.toArray(new CharSequence[list2.size()]));
		photoResolution.setEntryValues(list.toArray(new CharSequence[list.size()]));
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		// Camera 0 uses photo_res and others append the index; 640 x 480 is assumed when nothing
		// is stored.
		if (index == 0)
		{
			width = Integer.valueOf((sharedPreferences.getString("photo_res", "640 x 480")).split(" ")[0]);
			height = Integer.valueOf((sharedPreferences.getString("photo_res", "640 x 480")).split(" ")[2]);
			photoResolution.setValue(sharedPreferences.getString("photo_res", "640 x 480"));
		}
		else
		{
			width = Integer.valueOf((sharedPreferences.getString("photo_res" + index, "640 x 480")).split(" ")[0]);
			height = Integer.valueOf((sharedPreferences.getString("photo_res" + index, "640 x 480")).split(" ")[2]);
			photoResolution.setValue(sharedPreferences.getString("photo_res" + index, "640 x 480"));
		}
		float wh = width * height;
		float k = (float) width / (float) height;
		ratio = k >= 1.7 ? "(16:9)" : "(4:3)";
		mp = wh / oneMP;
		if (mp > 1)
		{
			if (index == 0)
				photoResolution.setSummary(String.valueOf(Math.round(mp)) + "M " + ratio
				  + " " + sharedPreferences.getString("photo_res", "640 x 480"));
			else
				photoResolution.setSummary(String.valueOf(Math.round(mp)) + "M " + ratio
				  + " " + sharedPreferences.getString("photo_res" + index, "640 x 480"));
		}
		else
		{
			float megapixels = (float) Math.round(wh * 10 / 1024 / 1000) / 10;
			if (index == 0)
				photoResolution.setSummary(String.valueOf(megapixels) + "M " + ratio + " " + sharedPreferences.getString("photo_res", "640 x 480"));
			else
				photoResolution.setSummary(String.valueOf(megapixels) + "M " + ratio + " " + sharedPreferences.getString("photo_res" + index, "640 x 480"));
		}
	}
	/**
	 * Same labelling as setupPhotoSizes, applied to the preview list of a built-in camera or to
	 * the USB resolution list of this category. Returns without change when the target preference
	 * is not present.
	 */
	void setupPreviewSizes(String[] sizes, int index, boolean isUsb)
	{
		// String.split drops trailing empty strings, so a stored value made only of semicolons
		// gives an empty array and stops here. An empty string gives [""] and does not stop here.
		if(sizes.length == 0) return;
		String[] labels;
		List<String> list = new ArrayList<>(Arrays.asList(sizes));
		labels = new String[sizes.length];
		int height = 0, width = 0;
		String ratio = "";
		float mp;
		float oneMP = 1000000;
		for (int i = 0; i < sizes.length; i++)
		{
			width = Integer.valueOf((sizes[i].split(" "))[0]);
			height = Integer.valueOf((sizes[i].split(" "))[2]);
			float wh = width * height;
			float k = (float) width / (float) height;
			ratio = k >= 1.7 ? "(16:9)" : "(4:3)";
			mp = wh / oneMP;
			if (mp > 1)
			{
				labels[i] = String.valueOf(Math.round(mp)) + "M "
				  + ratio + " " + sizes[i];
			}
			else
			{
				labels[i] = String.valueOf((float) Math.round(wh * 10 / 1024 / 1000) / 10) + "M "
				  + ratio + " " + sizes[i];
			}
		}
		List<String> list2 = new ArrayList<>(Arrays.asList(labels));
		ListPreference pref;
		// For USB, the photo category fills usbcam_resolution, the video category
		// usbcam_videoresolution, and any other category usbcar_videoresolution.
		if(isUsb)
		{
			if (getKey().equals("photoprefcat"))
			{
				pref = (ListPreference) findPreference("usbcam_resolution");
			}
			else
			{
				pref = (ListPreference) findPreference(getKey().equals("videoprefcat") ? "usbcam_videoresolution" : "usbcar_videoresolution");
			}
		} else
		{
			pref = (ListPreference) findPreference("preview_resolution");
		}
		if (pref == null) return;
			pref.setEntries(list2.toArray(new CharSequence[list2.size()]));
			pref.setEntryValues(list.toArray(new CharSequence[list.size()]));
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			// All three USB lists share the usbcam_res + id key. Built-in camera 0 uses
			// preview_res, and other cameras append their index.
			if (index == 0 || isUsb)
			{
				width = Integer.valueOf((sharedPreferences.getString(isUsb ? "usbcam_res" + index : "preview_res", "640 x 480")).split(" ")[0]);
				height = Integer.valueOf((sharedPreferences.getString(isUsb ? "usbcam_res" + index : "preview_res", "640 x 480")).split(" ")[2]);
				pref.setValue(sharedPreferences.getString(isUsb ? "usbcam_res" + index : "preview_res", "640 x 480"));
			}
			else
			{
				width = Integer.valueOf((sharedPreferences.getString("preview_res" + index, "640 x 480")).split(" ")[0]);
				height = Integer.valueOf((sharedPreferences.getString("preview_res" + index, "640 x 480")).split(" ")[2]);
				pref.setValue(sharedPreferences.getString("preview_res" + index, "640 x 480"));
			}
			float wh = width * height;
			float k = (float) width / (float) height;
			ratio = k >= 1.7 ? "(16:9)" : "(4:3)";
			mp = wh / oneMP;
			if (mp > 1)
			{
				if (index == 0 || isUsb)
					pref.setSummary(String.valueOf(Math.round(mp)) + "M " + ratio
					  + " " + sharedPreferences.getString(isUsb ? "usbcam_res" + index : "preview_res", "640 x 480"));
				else
					pref.setSummary(String.valueOf(Math.round(mp)) + "M " + ratio
					  + " " + sharedPreferences.getString("preview_res" + index, "640 x 480"));
			}
			else
			{
				float megapixels = (float) Math.round(wh * 10 / 1024 / 1000) / 10;
				if (index == 0 || isUsb)
					pref.setSummary(String.valueOf(megapixels) + "M " + ratio + " " + sharedPreferences.getString(isUsb ? "usbcam_res" + index : "preview_res", "640 x 480"));
				else
					pref.setSummary(String.valueOf(megapixels) + "M " + ratio + " " + sharedPreferences.getString("preview_res" + index, "640 x 480"));
			}
	}
	/**
	 * Runs each time the category view is bound. It marks first-time setup, picks up the TabLayout
	 * from the new view, builds the tabs when that view has none, and subscribes to preference
	 * changes.
	 */
	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		// needsInit becomes true only when no TabLayout has been seen yet, so the child lookup in
		// refreshCameraTabs runs on the first bind.
		if (tabLayout == null)
			needsInit = true;
		else needsInit = false;
		tabLayout = view.findViewById(R.id.tablayoutphotopref);
		// A view that already has tabs keeps them, along with the listener attached earlier.
		if (tabLayout.getTabCount() == 0)
			refreshCameraTabs(true);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}
	/**
	 * Rebuilds the tabs when the USB camera list or the codec list changes, then re-runs the setup
	 * for the tab at cameraIndex. Other keys are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if (key.equals("usbCameras") || key.equals("videocodecs"))
		{
			refreshCameraTabs(true);
			// The rebuilt strip may already show this tab, and selecting it again only reselects.
			TabLayout.Tab current = tabLayout.getTabAt(cameraIndex);
			if (current.isSelected()) tabSelectedListener.onTabSelected(current); else current.select();
		}
	}
}
