/*
 * Shows one party's details. onCreate reads the party id and user id from the intent extras and
 * starts a background task with them. The task POSTs both as a form-encoded body and returns the
 * response body, or the sentinel "exception" or "unsuccessful". On the main thread, onPostExecute
 * parses that string as a JSON object and fills the name, address, host, date and category views.
 * The Retour button simply finishes the activity.
 */
package com.md2.wallpage;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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

public class soiree extends AppCompatActivity
{
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 15 s to read.
     */
    public static final int CONNECTION_TIMEOUT=10000;
    public static final int READ_TIMEOUT=15000;

    private static String ENDPOINT = "https://www.partyboard.example/donnees/get_soiree.php";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.soiree);

        // getExtras() returns null for an intent with no extras, so a caller must put extras on
        // the intent or this line throws.
        String id_soiree = getIntent().getExtras().getString("id_soiree");
        String u_id = getIntent().getExtras().getString("id_user");

        findViewById(R.id.retour).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // The order matters: doInBackground reads params[0] as id_soiree and params[1] as id_user.
        new AsyncGetSoiree().execute(id_soiree, u_id);
    }

    private class AsyncGetSoiree extends AsyncTask<String, String, String>
    {
        /**
         * Kept as a field so that the later try blocks and the finally can disconnect the same
         * connection opened in the second block.
         */
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected String doInBackground(String... params)
        {
            try
            {
                url = new URL(ENDPOINT);
            } catch (MalformedURLException e)
            {
                e.printStackTrace();
                // Each failure path returns a plain word rather than JSON, so onPostExecute fails
                // to parse it and the screen stays empty.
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

                // The builder is used only to form-encode the pair, e.g. id_soiree=1&id_user=1001,
                // which is written as the POST body rather than into the URL.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("id_soiree",params[0])
                        .appendQueryParameter("id_user",params[1]);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                // The body has to be written and closed before getResponseCode; connect() after
                // getOutputStream has no further effect because that call already connected.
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
                // A non-200 status skips reading the body. The finally below still disconnects.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    return("unsuccessful");
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;

                // readLine strips the line breaks, so a multi-line JSON reply arrives as one line,
                // which the parser accepts.
                while ((line = reader.readLine()) != null)
                {
                    result.append(line);
                }
                return(result.toString());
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

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            // Every path of doInBackground returns a non-null string, so the log call always gets
            // a value.
            Log.i("Website Content soiree", result);

            try
            {
                JSONObject json_data = new JSONObject(result);
                // The reply's timestamp is in seconds and is multiplied by 1000 for Date, and the
                // pattern formats in the default time zone: 86400 becomes 86400000 ms, shown as
                // 02/01/1970 when that zone is UTC.
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.FRENCH);

                ((TextView) findViewById(R.id.nom_soiree)).setText(json_data.getString("nom_soiree"));
                ((TextView) findViewById(R.id.adresse_soiree)).setText(getResources().getString(R.string.adresse)+json_data.getString("adresse_soiree"));
                ((TextView) findViewById(R.id.nom_user)).setText(json_data.getString("nom_user"));
                ((TextView) findViewById(R.id.date_soiree)).setText(sdf.format(new Date(json_data.getLong("date_timestamp_soiree")*1000)));

                LinearLayout categories = (LinearLayout) findViewById(R.id.categories);
                // A missing "categories" key throws only after the four text fields are set, so
                // those stay filled and no categories appear.
                JSONArray jArray = json_data.getJSONArray("categories");
                for(int i=0;i < jArray.length();i++)
                {
                    // Each category becomes a plain TextView appended to the layout, in array
                    // order.
                    TextView categorie = new TextView(soiree.this);
                    categorie.setText(jArray.getString(i));
                    categories.addView(categorie);
                }
            }
            catch (JSONException e)
            {
                // A missing key stops the filling at that point; the views set before it keep
                // their text.
                e.printStackTrace();
            }
        }
    }
}
