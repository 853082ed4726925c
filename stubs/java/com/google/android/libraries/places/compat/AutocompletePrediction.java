// Stand-in for com.google.android.libraries.places.compat.AutocompletePrediction (places-compat):
// one Geocoder address found for the query. The place id is "latitude,longitude"; the primary
// text is the feature name (or first address line), the secondary text the locality, area and
// country; the given style marks where the query occurs. Geocoder gives no place types.
package com.google.android.libraries.places.compat;

import android.location.Address;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class AutocompletePrediction {
    private final String placeId;
    private final String primaryText;
    private final String secondaryText;
    private final String query;

    AutocompletePrediction(Address address, String query) {
        this.placeId = address.getLatitude() + "," + address.getLongitude();
        String primary = address.getFeatureName();
        if (TextUtils.isEmpty(primary)) primary = address.getAddressLine(0);
        this.primaryText = primary == null ? "" : primary;
        List<String> parts = new ArrayList<>();
        for (String part : new String[]{address.getLocality(), address.getAdminArea(), address.getCountryName()}) {
            if (!TextUtils.isEmpty(part)) parts.add(part);
        }
        this.secondaryText = TextUtils.join(", ", parts);
        this.query = query;
    }

    public String getPlaceId() { return placeId; }

    public CharSequence getPrimaryText(CharacterStyle matchStyle) { return styled(primaryText, matchStyle); }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) { return styled(secondaryText, matchStyle); }

    public List<Integer> getPlaceTypes() { return Collections.emptyList(); }

    private CharSequence styled(String text, CharacterStyle matchStyle) {
        SpannableString result = new SpannableString(text);
        int at = query == null || query.isEmpty() ? -1
                : text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
        if (matchStyle != null && at >= 0) {
            result.setSpan(CharacterStyle.wrap(matchStyle), at, at + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return result;
    }
}
