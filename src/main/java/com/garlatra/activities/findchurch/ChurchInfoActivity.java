package com.garlatra.activities.findchurch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlatra.R;
import com.garlatra.data.model.mapping.ChurchListItem;
import com.garlatra.data.model.mapping.GarlatraMarker;

/**
 * Details of a place chosen in the church finder ("PARCELABLE_OBJECT"). Its locate button sends
 * the place's marker id back so the map can move to it.
 */
public class ChurchInfoActivity extends ActionBarActivity {

    public static final String EXTRA_PARCELABLE_OBJECT = "PARCELABLE_OBJECT";

    GarlatraMarker mMarker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Parcelable parcelable = getIntent().getParcelableExtra(EXTRA_PARCELABLE_OBJECT);
        // Nothing to show: the finder is told the place can't be located.
        if (!(parcelable instanceof GarlatraMarker)) {
            setResult(MapActivityBase.RESULT_FAILED);
            finish();
            return;
        }
        mMarker = (GarlatraMarker) parcelable;

        setContentView(R.layout.activity_church_info);
        setTitle(mMarker.getName());
        ((TextView) findViewById(R.id.church_info_name)).setText(mMarker.getName());
        ((TextView) findViewById(R.id.church_info_address)).setText(mMarker.getAddress());

        // Only churches from the directory have these details; a Places result hides them.
        View details = findViewById(R.id.church_info_details);
        if (mMarker instanceof ChurchListItem) {
            ChurchListItem church = (ChurchListItem) mMarker;
            ((TextView) findViewById(R.id.church_info_city)).setText(church.getCity());
            ((TextView) findViewById(R.id.church_info_denomination))
                    .setText(getString(R.string.church_info_denomination, church.getDenomination()));
            ((TextView) findViewById(R.id.church_info_specialized_ministries))
                    .setText(getString(R.string.church_info_specialized_ministries, church.getSpecializedMinistries()));
        } else {
            details.setVisibility(View.GONE);
        }

        Button locateButton = (Button) findViewById(R.id.church_info_button_locate);
        locateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                data.putExtra(MapActivityBase.RESULT_MARKER_ID, mMarker.getMarkerId());
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
