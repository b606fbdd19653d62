/*
 * Holds the wayfinding settings read from a JSON file, plus per-app values kept in
 * SharedPreferences. load() first opens the preferences store for the package, then builds a Gson
 * with custom deserializers for conditions, areas and actions and fills the fields from the file.
 * The accessibility flag and the launched-area records go through that static store, so load()
 * must run before those methods, and all instances share the store.
 */
package com.brisalio.pointme.wayfinding;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.brisalio.pointme.json.ActionDeserializer;
import com.brisalio.pointme.json.AreaDeserializer;
import com.brisalio.pointme.json.ConditionDeserializer;
import com.brisalio.pointme.model.Condition;
import com.brisalio.pointme.model.action.Action;
import com.brisalio.pointme.model.area.Area;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class WayfindingConfig {
	
	/**
	 * Sets the floor for the detection RSSI, so getBeaconDetectionMinRSSI never returns a lower
	 * value.
	 */
	private static final int BEACON_DETECTION_MIN_RSSI = -80;
	
	private boolean enabled = false;
	
	/**
	 * Has no default, so it stays null unless the JSON or the constructor supplies areas.
	 */
	private List<Area> areas;
	private int forceStartAreaId = -1;
    private boolean allowNavigatingToPreviousArea = true;

	private int beaconDetectionMinRSSI = BEACON_DETECTION_MIN_RSSI;
    private int beaconLifetimeInMillis = 1500;
    private int areaLifetimeInMillis = 5000;
	private int areaTimeoutInMillis = 10000;
    private String lookingForFirstAreaText = "Searching...";
	private boolean triggerAreasWithVolumeButtons = false;

	/**
	 * Static, so the most recent load() decides which package's store every instance uses.
	 */
	private static SharedPreferences prefs;
	
	// ----------------------------------------------------------------------------------------
	// Constructors
	
	public WayfindingConfig() {
	}
	
	/**
	 * This constructor does not set prefs, so the preference-backed methods still need an earlier
	 * load().
	 */
	public WayfindingConfig(boolean enabled, List<Area> areas, int forceStartAreaId, boolean allowNavigatingToPreviousArea, int beaconDetectionMinRSSI, int beaconLifetimeInMillis, int areaLifetimeInMillis, int areaTimeoutInMillis,
                            String lookingForFirstAreaText,
							boolean triggerAreasWithVolumeButtons) {
		this.enabled = enabled;
		this.areas = areas;
		this.forceStartAreaId = forceStartAreaId;
        this.allowNavigatingToPreviousArea = allowNavigatingToPreviousArea;
		this.beaconDetectionMinRSSI = beaconDetectionMinRSSI;
        this.beaconLifetimeInMillis = beaconLifetimeInMillis;
		this.areaLifetimeInMillis = areaLifetimeInMillis;
		this.areaTimeoutInMillis = areaTimeoutInMillis;
        this.lookingForFirstAreaText = lookingForFirstAreaText;
		this.triggerAreasWithVolumeButtons = triggerAreasWithVolumeButtons;
	}
	
	// ----------------------------------------------------------------------------------------
	// JSON Deserialization

    public static WayfindingConfig load(Context context, File wayfindingConfigFile, String packageName) throws Exception {
		// Opened before parsing, so it is set even when parsing fails afterwards.
		prefs = context.getSharedPreferences("wayfinding_config_" + packageName, Context.MODE_PRIVATE);
		
		try (BufferedReader bf = new BufferedReader(new FileReader(wayfindingConfigFile))) {
	        GsonBuilder gsonBuilder = new GsonBuilder();

	        // With these registered, Condition, Area and Action values anywhere in the JSON are
	        // built by their custom deserializers.
	        gsonBuilder.registerTypeAdapter(Condition.class, new ConditionDeserializer());
	        gsonBuilder.registerTypeAdapter(Area.class, new AreaDeserializer());
	        gsonBuilder.registerTypeAdapter(Action.class, new ActionDeserializer());
			
			Gson gson = gsonBuilder.create();
			// Gson uses the no-argument constructor, so fields missing from the JSON keep their
			// initializer defaults. An empty file gives null rather than an exception.
			return gson.fromJson(bf, WayfindingConfig.class);
		} catch (Exception e) {
			// Logs the path and rethrows, so callers still receive the parse or I/O error.
			Log.d("WayfindingConfig", "Wayfinding: Error parsing " + wayfindingConfigFile.getAbsolutePath());
			throw e;
		}
	}
	
	// ----------------------------------------------------------------------------------------
	// Getters
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public List<Area> getAreas() {
		return areas;
	}

	public int getForceStartAreaId() {
		return forceStartAreaId;
	}

    public boolean isAllowNavigatingToPreviousArea() {
        return allowNavigatingToPreviousArea;
    }

    public int getBeaconLifetimeInMillis() { return beaconLifetimeInMillis; }

	public int getBeaconDetectionMinRSSI() {
		// Clamps to the floor: a configured -90 gives -80, while -70 stays -70.
		return Math.max(beaconDetectionMinRSSI, BEACON_DETECTION_MIN_RSSI);
	}

	public int getAreaLifetimeInMillis() {
		return areaLifetimeInMillis;
	}

	public int getAreaTimeoutInMillis() { return areaTimeoutInMillis; }

    public String getLookingForFirstAreaText() {
        return lookingForFirstAreaText;
    }

	public boolean isTriggerAreasWithVolumeButtons() {
		return triggerAreasWithVolumeButtons;
	}

	public boolean isAccessibility() {
		return prefs.getBoolean("accessibility", false);
	}
	
	// ----------------------------------------------------------------------------------------
	// Setters
	
	public void setAccessibility(boolean accessibility) {
		// commit() writes synchronously before it returns.
		prefs.edit().putBoolean("accessibility", accessibility).commit();
	}
	
	public void toggleAccessibility() {
		// Reads the stored flag and writes its negation; the default is false, so the first toggle
		// turns it on.
		setAccessibility(!isAccessibility());
	}
	
	public int getLastAreaLaunched() {
		// Returns -1 when no area has been launched yet.
		return prefs.getInt("lastAreaLaunched", -1);
	}
	
	public boolean getAreaHasBeenLaunched(int areaId) {
		// Uses one key per area id, so area 3 reads "areaHasBeenLaunched_3"; an area never
		// recorded reads false.
		return prefs.getBoolean("areaHasBeenLaunched_" + areaId, false);
	}
	
	/** Records that the area was launched and stores it as the last launched area. */
	public void areaHasBeenLaunched(int areaId) {
		// Both keys are written in a single commit, so they change together.
		prefs.edit().putBoolean("areaHasBeenLaunched_" + areaId, true)
					.putInt("lastAreaLaunched", areaId)
					.commit();
	}
}
