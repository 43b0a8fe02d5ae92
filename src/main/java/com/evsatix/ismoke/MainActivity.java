package com.evsatix.ismoke;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the air quality that AutoCompleteActivity found: the station's name and its AQI.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ((TextView) findViewById(R.id.tv_station)).setText(getIntent().getStringExtra("station_location"));
        ((TextView) findViewById(R.id.tv_aqi)).setText("AQI " + getIntent().getIntExtra("aqi", 0));
    }
}
