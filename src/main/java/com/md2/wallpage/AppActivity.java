/*
 * Shows the signed-in user's parties and pending invitations, fetched by POSTing the user id to
 * web endpoints, plus a strip of Facebook friend profile pictures. onCreate reads the user id from
 * the launching intent, then starts two background tasks and a Graph friends request. Each task's
 * onPostExecute runs on the UI thread, parses a JSON array reply and builds rows of views in code.
 * Accepting or declining an invitation removes its row, updates the count on the invitation button
 * and posts the choice, and an accept reply reloads the party list. The menu and invitation panels
 * toggle through two string state fields, and returning from the add or detail screens reloads the
 * list.
 */
package com.md2.wallpage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.gitonway.lee.niftymodaldialogeffects.lib.Effectstype;
import com.gitonway.lee.niftymodaldialogeffects.lib.NiftyDialogBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppActivity extends AppCompatActivity
{

    /**
     * Request code shared by the add-party screen and the party detail screen; onActivityResult
     * treats any result carrying it as a reason to reload the list.
     */
    static final int PICK_BACK = 0;
    /**
     * Connect and read limits for the three POST tasks, in milliseconds as HttpURLConnection
     * expects: 10 s to connect and 15 s to read. ImageLoadTask does not apply them.
     */
    public static final int CONNECTION_TIMEOUT=10000;
    public static final int READ_TIMEOUT=15000;

    /**
     * Returns the JSON array of parties for the id_user sent in the body; the two below return
     * pending invitations and record an accept or decline.
     */
    private  static String ENDPOINT = "https://www.partyboard.example/donnees/liste_soiree.php";
    private static String ENDPOINT_INVITATION = "https://www.partyboard.example/donnees/get_invite.php";
    private static String ENDPOINT_INVITATION_ACTION = "https://www.partyboard.example/donnees/action_invite.php";
    NiftyDialogBuilder materialDesignAnimatedDialog;

    /**
     * Panel toggles: m_state holds menu_off or menu_on, and m_state_bottom_bar holds none or
     * invitation. The click handlers compare against these exact strings, so any other value makes
     * a toggle do nothing.
     */
    private String m_state = "menu_off";
    private String m_state_bottom_bar = "none";
    /**
     * User id from the launching screen; it is sent as id_user to every endpoint and used in the
     * Graph friends path.
     */
    private String u_id = null;

    private ImageButton btn_menu = null;
    private ImageView blurEffect  = null;
    private LinearLayout menu   = null;
    private LinearLayout loading = null;
    private Button btn_invitation = null;

    private ImageButton logout  = null;
    private ScrollView scrollFriends = null;
    private LinearLayout friendsBar = null;
    private ScrollView scrollInvitation = null;
    /**
     * Invitation container, looked up when invitations arrive; the accept and decline handlers
     * remove rows from it.
     */
    private LinearLayout invite = null;
    LinearLayout dataCont = null;
    ImageButton btn_add_soiree = null;
    /**
     * Rows answered so far. The shown count is the fetched array length minus this value: with 4
     * fetched and 1 answered, the button shows 3.
     */
    int compteur_supp_invite = 0;

    AccessToken accessToken = null;

    /**
     * setContentView must run before any findViewById. The view fields are filled before any task
     * result is used, because onPostExecute is posted to the main thread and cannot run until
     * onCreate returns.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The launching intent must carry an id_user extra; this screen has no other source for
        // the user.
        u_id = this.getIntent().getExtras().getString("id_user");
        setContentView(R.layout.app);
        materialDesignAnimatedDialog = NiftyDialogBuilder.getInstance(this);

        btn_menu = this.findViewById(R.id.btn_menu);
        blurEffect = this.findViewById(R.id.blurEffect);
        menu = this.findViewById(R.id.menu);
        loading = this.findViewById(R.id.loading);
        btn_add_soiree = this.findViewById(R.id.btn_add_soiree);

        logout = this.findViewById(R.id.logout);
        scrollFriends = this.findViewById(R.id.scrollFriends);
        friendsBar = this.findViewById(R.id.friendsBar);
        btn_invitation = this.findViewById(R.id.btn_invitation);
        scrollInvitation = this.findViewById(R.id.scrollInvitation);

        // The party list and the invitation list load in parallel; only the party task shows the
        // loading overlay.
        new AsyncDataSoiree().execute(u_id);
        new AsyncDataInvite().execute(u_id);

        // Friend pictures are requested only while the current token is unexpired. The reply goes
        // to graphCallBack, which sends one picture request per friend.
        accessToken = AccessToken.getCurrentAccessToken();
        if(!accessToken.isExpired())
        {
            GraphRequest.newGraphPathRequest(accessToken, "/"+u_id+"/friends", graphCallBack).executeAsync();
        }

        btn_menu.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Opening shows the blur layer, the menu and the friends strip and swaps the
                // button icon. Closing reverses all four, so the two branches must stay in step.
                if (m_state.equals("menu_off"))
                {
                    m_state="menu_on";
                    btn_menu.setImageResource(R.drawable.ic_btn_menu2);
                    blurEffect.setVisibility(View.VISIBLE);
                    menu.setVisibility(View.VISIBLE);
                    scrollFriends.setVisibility(View.VISIBLE);
                }
                else if (m_state.equals("menu_on"))
                {
                    m_state="menu_off";
                    blurEffect.setVisibility(View.INVISIBLE);
                    scrollFriends.setVisibility(View.INVISIBLE);
                    btn_menu.setImageResource(R.drawable.ic_btn_menu);
                    menu.setVisibility(View.INVISIBLE);
                }
            }
        });

        btn_add_soiree.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // The new screen gets the same user id, and PICK_BACK makes onActivityResult
                // reload the list when it returns.
                Intent addSoiree = new Intent(AppActivity.this, addSoiree.class);

                addSoiree.putExtra("id_user",u_id);
                startActivityForResult(addSoiree,PICK_BACK);

            }
        });

        logout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Ends the Facebook login session before closing, so the next visit needs a fresh
                // login; the back button does the same.
                LoginManager.getInstance().logOut();
                finish();
            }
        });

        btn_invitation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hiding uses GONE rather than INVISIBLE so the invitation panel gives up its
                // space when closed.
                if (m_state_bottom_bar.equals("none"))
                {
                    m_state_bottom_bar="invitation";
                    scrollInvitation.setVisibility(View.VISIBLE);
                }
                else if (m_state_bottom_bar.equals("invitation"))
                {
                    m_state_bottom_bar="none";
                    scrollInvitation.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Back does not just close the screen: it first logs the Facebook session out, like the logout
     * button.
     */
    @Override
    public void onBackPressed() {
            LoginManager.getInstance().logOut();
            finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
       // resultCode and data are ignored, so a cancelled add screen also triggers a reload.
       if (requestCode == PICK_BACK)
       {
           new AsyncDataSoiree().execute(u_id);
       }
    }

    /**
     * Fetches one friend's large profile picture and appends it to the friends bar. graphCallBack
     * calls it once per friend, and images are appended in the order the Graph replies arrive,
     * which need not match the friend list order.
     */
    protected void setFriendProfilPicture(final Long friend_facebook_id)
    {
        accessToken = AccessToken.getCurrentAccessToken();
        if(!accessToken.isExpired())
        {
            // redirect=0 asks Graph for JSON that describes the picture rather than the image
            // bytes, so the image address is read from data.url below.
            GraphRequest.newGraphPathRequest(accessToken, "/"+friend_facebook_id+"/picture?redirect=0&type=large",
                    new GraphRequest.Callback()
                    {
                        public void onCompleted(GraphResponse response)
                        {
                            String profile_picture;
                            JSONObject picture;
                            JSONObject jsonObject = response.getJSONObject();
                            picture = (jsonObject == null ? null : jsonObject.optJSONObject("data"));
                            // A reply with no JSON body or no data object is dropped, and that
                            // friend gets no image.
                            if (picture == null) return;
                            profile_picture = picture.optString("url");

                            try
                            {
                              // The ImageView joins the bar at once and stays empty until
                              // ImageLoadTask delivers the bitmap.
                              ImageView img = new ImageView(AppActivity.this);
                              ImageLoadTask imgLoader = new ImageLoadTask(profile_picture,img);
                              imgLoader.execute();
                              friendsBar.addView(img);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }).executeAsync();
        }
    }


    /**
     * Loads the user's parties and rebuilds the list. doInBackground POSTs id_user and returns the
     * reply body, or the marker string unsuccessful for a non-200 status, or exception for an I/O
     * failure. onPostExecute turns a JSON array into one clickable card per party. It runs at
     * start, after a return from a child screen, and after an accepted invitation.
     */
    private class AsyncDataSoiree extends AsyncTask<String, String, String>
    {
        HttpURLConnection conn;
        URL url = null;
        ProgressDialog pdLoading = new ProgressDialog(AppActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Fades the overlay in; onPostExecute calls stopLoading to hide it whatever the
            // outcome.
            startLoading();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                url = new URL(ENDPOINT);
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "exception";
            }

            try
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is form-encoded, for example id_user=123. getEncodedQuery gives the
                // text after the question mark, without the mark itself.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_user",params[0]);
                String query = builder.build().getEncodedQuery();

                // The writer is flushed and closed so the whole body is sent before the status is
                // read below.
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
            } catch (IOException e1)
            {
                e1.printStackTrace();
                if (conn != null) conn.disconnect();
                return "exception";
            }

            try
            {
                // Anything other than 200 returns the marker string unsuccessful, and the body is
                // not read.
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK)
                {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine strips line breaks, so a multi-line reply is joined into one line,
                    // which a JSON parse accepts.
                    while ((line = reader.readLine()) != null)
                    {
                        result.append(line);
                    }

                    return(result.toString());

                } else
                {
                    return("unsuccessful");
                }

            } catch (IOException e)
            {
                e.printStackTrace();
                return "exception";
            }
            finally
            {
                // Runs after either return above, so the connection is released after a success, a
                // non-200 status or a read failure.
                conn.disconnect();
            }
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            Log.i("Website Content", result);
            stopLoading();

            // A reply of false, in any letter case, leaves the current list untouched. The markers
            // unsuccessful and exception pass this check: the list is cleared, JSON parsing then
            // throws, and the list stays empty.
            if(!result.equalsIgnoreCase("false"))
            {
                LinearLayout data = findViewById(R.id.data);
                data.removeAllViews();

                try
                {
                    // Each element needs nom_soiree, adresse_soiree, nom_user,
                    // date_timestamp_soiree and id_soiree. A missing key throws, which ends the
                    // loop and keeps the cards already built.
                    JSONArray jArray = new JSONArray(result);

                    for(int i=0;i < jArray.length();i++)
                    {

                        JSONObject json_data = jArray.getJSONObject(i);
                        TextView nom_soiree = new TextView(AppActivity.this);
                        TextView adresse = new TextView(AppActivity.this);
                        TextView info = new TextView(AppActivity.this);
                        TextView dateRestant = new TextView(AppActivity.this);
                        // Local card container that hides the field of the same name; it is final
                        // so the click handler can read its id.
                        final LinearLayout dataCont = new LinearLayout(AppActivity.this);
                        LinearLayout layout = new LinearLayout(AppActivity.this);
                        LinearLayout layout2 = new LinearLayout(AppActivity.this);

                        // getDimension returns pixels, so the text size is set in pixel units at
                        // 1.5 times the resource value: 20 px becomes 30 px.
                        nom_soiree.setTextSize(TypedValue.COMPLEX_UNIT_PX, (1.5F)*getResources().getDimension(R.dimen.soiree_nom));
                        adresse.setTextSize(TypedValue.COMPLEX_UNIT_PX, (1.5F)*getResources().getDimension(R.dimen.soiree_adresse));


                        String s_nom = json_data.getString("nom_soiree");
                        String s_adresse = json_data.getString("adresse_soiree");
                        String s_info = json_data.getString("nom_user");
                        // Read as int seconds, then widened to Long for setTimer.
                        int s_timestamp_date_soiree = json_data.getInt("date_timestamp_soiree");
                        int s_id_soiree = json_data.getInt("id_soiree");
                        // Puts the localized address label in front of the value.
                        s_adresse=getResources().getString(R.string.adresse)+s_adresse;

                        nom_soiree.append(s_nom+"\n");
                        adresse.append(s_adresse+"\n");
                        info.append(s_info);
                        // The lower right of the card shows the whole days left until the party,
                        // as computed by setTimer.
                        dateRestant.append(setTimer(Long.valueOf(s_timestamp_date_soiree)));

                        nom_soiree.setGravity(Gravity.CENTER);
                        adresse.setGravity(Gravity.CENTER);

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                        info.setGravity(Gravity.START);
                        info.setTextColor(getResources().getColor(R.color.colorWallpageDarkPlus));
                        // The row has a weightSum of 100, so the two weights of 50 split it in
                        // half: organiser name on the left, days left on the right.
                        params.weight = 50.0f;
                        info.setLayoutParams(params);
                        info.setPadding(20,20,20,20);

                        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        dateRestant.setGravity(Gravity.END);
                        dateRestant.setTextColor(getResources().getColor(R.color.colorWallpageDarkPlus));
                        params2.weight = 50.0f;
                        dateRestant.setLayoutParams(params2);
                        dateRestant.setPadding(20,20,20,20);

                        layout2.setGravity(Gravity.CENTER);
                        layout2.setPadding(50,20,50,20);
                        ViewGroup.MarginLayoutParams params3 = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT

                        );
                        params3.setMargins(5, 5, 5, 0);

                        layout2.setOrientation(LinearLayout.VERTICAL);

                        layout2.setLayoutParams(params3);
                        layout2.setBackgroundColor(ContextCompat.getColor(AppActivity.this, R.color.colorWallpageDarkPlus));
                        // Replaces the MATCH_PARENT height given above so the header wraps its two
                        // lines.
                        layout2.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        layout2.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        layout.setBackgroundColor(ContextCompat.getColor(AppActivity.this, R.color.colorPrimaryDark));
                        layout.setWeightSum(100);

                        // The party id is stored as the card's view id, so the click handler can
                        // read it back without a separate lookup.
                        dataCont.setId(s_id_soiree);

                        dataCont.setGravity(Gravity.CENTER);
                        dataCont.setPadding(0,0,0,0);
                        ViewGroup.MarginLayoutParams params4 = new ViewGroup.MarginLayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT

                        );
                        // Gives 100 px side margins and 50 px above and below each card.
                        params4.setMargins(100, 50, 100, 50);

                        dataCont.setOrientation(LinearLayout.VERTICAL);

                        dataCont.setLayoutParams(params4);
                        dataCont.setBackgroundColor(ContextCompat.getColor(AppActivity.this, R.color.colorPrimaryDark));
                        dataCont.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                        dataCont.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                        // Card layout: a header with the name and address on top, then the row
                        // with the organiser and the days left.
                        layout2.addView(nom_soiree);
                        layout2.addView(adresse);

                        layout.addView(info);
                        layout.addView(dateRestant);

                        dataCont.addView(layout2);
                        dataCont.addView(layout);

                        data.addView(dataCont);

                        dataCont.setOnClickListener(new View.OnClickListener()
                        {

                            @Override
                            @SuppressLint("ResourceType")
                            public void onClick(View view)
                            {
                                // The party id is passed on as a string extra with the user id.
                                // The detail screen returns through PICK_BACK, which reloads the
                                // list.
                                String v_id_soiree = String.valueOf(dataCont.getId());

                                Intent soiree = new Intent(AppActivity.this, soiree.class);

                                soiree.putExtra("id_soiree",v_id_soiree);
                                soiree.putExtra("id_user",u_id);
                                startActivityForResult(soiree,PICK_BACK);

                            }
                        });
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Loads pending invitations with the same POST pattern as AsyncDataSoiree, but shows no
     * loading overlay. onPostExecute sets the count on the invitation button and appends one row
     * per invitation, with a decline icon and an accept icon that each start AsyncSetInvitation.
     */
    private class AsyncDataInvite extends AsyncTask<String, String, String>
    {
        HttpURLConnection conn;
        URL url = null;
        ProgressDialog pdLoading = new ProgressDialog(AppActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                url = new URL(ENDPOINT_INVITATION);
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "exception";
            }

            try
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Same form body as the party request, with id_user as its only field.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_user",params[0]);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            } catch (IOException e1)
            {
                e1.printStackTrace();
                if (conn != null) conn.disconnect();
                return "exception";
            }

            try
            {
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK)
                {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        result.append(line);
                    }

                    return(result.toString());

                } else
                {
                    return("unsuccessful");
                }

            } catch (IOException e)
            {
                e.printStackTrace();
                return "exception";
            }
            finally
            {
                conn.disconnect();
            }
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            Log.i("Website Content invit", result);

            // Same false check as the party list. Any other non-JSON reply ends in a caught
            // JSONException, and the button label is left unchanged.
            if(!result.equalsIgnoreCase("false"))
            {
                invite = findViewById(R.id.invite);
                try
                {
                    // Final so the click handlers below can read its length when they recompute
                    // the count.
                    final JSONArray jArray = new JSONArray(result);

                    // The label is set before rows are built: 3 invitations show the label
                    // followed by (3).
                    setNInvite(jArray.length());

                    for(int i=0;i < jArray.length();i++)
                    {
                        JSONObject json_data = jArray.getJSONObject(i);
                        final LinearLayout dataInvite = new LinearLayout(AppActivity.this);
                        TextView nom_soiree = new TextView(AppActivity.this);
                        TextView date_timestamp_soiree = new TextView(AppActivity.this);
                        ImageView valider = new ImageView(AppActivity.this);
                        ImageView abandonner = new ImageView(AppActivity.this);

                        String s_nom = json_data.getString("nom_soiree");
                        // Read as long seconds. The multiplication by 1000 below converts to the
                        // milliseconds that Date expects: 86,400 s becomes 86,400,000 ms.
                        Long s_timestamp_date_soiree = json_data.getLong("date_timestamp_soiree");
                        final String id_soiree = json_data.getString("id_soiree_invite");

                        // Formats day/month/year with the French locale, in the device's default
                        // time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);
                        String dateString = sdf.format(new Date(s_timestamp_date_soiree*1000));
                        // The spaces pad the name and date so the icons do not touch the text.
                        nom_soiree.append("   "+s_nom+" ");
                        nom_soiree.setTextColor(getResources().getColor(R.color.colorWallpageDarkPlus));
                        date_timestamp_soiree.append(dateString+"   ");
                        date_timestamp_soiree.setTextColor(getResources().getColor(R.color.colorWallpageDarkPlus));

                        nom_soiree.setTextSize(TypedValue.COMPLEX_UNIT_PX,1.0F*getResources().getDimension(R.dimen.txt_invite_nom_soriee));
                        date_timestamp_soiree.setTextSize(TypedValue.COMPLEX_UNIT_PX,1.0F*getResources().getDimension(R.dimen.txt_invite_date_soriee));

                        dataInvite.setOrientation(LinearLayout.HORIZONTAL);
                        dataInvite.setGravity(Gravity.CENTER);
                        dataInvite.setPadding(10,0,10,0);
                        valider.setImageDrawable(getResources().getDrawable(R.drawable.ic_done_green_35dp));
                        abandonner.setImageDrawable(getResources().getDrawable(R.drawable.ic_close_red_35dp));
                        // Row order from left to right: decline icon, name, date, accept icon.
                        dataInvite.addView(abandonner);
                        dataInvite.addView(nom_soiree);
                        dataInvite.addView(date_timestamp_soiree);
                        dataInvite.addView(valider);

                        invite.addView(dataInvite);

                        valider.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                // The row disappears and the count drops at once, before the
                                // server answers. With 3 fetched and this as the first answer, 3
                                // minus 1 gives 2.
                                invite.removeView(dataInvite);
                                compteur_supp_invite++;
                                int new_number = jArray.length()-compteur_supp_invite;
                                setNInvite(new_number);

                                // Arguments are positional: action, party id, user id, the order
                                // in which AsyncSetInvitation reads them.
                                new AsyncSetInvitation().execute("yes", id_soiree, String.valueOf(u_id));
                            }
                        });

                        abandonner.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View view)
                            {
                                invite.removeView(dataInvite);
                                compteur_supp_invite++;
                                int new_number = jArray.length()-compteur_supp_invite;
                                setNInvite(new_number);

                                // Same as accept but sends no; the server's reply to a decline
                                // triggers no further work.
                                new AsyncSetInvitation().execute("no", id_soiree, String.valueOf(u_id));
                            }
                        });
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Posts an accept or decline for one invitation. params must be the action (yes or no), the
     * party id and the user id, in that order. A reply of accepter reloads the party list so the
     * joined party appears; refuser or any other reply changes nothing.
     */
    private class AsyncSetInvitation extends AsyncTask<String, String, String>
    {
        HttpURLConnection conn;
        URL url = null;
        ProgressDialog pdLoading = new ProgressDialog(AppActivity.this);

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                url = new URL(ENDPOINT_INVITATION_ACTION);
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
                return "exception";
            }

            try
            {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Builds a body such as action=yes&id_soiree=7&id_user=123, with each value
                // percent-encoded by Uri.Builder.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("action",params[0])
                        .appendQueryParameter("id_soiree",params[1])
                        .appendQueryParameter("id_user",params[2]);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));



                writer.write(query);
                writer.flush();
                writer.close();
                os.close();

                conn.connect();
            } catch (IOException e1)
            {
                e1.printStackTrace();
                if (conn != null) conn.disconnect();
                return "exception";
            }

            try
            {
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK)
                {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null)
                    {
                        result.append(line);
                    }

                    return(result.toString());

                }
                else
                {
                    return("unsuccessful");
                }

            } catch (IOException e)
            {
                e.printStackTrace();
                return "exception";
            }
            finally
            {
                conn.disconnect();
            }
        }

        @SuppressLint("ResourceAsColor")
        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            Log.i("Website Content", result);

            if(!result.equalsIgnoreCase("false"))
            {
                // The reply is compared exactly, so a different letter case or extra whitespace
                // does not trigger the reload.
                if (result.equals("accepter"))
                    new AsyncDataSoiree().execute(u_id);
                else if(result.equals("refuser"))
                {}
            }
        }

    }

    /**
     * Downloads an image from a URL on a background thread and sets it on the given ImageView on
     * the UI thread. Any exception, such as a malformed URL or a network error, is logged and
     * makes the result null, and onPostExecute still passes that result to the view.
     */
    public static class ImageLoadTask extends AsyncTask<Void, Void, Bitmap>
    {

        private String url;
        private ImageView imageView;

        public ImageLoadTask(String url, ImageView imageView)
        {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try
            {
                URL urlConnection = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlConnection.openConnection();
                connection.setDoInput(true);
                connection.connect();
                InputStream input = connection.getInputStream();
                // decodeStream reads the whole body and returns null if the bytes are not a
                // decodable image.
                Bitmap myBitmap = BitmapFactory.decodeStream(input);
                input.close();
                connection.disconnect();
                return myBitmap;
            } catch (Exception e)
            {
                e.printStackTrace();

                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            imageView.setImageBitmap(result);
        }

    }

    /**
     * Handles the Graph friends reply by reading its data array and requesting one profile picture
     * per entry. Entries are processed only when the reply also has a summary object. Any
     * exception while reading is caught and logged, and picture requests already sent still
     * complete.
     */
    protected GraphRequest.Callback graphCallBack = new GraphRequest.Callback()
    {
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void onCompleted(GraphResponse response)
        {
            try
            {
                long friend_number = 0;
                JSONObject jsonObject = response.getJSONObject();
                Long id;

                JSONArray data = (jsonObject == null ? null : jsonObject.optJSONArray("data"));
                JSONObject summary = (jsonObject == null ? null : jsonObject.optJSONObject("summary"));
                // friend_number stays 0 without a summary, so the loop is skipped. With a summary
                // it equals the number of entries in data: 25 entries give 25 picture requests.
                if (summary != null)
                    friend_number = data.length();

                for (int i = 0; i < friend_number; i++)
                {
                    JSONObject friend = data.getJSONObject(i);

                    // optLong returns 0 when id is absent or not a number, and that value is still
                    // passed on.
                    id = friend.optLong("id");

                    setFriendProfilPicture(id);
                }

            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Fades the loading overlay from transparent to opaque over 1000 ms on an accelerating curve,
     * then makes it visible.
     */
    private void startLoading()
    {
        Animation anim = new AlphaAnimation(0.0f, 1.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(1000);
        loading.setAnimation(anim);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Reverse fade, from opaque to transparent over 1000 ms, then hides the overlay with GONE so
     * it takes no space.
     */
    private void stopLoading()
    {
        Animation anim = new AlphaAnimation(1.0f, 0.0f);
        anim.setInterpolator(new AccelerateInterpolator());
        anim.setDuration(1000);
        loading.setAnimation(anim);
        loading.setVisibility(View.GONE);
    }

    /**
     * Shows a modal message with a single OK button that cancels the dialog. It uses the builder
     * created in onCreate, so it can only be called after onCreate. The Fall entrance effect lasts
     * 700 ms.
     */
    public void popUp(String message)
    {
        materialDesignAnimatedDialog
                .withTitle("Message")
                .withMessage(message)
                .withDialogColor("#997a00")
                .withButton1Text("OK")
                .withDuration(700)
                .withEffect(Effectstype.Fall)
                .setButton1Click(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        materialDesignAnimatedDialog.cancel();
                    }
                })
                .show();
    }

    // Whole days left from now until the given unix timestamp (seconds)
    private String setTimer(Long date_timestamp_soiree)
    {
        // The arithmetic is in seconds: now is divided by 1000, and the difference is divided by
        // 86,400. Integer division truncates toward zero, so 129,600 s ahead gives 1, and a party
        // 3,600 s in the past gives 0, not -1.
        String remaining_day="";
        Long now =System.currentTimeMillis();

        now = now/1000;
        remaining_day = String.valueOf((date_timestamp_soiree - now)/(60*60*24));

        return  remaining_day;
    }

    /**
     * Appends the count in parentheses only when it is positive: n = 2 gives the label followed by
     * (2), and 0 or below shows the plain label.
     */
    public void setNInvite(int n)
    {
        if (n > 0)
        {
            String t = getResources().getString(R.string.invitation);
            t+=" ("+n+")";
            btn_invitation.setText(t);
        }
        else
        {
            String t = getResources().getString(R.string.invitation);
            btn_invitation.setText(t);
        }
    }

}
