/*
 * Collects an event's name, address and date, plus any number of category rows the user adds or
 * deletes, and sends them to a server in two HTTP POST steps. The send button starts AddSoiree.
 * Its onPostExecute reads the reply as the new event's numeric id and passes it to
 * ajoutez_categorie. That method joins the category texts into one string and starts AddCategorie,
 * which closes the activity when its reply is accepted. The add and delete handlers must keep
 * liste and i_nb_categorie in step, because ajoutez_categorie reads the first i_nb_categorie
 * entries of liste.
 */
package com.md2.wallpage;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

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
import java.util.ArrayList;

public class addSoiree extends  AppCompatActivity {
    NiftyDialogBuilder materialDesignAnimatedDialog ;
    /**
     * Timeouts in milliseconds, applied by both background tasks to every connection they open: 10
     * s to connect and 15 s to read.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    private String m_state = "menu_off";
    private  String u_id=null;
    private static String ENDPOINT = "https://www.events-host.example/donnees/add_soiree.php";
    private static String ENDPOINT_CATEGORIE = "https://www.events-host.example/donnees/add_categorie.php";
    /**
     * Category text fields in the order they were added. The delete handler removes a field by
     * object, so the ones left keep their relative order.
     */
    private ArrayList<EditText> liste=new ArrayList<>();

