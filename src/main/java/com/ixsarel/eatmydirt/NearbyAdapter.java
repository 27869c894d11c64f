package com.ixsarel.eatmydirt;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.Race;

import java.util.ArrayList;

/**
 * Binds Race rows for the nearby list. It holds the caller's list by reference, so the count
 * follows that list.
 */
public class NearbyAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater = null;
	
	private ArrayList<Race> races;
	
    public NearbyAdapter(Activity a, ArrayList<Race> races){
    	activity = a;
    	this.races = races;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return races.size();
    }
    @Override
    public Object getItem(int position) {
        // Returns the position, not the Race, so callers must index their own list.
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // Rows are recycled, so each field below is overwritten on every bind.
        if(convertView==null){
            vi = inflater.inflate(R.layout.nearbylist_row, null);
        }
        
        Race race = races.get(position);
         
        // Setting all values in listview
        TextView name = (TextView)vi.findViewById(R.id.name);
        TextView distanceTo = (TextView)vi.findViewById(R.id.distanceTo);
        TextView runners = (TextView)vi.findViewById(R.id.runners);
        ImageView transport= (ImageView)vi.findViewById(R.id.transport);
        RatingBar rating= (RatingBar)vi.findViewById(R.id.ratingBar);
       
        name.setText(race.getName());
        // The unit preference is read per row, defaulting to "km", so a change shows on the next
        // bind.
        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(activity);
        String mileskmPreference = myPreference.getString("mileskmPref", "km");
        distanceTo.setText(""+EatMyDirtAPI.metersToSelectedMetric(race.getDistanceTo(), mileskmPreference));
        runners.setText(""+race.getRunners());
        rating.setRating((float)race.getRating());
        // Codes outside 1 to 10 leave the image as it was, which on a recycled row is the previous
        // row's icon.
        switch(race.getTransport())
        {
        	case 1:
        		transport.setImageResource(R.drawable.icon_runner);
        		break;
        	case 2:
        		transport.setImageResource(R.drawable.icon_bike);
        		break;
        	case 3:
        		transport.setImageResource(R.drawable.icon_car);
        		break;
        	case 4:
        		transport.setImageResource(R.drawable.icon_boat);
        		break;
        	case 5:
        		transport.setImageResource(R.drawable.icon_plane);
        		break;
        	case 6:
        		transport.setImageResource(R.drawable.icon_moto);
        		break;
        	case 7:
        		transport.setImageResource(R.drawable.icon_canoe);
        		break;
        	case 8:
        		transport.setImageResource(R.drawable.icon_ski);
        		break;
        	case 9:
        		transport.setImageResource(R.drawable.icon_sailboat);
        		break;
        	case 10:
        		transport.setImageResource(R.drawable.icon_jeep);
        		break;
        }
        return vi;
    }
}
