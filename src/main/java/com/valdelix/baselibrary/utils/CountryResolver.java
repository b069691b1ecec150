/*
 * Reverse-geocodes a location with Android's Geocoder, asking for one address and wrapping that
 * address's country code in a Country.
 */
package com.valdelix.baselibrary.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.valdelix.baselibrary.model.Country;

import java.io.IOException;
import java.util.List;

public class CountryResolver {

    /** The country the fix lies in, through Android's Geocoder, or null when it is not known. */
    public static Country resolveCountry(Context context, Location location) {
        // isPresent is false when the device has no geocoding backend.
        if (location == null || !Geocoder.isPresent()) {
            return null;
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses == null || addresses.isEmpty() || EmptyUtils.isEmpty(addresses.get(0).getCountryCode())) {
                return null;
            }
            return new Country(addresses.get(0).getCountryCode());
        } catch (IOException | IllegalArgumentException e) {
            LogUtils.e(e);
            return null;
        }
    }
}
