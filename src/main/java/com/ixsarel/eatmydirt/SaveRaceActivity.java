/*
 * Collects a name, description and transport for the checkpoints in EditorActivity's static list,
 * builds a Race from them and hands it to EatMyDirtAPI. Saving takes up to two asynchronous steps,
 * each answered through onEventRefreshComplete: first the deactivation, then the create. The
 * created race's local id goes back to the caller as the activity result, and the shared
 * checkpoint list is then cleared.
 */
package com.ixsarel.eatmydirt;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.library.EventType;
import com.ixsarel.eatmydirt.library.IEventRefreshComplete;
import com.ixsarel.eatmydirt.model.Race;

import java.util.ArrayList;

/**
 * Names the checkpoints of EditorActivity as a new race and stores it. When a race is being
 * edited (extra "id" is not "-1"), the old race is deactivated first.
 */
public class SaveRaceActivity extends SherlockActivity implements IEventRefreshComplete {

	// In the order of EatMyDirtAPI's transport codes, WALKING (1) to JEEP (10).
	private static final String[] TRANSPORTS = { "Walking", "Bicycle", "Car", "Boat", "Plane", "Moto", "Canoe", "Ski", "Sailboat", "Jeep" };
	EditText nameText, descriptionText;
	Spinner transportSpinner;
	Button saveButton;
	/**
	 * Read from the starting intent. "-1" means a new race; any other value is the local id of the
	 * race being replaced and must parse as a long.
	 */
	String local_race_id;
	/**
	 * Kept in a field so the second step, run after DEACTIVATE_OLD_RACE answers, can create this
	 * same race.
	 */
	Race race;

	//Length in meters of the path through the checkpoints in order
	public static float totalDistance(ArrayList<MarkerOptions> checkpoints) {
		float distance = 0;
		// Sums straight segments between consecutive markers, so zero or one checkpoint gives 0.
		// For example, three markers 100 m and then 200 m apart give 300.
		for (int i = 1; i < checkpoints.size(); i++) {
			// The provider string only labels the Location; distanceTo uses just the coordinates.
			Location l1 = new Location("network");
			l1.setLatitude(checkpoints.get(i - 1).getPosition().latitude);
			l1.setLongitude(checkpoints.get(i - 1).getPosition().longitude);
			Location l2 = new Location("network");
			l2.setLatitude(checkpoints.get(i).getPosition().latitude);
			l2.setLongitude(checkpoints.get(i).getPosition().longitude);
			distance += l1.distanceTo(l2);
		}
		return distance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSherlock().getActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.activity_save_race);
		local_race_id = getIntent().getStringExtra("id");

		nameText = (EditText) findViewById(R.id.save_race_name);
		descriptionText = (EditText) findViewById(R.id.save_race_description);
		transportSpinner = (Spinner) findViewById(R.id.save_race_transport);
		transportSpinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, TRANSPORTS));
		saveButton = (Button) findViewById(R.id.save_race_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		new EatMyDirtAPI().logToServer(this, "Android_SaveRace", "", "", "");
	}

	private void save() {
		ArrayList<MarkerOptions> checkpoints = EditorActivity.checkpoints;
		race = new Race();
		race.setName(nameText.getText().toString());
		race.setDetail(descriptionText.getText().toString());
		// Spinner positions 0..9 are the transport codes 1..10.
		race.setTransport(transportSpinner.getSelectedItemPosition() + 1);
		// The cast truncates the metres, so 1234.9 is stored as 1234.
		race.setDistance((int) totalDistance(checkpoints));
		// The race's start is its first checkpoint.
		race.setFirstLatitude(checkpoints.get(0).getPosition().latitude);
		race.setFirstLongitude(checkpoints.get(0).getPosition().longitude);
		race.setActive(true);
		// Uploaded only after its creator has run it.
		race.setPending(EatMyDirtAPI.RACE_PENDING);

		if (local_race_id.equals("-1"))
			new EatMyDirtAPI().execute(EventType.CREATE_RACE, this, race, checkpoints);
		else
			new EatMyDirtAPI().execute(EventType.DEACTIVATE_OLD_RACE, Long.valueOf(local_race_id), this);
	}

	@Override
	public void onEventRefreshComplete(int eventType, Object result) {
		if (eventType == EventType.DEACTIVATE_OLD_RACE) {
			// The old race is gone: store the edited one as a new race.
			if (result.toString().equals(EatMyDirtAPI.OK)) {
				// Reads the static list again rather than the one save used; both are the same
				// list unless the field was reassigned in between.
				new EatMyDirtAPI().execute(EventType.CREATE_RACE, this, race, EditorActivity.checkpoints);
			} else {
				Toast.makeText(this, "You can't edit race without internet connection", Toast.LENGTH_LONG).show();
			}
		} else if (eventType == EventType.CREATE_RACE) {
			// The new local id, as a String for RaceDetailActivity.onActivityResult and as a long
			// for RaceDetailActivity.onCreate.
			Intent intent = new Intent();
			intent.putExtra("createdRace", result.toString());
			intent.putExtra("id", Long.parseLong(result.toString()));
			setResult(RESULT_OK, intent);
			// Cleared only after a successful create, so a refused deactivation leaves the
			// editor's points in place for another try.
			EditorActivity.checkpoints = null;
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up goes back to the editor, which keeps its checkpoints.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so no item reaches the superclass.
		return true;
	}
}
