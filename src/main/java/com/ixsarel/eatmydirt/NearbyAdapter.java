/*
 * Binds a list of races to list rows showing the name, distance to the race, runner count, rating
 * and transport icon. The list is held by reference, and getCount reads its size on each call.
 * Rows handed back by the ListView are reused rather than inflated again.
 */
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

public class NearbyAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater = null;
	
	private ArrayList<Race> races;
	
    /**
     * Keeps the given list itself and the activity's layout inflater for building rows.
     */
    public NearbyAdapter(Activity a, ArrayList<Race> races){
    	activity = a;
    	this.races = races;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return races.size();
    }
    /**
     * Returns the position itself rather than the Race; getItemId does the same.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }
    @Override
    public long getItemId(int position) {
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi=convertView;

        // A recycled row is reused as it is, and a new row is inflated only when convertView is
        // null.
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
        // The preference is read for each row. distanceTo is in meters and is converted to the
        // unit in "mileskmPref", which defaults to "km".
        SharedPreferences myPreference = PreferenceManager.getDefaultSharedPreferences(activity);
        String mileskmPreference = myPreference.getString("mileskmPref", "km");
        distanceTo.setText(""+EatMyDirtAPI.metersToSelectedMetric(race.getDistanceTo(), mileskmPreference));
        runners.setText(""+race.getRunners());
        rating.setRating((float)race.getRating());
        // A transport code that matches no case leaves the ImageView unchanged. On a recycled row,
        // that keeps the icon of the race shown there before.
        switch(race.getTransport())
        {
        	case EatMyDirtAPI.WALKING:
        		transport.setImageResource(R.drawable.icon_runner);
        		break;
        	case EatMyDirtAPI.BYCICLE:
        		transport.setImageResource(R.drawable.icon_bike);
        		break;
        	case EatMyDirtAPI.CAR:
        		transport.setImageResource(R.drawable.icon_car);
        		break;
        	case EatMyDirtAPI.BOAT:
        		transport.setImageResource(R.drawable.icon_boat);
        		break;
        	case EatMyDirtAPI.PLANE:
        		transport.setImageResource(R.drawable.icon_plane);
        		break;
        	case EatMyDirtAPI.MOTO:
        		transport.setImageResource(R.drawable.icon_moto);
        		break;
        	case EatMyDirtAPI.CANOE:
        		transport.setImageResource(R.drawable.icon_canoe);
        		break;
        	case EatMyDirtAPI.SKI:
        		transport.setImageResource(R.drawable.icon_ski);
        		break;
        	case EatMyDirtAPI.SAILBOAT:
        		transport.setImageResource(R.drawable.icon_sailboat);
        		break;
        	case EatMyDirtAPI.JEEP:
        		transport.setImageResource(R.drawable.icon_jeep);
        		break;
        }
        return vi;
    }
}
