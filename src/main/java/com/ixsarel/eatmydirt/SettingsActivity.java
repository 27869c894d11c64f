/*
 * Shows the app's preference screen and keeps the summaries of the distance-unit and map-type
 * lists equal to their stored values. The help checkbox is copied into three per-screen help
 * flags. onCreate sets both summaries once, then registers a shared-preference listener that sets
 * them again after each change, and it also logs the visit to the server. The action-bar up arrow
 * closes the activity.
 */
package com.ixsarel.eatmydirt;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;

public class SettingsActivity extends SherlockPreferenceActivity {
	
SharedPreferences myPreference;
/**
 * Kept in a field because SharedPreferences holds registered listeners only weakly, so a local
 * listener could be collected and stop firing.
 */
SharedPreferences.OnSharedPreferenceChangeListener listener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.layout.activity_settings);
		
		// preferences part
		myPreference = PreferenceManager.getDefaultSharedPreferences(this);
		
		// Summaries show the raw stored value, falling back to "km" and "hybrid" until a choice is
		// saved.
		String mileskmPreference = myPreference.getString("mileskmPref", "km");
		String mapPreference = myPreference.getString("mapPref", "hybrid");
		
		ListPreference mileskmPref = (ListPreference) findPreference("mileskmPref");
		ListPreference mapPref = (ListPreference) findPreference("mapPref");
		CheckBoxPreference helpPref = (CheckBoxPreference) findPreference("helpPref");
		
		mileskmPref.setSummary(mileskmPreference);
		mapPref.setSummary(mapPreference);
	
		// Both summaries are refreshed whichever key changed.
		listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			
			@Override
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				String mileskmPreference = prefs.getString("mileskmPref", "km");
				String mapPreference = prefs.getString("mapPref", "hybrid");
				
				ListPreference mileskmPref = (ListPreference) findPreference("mileskmPref");
				ListPreference mapPref = (ListPreference) findPreference("mapPref");
				
				mileskmPref.setSummary(mileskmPreference);
				mapPref.setSummary(mapPreference);
				
			}
		};
		
		
		helpPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Each flag is committed separately, so the checkbox turns all three help screens
				// on or off together; returning true lets the checkbox store its own value.
				myPreference.edit().putBoolean("helpPrefMyRaces", (Boolean) newValue).commit();
				myPreference.edit().putBoolean("helpPrefEditor", (Boolean) newValue).commit();
				myPreference.edit().putBoolean("helpPrefRace", (Boolean) newValue).commit();
				return true;
			}
		});
	
		// The up arrow enabled here is handled as android.R.id.home in onOptionsItemSelected.
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);

		myPreference.registerOnSharedPreferenceChangeListener(listener);
		
		// log to server
		new EatMyDirtAPI().logToServer(this, "Android_Settings", "", "", "");
		
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.commit();
		
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case android.R.id.home:
            finish();
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	

}
