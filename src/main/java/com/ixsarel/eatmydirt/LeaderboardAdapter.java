/*
 * Turns a list of users into leaderboard rows showing rank, name, score and, when a Facebook id is
 * set, that user's profile picture. The list is expected in ranking order, since rank comes from
 * the row position.
 */
package com.ixsarel.eatmydirt;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsarel.eatmydirt.model.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class LeaderboardAdapter extends BaseAdapter{

    private Activity activity;
    private ArrayList<User> users;
    private LayoutInflater inflater=null;
    DisplayImageOptions options;
    
    public LeaderboardAdapter(Activity a, ArrayList<User> d) {
        activity = a;
        users = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // Used only for rows without a Facebook id; pictures with an address use the loader
        // defaults set by LeaderboardActivity.
        options = new DisplayImageOptions.Builder()
    	.showStubImage(R.drawable.icon)
    	.showImageForEmptyUri(R.drawable.icon)
    	.cacheInMemory()
    	.cacheOnDisc()
    	.displayer(new RoundedBitmapDisplayer(10))
    	.build();
        
    }

    public int getCount() {
        return users.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the User.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as it is, and every field is overwritten below.
        if(convertView==null)
            vi = inflater.inflate(R.layout.leaderboardlist_row, null);

        User user = users.get(position);
        
        TextView name = (TextView) vi.findViewById(R.id.leaderboardName);
        TextView leaderboardPosition = (TextView) vi.findViewById(R.id.leaderboardPosition);
        TextView leaderboardPoints = (TextView) vi.findViewById(R.id.leaderboardPoints);
        ImageView profilePic = (ImageView)vi.findViewById(R.id.profile_pic);
        
        if(user.getFacebook_id() != null){
        String url = "http://graph.facebook.com/"+ user.getFacebook_id() +"/picture?type=normal";
        ImageLoader.getInstance().displayImage(url, profilePic);}
        else
            // No address: the icon replaces a recycled row's picture and its pending load.
            ImageLoader.getInstance().displayImage(null, profilePic, options);
        name.setText(user.getName());
        // Position 0 shows rank "1". A ListView header, such as the signed-in user's row, does not
        // shift these positions, because the list passes the adapter positions that exclude
        // headers.
        leaderboardPosition.setText(""+(position+1));
        leaderboardPoints.setText(""+user.getScore());

        return vi;
    }
    
    
}
