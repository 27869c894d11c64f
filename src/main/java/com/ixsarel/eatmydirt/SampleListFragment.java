/*
 * Builds a side menu of eight fixed rows and turns taps on them into navigation: new content
 * fragments for the host activity, separate activities, a store link, a friend invite, or logout.
 * onCreateView restores or creates the active Facebook session and reads the stored user id.
 * SampleAdapter and onListItemClick both compare that id with "0" to choose between the signed-in
 * and signed-out meaning of rows 4 to 6. Rows are identified only by position, so the numbering in
 * getView and in onListItemClick must stay in step.
 */
package com.ixsarel.eatmydirt;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.SessionState;
import com.ixsarel.eatmydirt.library.EatMyDirtAPI;
import com.ixsarel.eatmydirt.model.DBManager;
import com.ixsarel.eatmydirt.model.User;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * The lint suppression covers the one-argument constructor, through which the host activity is
 * handed in and kept in fatherActivity.
 */
@SuppressLint("ValidFragment")
public class SampleListFragment extends ListFragment {

	/**
	 * Created anew in each onCreateView, which runs before onActivityCreated attaches the adapter,
	 * so the adapter's isLoggedIn check always finds it set.
	 */
	EatMyDirtAPI api;
	

    /**
     * Set only by the one-argument constructor; a fragment built through the empty constructor has
     * it null, which is why the invite case checks it.
     */
    public FragmentChangeActivity fatherActivity;

    public SampleListFragment()
    {
    }

    public SampleListFragment(FragmentChangeActivity context)
    {
        fatherActivity = context;
    }

    /**
     * The callback body is empty, so session state changes reported to it are not acted on here.
     */
    private com.facebook.Session.StatusCallback statusCallback = new SessionStatusCallback();
    View facebookListView;
    /**
     * Read once per onCreateView and used by both the adapter and the click handler until the view
     * is created again.
     */
    String user_server_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        api = new EatMyDirtAPI();

        Session session = Session.getActiveSession();
        // "0" is the fallback when no "user_id" is stored, and every check in this class treats it
        // as having no server account.
        user_server_id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("user_id", "0");

