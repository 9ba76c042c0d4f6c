package com.garlatra.fragments.home;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A searchable list. The host activity owns the data: the list shows the host's adapter, and the
 * search view's submits and changes are handed to the host.
 *
 * @param <T> The host's adapter type
 */
public class HomeSearchFragment<T extends ListAdapter> extends ListFragment
        implements SearchView.OnQueryTextListener {

    /**
     * What a host of the search list provides and is told.
     */
    public interface HomeSearchFragmentListener<T extends ListAdapter> {
        void updateActionBarTitle(String title);

        /**
         * @return The text the search field opens with
         */
        String initialText();

        SearchView getSearchView();

        void updateFilter(String filter);

        void clearAdapter();

        void querySubmitted(String filter);

        void queryChanged(String filter);

        /**
         * Reloads the host's adapter.
         */
        void updateAdapter();

        /**
         * @param obj The list item chosen
         */
        void itemSelected(Object obj);

        T getAdapter();
    }

    /*****************************************
     * Local Variables
     ******************************************/

    HomeSearchFragmentListener<T> mListener;
    /**
     * True while the host handles a submit. A host may clear the search field then (collapsing
     * it), and that change is part of the submit, not the user clearing the query.
     */
    boolean mSubmitting = false;

    /*****************************************
     * Initializing
     ******************************************/

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mListener = (HomeSearchFragmentListener<T>) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(mListener.getAdapter());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /*****************************************
     * Search and selection
     ******************************************/

    @Override
    public boolean onQueryTextSubmit(String query) {
        mSubmitting = true;
        mListener.querySubmitted(query);
        mSubmitting = false;
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (!mSubmitting) {
            mListener.queryChanged(newText);
        }
        return true;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        mListener.itemSelected(l.getItemAtPosition(position));
    }
}
