/*
 * Reads a place-details JSON string off the UI thread and shows the result in views that the
 * caller hands to the constructor. onPreExecute shows a progress dialog. doInBackground runs
 * parse, which fills the p_* strings, open_now, the destination coordinates and the distance text.
 * onPostExecute then runs on the UI thread and copies those fields into the views, loads the photo
 * and wires the map button to a directions intent. The fields are the only state the two threads
 * share, and AsyncTask makes parse finish before onPostExecute reads them.
 */
package com.torvivan.kannadamapguide.placedetail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.torvivan.kannadamapguide.R;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PlaceDetailPreser extends AsyncTask<Void,Integer,Integer>
{
    Context c;
    /**
     * p_rating starts as "0" so that Float.parseFloat in onPostExecute gets a number, and parse
     * falls back to "0" when "rating" is absent.
     */
    String p_name,p_address,p_website,p_number,p_img,p_rating="0";
    ProgressDialog pd;
    TextView place_name,number;
    TextView place_distance,place_website;
    TextView place_address;
    ImageView place_image;
    RecyclerView lv;
    String open_now;
    RatingBar ratingBar;
    ImageView open,map;
    String data;
    double latitude;
    double longitude;
    String distance;
    /**
     * Only stores references and the origin coordinates; nothing is read until the task executes.
     */
    public PlaceDetailPreser(Context c,ImageView map, double latitude, double longitude, String data,TextView place_name, TextView place_distance, TextView place_address, TextView place_website, ImageView place_image,TextView number,RatingBar ratingBar,ImageView open) {
        this.c=c;
        this.data=data;
        this.place_name = place_name;
        this.place_distance = place_distance;
        this.place_address = place_address;
        this.place_website = place_website;
        this.number=number;
        this.place_image = place_image;
        this.ratingBar=ratingBar;
        this.open=open;
        this.latitude=latitude;
        this.map=map;
        this.longitude=longitude;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        pd=new ProgressDialog(c);
        pd.setMessage("ದಯಮಾಡಿ ನಿರೀಕ್ಷಿಸಿ....");
        // The cast assumes the context is an Activity, and the dialog is shown only while that
        // activity is not finishing.
        if (((Activity)c).isFinishing())
        {
            // activity is no longer valid, don't do anything!
        }
        else {
            pd.show();
        }
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // Runs on a worker thread, so parse touches only fields and no views.
        return parse();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onPostExecute(Integer s) {
        super.onPostExecute(s);
        // A result of 0 means parse read both "result" and its "name"; any other value shows the
        // connection toast instead.
        if(s==0) {
            place_name.setText(p_name);
            place_distance.setText(distance);
            place_address.setText(p_address);
            place_website.setText(p_website);
            number.setText(p_number);
            // A rating string such as "4.3" becomes 4.3 stars.
            ratingBar.setRating(Float.parseFloat(p_rating));


            // "abc" is the marker parse stores when no photo reference could be read, so the
            // bundled drawable is shown instead of a network image.
            if (p_img.equals("abc")) {
                place_image.setImageResource(R.drawable.sucesss);
            } else {
                Picasso.with(c).
                        load("https://maps.googleapis.com/maps/api/place/photo?maxwidth=400&photoreference="+p_img+"&language=mr&key=YOUR_API_KEY").
                        resize(320,250).
                        into(place_image);
            }

            // open_now is "false" whenever "opening_hours" or "open_now" is absent.
            if(open_now.equals("true")){
                open.setImageResource(R.drawable.open);
            }
            else {

                open.setImageResource(R.drawable.close);
            }
            map.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Builds a directions URL from the constructor's origin to the end coordinates
                    // set in parse, e.g. saddr=12.97,77.59&daddr=13.0,77.6.
                    String uri = "http://maps.google.com/maps?saddr=" +latitude+","+longitude+ "&daddr="+end_latitude+","+end_longitude;
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                        // The first attempt targets the Google Maps app explicitly. If it is
                        // missing, any app that handles the URL is tried, and only then is the
                        // toast shown.
                        intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                        c.startActivity(intent);                    }

                    catch (ActivityNotFoundException ex)  {
                        try{
                            Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                            c.startActivity(unrestrictedIntent);
                        }
                        catch (ActivityNotFoundException innerEx) {
                            Toast.makeText(c, "Please install a maps application", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
        }
        else {

            Toast.makeText(c," ನಿಮ್ಮ ಇಂಟರ್ನೆಟ್ ಸಂಪರ್ಕವನ್ನು ಪರೀಕ್ಷಿಸಿ ",Toast.LENGTH_SHORT).show();

        }
        // Dismissed on both branches, after the views are filled or the error toast is shown.
        pd.dismiss();
    }
    /**
     * Written by parse and read later by the map click listener; they stay 0.0 if "geometry"
     * cannot be read.
     */
    double end_latitude,end_longitude;
    private int parse() {
        try {
            JSONObject jo=new JSONObject(data);
            // A missing "result" or "name" throws to the outer catch, so parse returns 1 and no
            // fields are shown.
            JSONObject result = jo.getJSONObject("result");
            p_name=result.getString("name");
            // Each optional key has its own try, so a missing key only substitutes a default
            // instead of failing the whole parse.
            try {
                JSONObject jj=result.getJSONObject("opening_hours");
                open_now=jj.getString("open_now");

            }
            catch (JSONException e)
            {
                e.printStackTrace();
                open_now="false";
            }

            try {
                p_address=result.getString("formatted_address");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                p_address=" ಲಭ್ಯವಿಲ್ಲ";
            }
            try {
                p_rating=result.getString("rating");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                p_rating="0";
            }
            try {
                p_website=result.getString("website");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                p_website=" ಲಭ್ಯವಿಲ್ಲ";
            }
            try {
                p_number=result.getString("formatted_phone_number");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                p_number=" ಲಭ್ಯವಿಲ್ಲ";
            }
            try {
                JSONArray results = result.getJSONArray("photos");

                // Only the first photo is used, and an empty array throws here and leads to the
                // "abc" marker.
                JSONObject jj = results.getJSONObject(0);
                p_img = jj.getString("photo_reference");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                p_img="abc";
            }


            try {
                JSONObject geometry = result.getJSONObject("geometry");
                JSONObject l = geometry.getJSONObject("location");
                end_latitude = l.getDouble("lat");
                end_longitude=l.getDouble("lng");
                // distanceBetween writes the distance in metres to res[0] and bearings to later
                // slots.
                float[] res = new float[10];
                Location.distanceBetween(latitude, longitude, end_latitude, end_longitude, res);
                DecimalFormat df = new DecimalFormat("#.##");
                // Converts metres to kilometres with at most two decimals, e.g. 12345.6 m gives
                // "12.35" followed by the unit text.
                distance=df.format(res[0] / 1000)+"ಕಿ. ಮೀ   ";
                Log.e("distance",String.valueOf(res[0]));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            // the response could not be read; report failure so no empty fields are shown
            return 1;
        }
        // Reached even when the optional blocks fell back to defaults, because only the outer
        // catch reports failure.
        return 0;
    }
}
