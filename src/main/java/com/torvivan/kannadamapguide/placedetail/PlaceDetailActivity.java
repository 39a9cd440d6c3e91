package com.torvivan.kannadamapguide.placedetail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torvivan.kannadamapguide.R;

/**
 * Shows one place. Started with the place-details JSON response as extra "data" and the user's
 * position as extras "latitude" and "longitude".
 */
public class PlaceDetailActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_place_detail);
        Intent i=getIntent();
        new PlaceDetailPreser(this,findViewById(R.id.map),i.getDoubleExtra("latitude",0),i.getDoubleExtra("longitude",0),i.getStringExtra("data"),
                findViewById(R.id.place_name),findViewById(R.id.place_distance),findViewById(R.id.place_address),findViewById(R.id.place_website),
                findViewById(R.id.place_image),findViewById(R.id.number),findViewById(R.id.ratingBar),findViewById(R.id.open)).execute();
    }
}
