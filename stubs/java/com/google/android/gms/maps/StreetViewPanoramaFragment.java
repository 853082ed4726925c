// Stand-in for com.google.android.gms.maps.StreetViewPanoramaFragment (play-services-maps): a
// framework Fragment whose view is a stand-in StreetViewPanoramaView; panorama requests made
// before the view exists are handed on once it is created.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class StreetViewPanoramaFragment extends Fragment {
    private final List<OnStreetViewPanoramaReadyCallback> pending = new ArrayList<>();
    private StreetViewPanoramaView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = new StreetViewPanoramaView(inflater.getContext());
        for (OnStreetViewPanoramaReadyCallback callback : pending) view.getStreetViewPanoramaAsync(callback);
        pending.clear();
        return view;
    }

    public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
        if (view != null) view.getStreetViewPanoramaAsync(callback);
        else pending.add(callback);
    }
}