    DatePicker	datePicker_dateSoiree=null;
    Button btn_addCategorie=null;
    Button btn_retour =null;
    Button btn_envoyer=null;
    LinearLayout linearLayoutContCategorie=null;
    /**
     * Number of category rows currently on screen. The add handler increments it and the delete
     * handler decrements it, so it equals liste.size().
     */
    private int		i_nb_categorie=0;
    /**
     * Id counter for row containers that only ever grows. After adding three rows and deleting the
     * second, ids 0 and 2 remain while i_nb_categorie is 2.
     */
    private int		i_id_categorie=0;
    /**
     * Buffer for the joined category string. ajoutez_categorie fills it and clear() empties it
     * after each send.
     */
    private StringBuffer all_categorie = new StringBuffer("");
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_soiree);
        materialDesignAnimatedDialog=NiftyDialogBuilder.getInstance(this);
        // The launching intent must carry extras containing "id_user". getExtras() returns null
        // when there are none, and this line would then throw.
        this.u_id=getIntent().getExtras().getString("id_user");
        this.datePicker_dateSoiree = findViewById(R.id.datePicker_dateSoiree);
        // Days before the current moment cannot be picked.
        this.datePicker_dateSoiree.setMinDate(System.currentTimeMillis());
	    this.btn_addCategorie=findViewById(R.id.addCategorie);
	    this.linearLayoutContCategorie=findViewById(R.id.linearLayoutContCategorie);
	    this.btn_retour=findViewById(R.id.retour);
	    this.btn_envoyer=findViewById(R.id.envoyer);
	    this.btn_addCategorie.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    final LinearLayout	LinearCont=new LinearLayout(addSoiree.this);
			    final EditText			NomCategorie=new EditText(addSoiree.this);
			    final Button			SuppCategorie=new Button(addSoiree.this);
			    
			    //set propriete suppCategorie
			    SuppCategorie.setBackground(getResources().getDrawable(R.drawable.ic_cancel_red_24dp));
			    // The delete button is a fixed 100x100 pixel square.
			    SuppCategorie.setLayoutParams(new LinearLayout.LayoutParams(100,100));
			    
			    
			    NomCategorie.setHint(getResources().getString(R.string.hint_categorie));
			    // Pixel units are used because getDimension already returns pixels; the size is
			    // scaled by 1.5.
			    NomCategorie.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.soiree_nom)*1.5f);
			    //CREATION LA STRUCTURE
			    LinearCont.setGravity(Gravity.CENTER);
			    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
			    params.setMargins(0,10,0,10);
			    LinearCont.setLayoutParams(params);
			    LinearCont.getLayoutParams().width=ViewGroup.LayoutParams.MATCH_PARENT;
			    // The container starts as MATCH_PARENT in both directions with 10 px top and
			    // bottom margins. The height is then narrowed to WRAP_CONTENT, so each row is only
			    // as tall as its field.
			    LinearCont.getLayoutParams().height=ViewGroup.LayoutParams.WRAP_CONTENT;
			    LinearCont.addView(NomCategorie);
			    LinearCont.addView(SuppCategorie);
			    linearLayoutContCategorie.addView(LinearCont);
			    LinearCont.setId(i_id_categorie);
			    
			    //sauvegarde du champ de la categorie
			   liste.add(NomCategorie);
			    
			    i_nb_categorie++;
			    i_id_categorie++;
			    
			    // Each delete button captures its own container and field. Pressing it removes
			    // exactly that row and keeps the count and liste consistent.
			    SuppCategorie.setOnClickListener(new View.OnClickListener() {
				    @Override
				    public void onClick(View v) {
					    linearLayoutContCategorie.removeView(LinearCont);
					    i_nb_categorie--;
					    liste.remove(NomCategorie);
				    }
			    });
		    }
	    });
	    this.btn_retour.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			   addSoiree.this.finish();
		    }
	    });
	    this.btn_envoyer.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
			    EditText nomSoiree = findViewById(R.id.editText_nomSoiree);
			    EditText adresseSoiree =findViewById(R.id.editText_adresseSoiree);
			    String nom =nomSoiree.getText().toString().trim();
			    String adresse =adresseSoiree.getText().toString().trim();
				
				
				//FORMATAGE
				String day =String.valueOf(datePicker_dateSoiree.getDayOfMonth());
				// DatePicker months are zero-based. Month index 2 becomes "3".
				String month =String.valueOf(datePicker_dateSoiree.getMonth()+1);
				String year =String.valueOf(datePicker_dateSoiree.getYear());
				
				// Parts are not zero-padded: day 5 of month index 2 in year Y gives "Y-3-5".
				String dateSoiree =year+"-"+month+"-"+day;
				// Arguments are read by position in AddSoiree.doInBackground: user id, name,
				// address, date. String.valueOf turns a null u_id into the text "null".
				new AddSoiree().execute(String.valueOf(u_id),nom,adresse,dateSoiree);
			    
		    }
	    });
    }
	
	//pop-up perso
	public void popUp(String msg){
		// getInstance gives one shared dialog builder, so each call reconfigures and reshows the
		// same dialog. Its OK button cancels it.
		materialDesignAnimatedDialog
				.withTitle("Message")
				.withMessage(msg)
				.withDialogColor("#997a00")
				.withButton1Text("OK")
				.withDuration(700)
				.withEffect(Effectstype.Fall)
				.setButton1Click(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						materialDesignAnimatedDialog.cancel();
					}
				}).show();
	}
	
	/**
	 * Joins the text of each category field, untrimmed, with the separator token placed only
	 * between entries. "rock" and "jazz" give "rock:(#3630#):jazz". With no rows, an empty string
	 * is sent.
	 */
	public void ajoutez_categorie(int id_soiree){
	    for (int i=0;i<this.i_nb_categorie;i++){
		    String cate=this.liste.get(i).getText().toString();
		    
		    
		    this.all_categorie.append(cate);
		    if (i!=this.i_nb_categorie-1){
			    this.all_categorie.append(":(#3630#):");
		    }
		    
		    
	    }
	    String id_soirees=String.valueOf(id_soiree);
	    String id_user=String.valueOf(this.u_id);
	    // The joined text is copied to a String here, so clear() on the next line does not alter
	    // what the task sends.
	    String cate=String.valueOf(this.all_categorie);
	    new AddCategorie().execute(id_user,cate,id_soirees);
	    // Resetting the buffer stops a later call from appending to the previous categories.
	    clear();
    }
	public void clear(){
		this.all_categorie=new StringBuffer("");
    }
	@SuppressLint("StaticFieldLeak")
	private class AddCategorie extends AsyncTask<String,String,String>{
		URL url = null;
		HttpURLConnection conn = null;
		/**
		 * Created with the activity as context when the task is constructed. It is made
		 * non-cancelable in onPreExecute, so it blocks the screen until onPostExecute dismisses
		 * it.
		 */
		ProgressDialog pdLoading = new ProgressDialog(addSoiree.this);
		protected void onPreExecute(){
			super.onPreExecute();
			pdLoading.setMessage("\tEnvoie categorie en cours...");
			pdLoading.setCancelable(false);
			pdLoading.show();
		}
		@Override
		protected String doInBackground(String... params) {
			try{
				this.url=new URL(ENDPOINT_CATEGORIE);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return "exception";
			}
			try {
				
				// Setup HttpURLConnection class to send and receive data
				this.conn = (HttpURLConnection) this.url.openConnection();
				this.conn.setReadTimeout(READ_TIMEOUT);
				this.conn.setConnectTimeout(CONNECTION_TIMEOUT);
				this.conn.setRequestMethod("POST");
				// setDoInput and setDoOutput method depict handling of both send and receive
				this.conn.setDoInput(true);
				this.conn.setDoOutput(true);
				// The parameters are form-encoded into one query string, which is written as the
				// POST body rather than appended to the URL.
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("id_user", params[0])
						.appendQueryParameter("nom_categorie_soiree", params[1])
						.appendQueryParameter("id_soiree",params[2]);
				String query = builder.build().getEncodedQuery();
				
				// Open connection for sending data
				OutputStream os = this.conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				this.conn.connect();
			} catch (IOException e1) {
				e1.printStackTrace();
				if (this.conn != null) this.conn.disconnect();
				return "exception";
			}
			try {
				
				// Only HTTP 200 has its body read. Any other status yields "unsuccessful".
				int response_code = this.conn.getResponseCode();
				
				// Check if successful connection made
				if (response_code == HttpURLConnection.HTTP_OK) {
					
					// Read data sent from server
					InputStream input = this.conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder result = new StringBuilder();
					String line;
					
					// readLine strips line breaks, so a multi-line reply is concatenated into one
					// string.
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					
					// Pass data to onPostExecute method
					return(result.toString());
					
				}else{
					
					return("unsuccessful");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				return "exception";
			} finally {
				// Runs on every exit from this block, including the success return.
				this.conn.disconnect();
			}
		}
		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(String result) {
			
			//this method will be running on UI thread
			pdLoading.dismiss();
			super.onPostExecute(result);
			
			// Failure markers show a popup. A reply of "false" in any letter case leaves the
			// activity open without a message. Any other reply closes it.
			if(result.equals("exception") || result.equals("unsuccessful")){
				popUp("Échec de l'envoi des catégories");
			}else if(!result.equalsIgnoreCase("false")){
				finish();
			}
			
		}
	}
	/********** FIN ADD CATEGORIE **********/
	@SuppressLint("StaticFieldLeak")
	private class AddSoiree extends AsyncTask<String,String,String> {
     
    	
    	
		URL url = null;
		HttpURLConnection conn = null;
		ProgressDialog pdLoading = new ProgressDialog(addSoiree.this);
		
		protected void onPreExecute(){
			super.onPreExecute();
			pdLoading.setMessage("\tEnvoie en cours...");
			pdLoading.setCancelable(false);
			pdLoading.show();
		}
		@Override
		protected String doInBackground(String... params) {
			try{
				this.url=new URL(ENDPOINT);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				return "exception";
			}
			try {
				
				// Setup HttpURLConnection class to send and receive data
				this.conn = (HttpURLConnection) this.url.openConnection();
				this.conn.setReadTimeout(READ_TIMEOUT);
				this.conn.setConnectTimeout(CONNECTION_TIMEOUT);
				this.conn.setRequestMethod("POST");
				// setDoInput and setDoOutput method depict handling of both send and receive
				this.conn.setDoInput(true);
				this.conn.setDoOutput(true);
				// Parameter order matches the execute call in the send handler: params[0] to
				// params[3].
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("id_user", params[0])
						.appendQueryParameter("nom_soiree", params[1])
						.appendQueryParameter("adresse_soiree",params[2])
						.appendQueryParameter("date_soiree",params[3]);
				String query = builder.build().getEncodedQuery();
				
				// Open connection for sending data
				OutputStream os = this.conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(
						new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				this.conn.connect();
			} catch (IOException e1) {
				e1.printStackTrace();
				if (this.conn != null) this.conn.disconnect();
				return "exception";
			}
			try {
				
				int response_code = this.conn.getResponseCode();
				
				// Check if successful connection made
				if (response_code == HttpURLConnection.HTTP_OK) {
					
					// Read data sent from server
					InputStream input = this.conn.getInputStream();
					BufferedReader reader = new BufferedReader(new InputStreamReader(input));
					StringBuilder result = new StringBuilder();
					String line;
					
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}
					
					// Pass data to onPostExecute method
					return(result.toString());
					
				}else{
					
					return("unsuccessful");
				}
				
			} catch (IOException e) {
				e.printStackTrace();
				return "exception";
			} finally {
				this.conn.disconnect();
			}
		}
		@SuppressLint("ResourceAsColor")
		@Override
		protected void onPostExecute(String result) {
			
			//this method will be running on UI thread
			pdLoading.dismiss();
			super.onPostExecute(result);
			Log.i("Website Content",result);

			// A reply of "false" is ignored. Anything else must parse as an integer. The failure
			// markers and any non-numeric text, including surrounding whitespace, throw here and
			// show a popup. A reply of "42" sends the categories for event 42.
			if(!result.equalsIgnoreCase("false")){
				int  id_soiree;
				try {
					id_soiree=Integer.valueOf(result);
				} catch (NumberFormatException e) {
					// reponse non numerique (erreur reseau ou serveur)
					popUp("Échec de l'envoi de la soirée");
					return;
				}
				// Categories are sent only after the event id is known, because each category
				// request needs it.
				ajoutez_categorie(id_soiree);
			}
			
		}
	}
	/*********** FIN ADD SOIREE ************/
}
