package com.garlatra.fragments.church;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlatra.R;
import com.garlatra.activities.findchurch.MapActivity;
import com.garlatra.customViews.FontTextSizeButton;
import com.garlatra.interfaces.Fragments.IFragment;

/**
 * The main screen's church page: it opens the church finder each time it is shown, and its
 * button opens it again after the finder is closed.
 */
public class ChurchFragment extends Fragment implements IFragment {

    /*****************************************
     * Local Variables
     ******************************************/

    FontTextSizeButton mFindChurchButton;

    /*****************************************
     * Initializing
     ******************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_church, container, false);

        mFindChurchButton = (FontTextSizeButton) view.findViewById(R.id.church_button_find_church);
        mFindChurchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChurchFinder();
            }
        });
        mFindChurchButton.refresh();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored page (e.g. after rotation) doesn't open the finder again.
        if (savedInstanceState == null) {
            openChurchFinder();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            openChurchFinder();
        }
    }

    @Override
    public boolean refresh() {
        mFindChurchButton.refresh();
        return true;
    }

    private void openChurchFinder() {
        startActivity(new Intent(getActivity(), MapActivity.class));
    }
}
