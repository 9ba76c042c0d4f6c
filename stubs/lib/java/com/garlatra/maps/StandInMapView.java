// Stand-in for the map renderer (the app drew a Google map): markers with ids and a camera, drawn
// as dots on a plain background instead of map tiles.
package com.garlatra.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The camera is a centre and a span in degrees: the view shows that many degrees across its
 * smaller side around the centre.
 */
public class StandInMapView extends View {

    /** Span shown around a single point (about one kilometre). */
    private static final double CLOSE_SPAN = 0.01;
    /** Room left around the markers when the camera fits them. */
    private static final double PADDING = 1.2;

    private static class Marker {
        final String mId;
        final String mTitle;
        final double mLat;
        final double mLng;

        Marker(String id, String title, double lat, double lng) {
            mId = id;
            mTitle = title;
            mLat = lat;
            mLng = lng;
        }
    }

    private final List<Marker> mMarkers = new ArrayList<Marker>();
    private int mNextMarkerNumber = 0;
    private double mCameraLat = 0;
    private double mCameraLng = 0;
    private double mCameraSpan = 180;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StandInMapView(Context context) {
        super(context);
    }

    public StandInMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a marker. Ids are never reused, even after clear().
     *
     * @return The new marker's id ("m0", "m1", ...)
     */
    public String addMarker(String title, double lat, double lng) {
        Marker marker = new Marker("m" + mNextMarkerNumber++, title, lat, lng);
        mMarkers.add(marker);
        invalidate();
        return marker.mId;
    }

    /** Removes every marker. */
    public void clear() {
        mMarkers.clear();
        invalidate();
    }

    /** Moves the camera so every marker is in view; with no markers it stays where it is. */
    public void setCameraToMarkers() {
        if (mMarkers.isEmpty()) {
            return;
        }
        double south = 90, north = -90, west = 180, east = -180;
        for (Marker marker : mMarkers) {
            south = Math.min(south, marker.mLat);
            north = Math.max(north, marker.mLat);
            west = Math.min(west, marker.mLng);
            east = Math.max(east, marker.mLng);
        }
        mCameraLat = (south + north) / 2;
        mCameraLng = (west + east) / 2;
        mCameraSpan = Math.max(CLOSE_SPAN, Math.max(north - south, east - west) * PADDING);
        invalidate();
    }

    /** Centres the camera close on the marker with that id; an unknown id leaves it where it is. */
    public void moveCameraToMarker(String markerId) {
        for (Marker marker : mMarkers) {
            if (marker.mId.equals(markerId)) {
                mCameraLat = marker.mLat;
                mCameraLng = marker.mLng;
                mCameraSpan = CLOSE_SPAN;
                invalidate();
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE8, 0xF0, 0xE0));
        float scale = Math.min(getWidth(), getHeight()) / (float) mCameraSpan;
        float radius = 8 * getResources().getDisplayMetrics().density;
        mPaint.setTextSize(2 * radius);
        for (Marker marker : mMarkers) {
            float x = getWidth() / 2f + (float) (marker.mLng - mCameraLng) * scale;
            float y = getHeight() / 2f - (float) (marker.mLat - mCameraLat) * scale;
            mPaint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
            canvas.drawCircle(x, y, radius, mPaint);
            mPaint.setColor(Color.BLACK);
            canvas.drawText(marker.mTitle, x + 1.5f * radius, y + radius / 2, mPaint);
        }
    }
}