        // An already active session is left as it is; only when none exists is one restored,
        // created and made active.
        if (session == null) {
            if (savedInstanceState != null) {
                // restoreSession can still give null, so the next check builds a fresh session in
                // that case.
                session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);

            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
            // The session is opened only when a cached token was loaded.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));

            }
        }

        return inflater.inflate(R.layout.list, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is attached here, after onCreateView has set api and user_server_id, which
        // getView relies on.
        SampleAdapter adapter = new SampleAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Fragment newContent = null;

        // only the rows currently shown exist as child views
        for (int e = 0; e < l.getChildCount(); e++) {
            l.getChildAt(e).findViewById(R.id.selected_item_highlight).setVisibility(View.INVISIBLE);

        }

        // Positions match the rows drawn by getView: cases 0–2 set a new content fragment, while
        // the other cases act directly and leave newContent null.
        switch (position) {
            case 0:
                newContent = new MyRacesActivity();
                v.findViewById(R.id.selected_item_highlight).setVisibility(View.VISIBLE);
                break;
            case 1:
                newContent = new NearbyActivity();
                v.findViewById(R.id.selected_item_highlight).setVisibility(View.VISIBLE);
                break;
            case 2:
                newContent = new LeaderboardActivity();
                v.findViewById(R.id.selected_item_highlight).setVisibility(View.VISIBLE);
                break;
            case 3:
                // Settings opens as its own activity rather than as content, but its row is still
                // marked as selected.
                Intent intentSettings = new Intent(getActivity(), SettingsActivity.class);
                v.findViewById(R.id.selected_item_highlight).setVisibility(View.VISIBLE);
                startActivity(intentSettings);

                break;
            case 4:
                // For a user without a server id, row 4 is "Rate App"; for a signed-in user it is
                // the profile row, and a tap on it does nothing.
                if(this.user_server_id.equals("0")){
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    // When no app can handle the store link, the exception is caught and a short
                    // toast is shown instead.
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(fatherActivity, "Couldn't launch the market", Toast.LENGTH_SHORT).show();
                    }
                }

                break;
            case 5:
                // Row 5 mirrors getView: "Rate App" for a signed-in user and "Login" otherwise.
                if(!this.user_server_id.equals("0")){
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                            .setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(fatherActivity, "Couldn't launch the market", Toast.LENGTH_SHORT).show();
                    }

                    break;
                }else{
                    Intent i=new Intent(getActivity(), LoginActivity.class);
                    // These flags clear the activities above LoginActivity, and finish() also
                    // drops this one, so Back does not return to the menu.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    getActivity().finish();
                    break;
                }


            case 6:
                // Invites are delegated to the host activity, which is reachable only through the
                // constructor-supplied reference.
                if(fatherActivity!= null){
                    fatherActivity.performInvite();
                } else {
                    Toast.makeText(getActivity(), "null",  Toast.LENGTH_SHORT).show();
                }

                break;
            case 7:

                // Logs out through the API first, then closes the Facebook session and clears its
                // stored token before the login screen starts.
                this.api.logoutFacebook(getActivity());
                onClickLogout();

                Intent i=new Intent(getActivity(), LoginActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                getActivity().finish();

                break;
        }

        // Only cases 0–2 reach here with content, so the other taps never replace the shown
        // fragment.
        if (newContent != null)
            switchFragment(newContent);
    }

    // the meat of switching the above fragment
    private void switchFragment(Fragment fragment) {
        // No host activity means the fragment is detached, and the switch is skipped.
        if (getActivity() == null)
            return;

        // Only a FragmentChangeActivity host can swap content; with any other host the tap is
        // ignored.
        if (getActivity() instanceof FragmentChangeActivity) {
            FragmentChangeActivity fca = (FragmentChangeActivity) getActivity();
            fca.switchContent(fragment);
        }
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {

        }
    }

    /**
     * Relies on an active session being present, which onCreateView sets whenever none was active.
     */
    private void onClickLogout() {

        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
        }

    }

    /**
     * Holds no items: getCount fixes the number of rows, and getView builds each row from its
     * position alone.
     */
    public class SampleAdapter extends ArrayAdapter<Object> {




        public SampleAdapter(Context context) {
            // The 0 resource id is never used for inflation, because getView inflates R.layout.row
            // itself.
            super(context, 0);
        }




        @Override
        public int getCount() {

            // Rows hidden for the current user are still counted and only collapse to GONE, so the
            // positions 0–7 never shift for onListItemClick.
            return 8;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row, null);
            }
            // A recycled row still looks as its last position left it, so it starts again as inflated.
            convertView.setVisibility(View.VISIBLE);
            convertView.setEnabled(true);
            convertView.findViewById(R.id.selected_item_highlight).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.row_icon).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.separation_line).setVisibility(View.VISIBLE);

            // The logout row collapses when the API reports that no one is logged in.
            if(position==7 && !api.isLoggedIn(getContext())){
                convertView.setVisibility(View.GONE);
            }

            // Row 0 (My Races) starts highlighted.
            if(position == 0){
                convertView.findViewById(R.id.selected_item_highlight).setVisibility(View.VISIBLE);

            }

            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);

            View separationline = convertView.findViewById(R.id.separation_line);

            switch (position){
                case 0:
                    title.setText("My Races");
                    icon.setImageResource(R.drawable.icon_myraces_up);
                    separationline.setVisibility(View.GONE);
                    break;
                case 1:
                    title.setText("Nearby");
                    icon.setImageResource(R.drawable.icon_nearby_up);
                    separationline.setVisibility(View.GONE);
                    break;
                case 2:
                    title.setText("Leaderboard");
                    icon.setImageResource(R.drawable.icon_leaderboard_up);
                    separationline.setVisibility(View.GONE);
                    break;
                case 3:

                    title.setText("Settings");
                    icon.setImageResource(R.drawable.icon_settings_up);

                    // For a user without a server id, the separator under Settings is hidden;
                    // signed in, it stays visible above the profile row.
                    if(user_server_id.equals("0")){
                        separationline.setVisibility(View.GONE);
                    }


                    break;
                case 4:

                    // Before the picture loads, and when the address is empty, the app icon is
                    // shown; the loaded image is drawn with a corner radius of 10.
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .showStubImage(R.drawable.icon)
                            .showImageForEmptyUri(R.drawable.icon)
                            .cacheInMemory()
                            .cacheOnDisc()
                            .displayer(new RoundedBitmapDisplayer(10))
                            .build();

                    if(!user_server_id.equals("0")){

                        // Fetches the local User whose server_id matches, opening the database
                        // only for that one lookup.
                        DBManager dbManager = new DBManager(getActivity());

                        dbManager.open();
                        User user = (User) dbManager.getObjectFromDB("User", "server_id = " + user_server_id);
                        dbManager.close();

                        title.setText(user.getName());




                        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                                .defaultDisplayImageOptions(options)
                                .build();




                        ImageLoader.getInstance().init(config);

                        // Builds the profile-picture address from the user's Facebook id.
                        String url = "http://graph.facebook.com/"+
                                user.getFacebook_id()+"/picture?type=normal";


                        ImageLoader.getInstance().displayImage(url, icon);



                        separationline.setVisibility(View.GONE);
                        // The profile row is drawn disabled, matching the click handler's no-op
                        // for row 4 when signed in.
                        convertView.setEnabled(false);
                        break;
                    }else{
                        title.setText("Rate App");
                        icon.setVisibility(View.GONE);
                        separationline.setVisibility(View.GONE);
                        break;
                    }

                case 5:
                    if(!user_server_id.equals("0")){
                        title.setText("Rate App");
                        icon.setVisibility(View.GONE);
                        separationline.setVisibility(View.GONE);
                        break;
                    }else{
                        title.setText("Login");
                        icon.setVisibility(View.GONE);
                        separationline.setVisibility(View.GONE);
                        break;
                    }

                case 6:
                    if(!user_server_id.equals("0")){

                        title.setText("Invite Friends");
                        icon.setVisibility(View.GONE);
                        separationline.setVisibility(View.GONE);

                        break;
                    }else{
                        // Invite Friends exists only for signed-in users; otherwise the row
                        // collapses.
                        convertView.setVisibility(View.GONE);
                        break;
                    }

                case 7:
                    // Unlike the other rows, the logout title comes from a string resource.
                    title.setText(R.string.logout);
                    icon.setVisibility(View.GONE);
                    separationline.setVisibility(View.GONE);
                    break;

            }

            return convertView;
        }
    }
}
