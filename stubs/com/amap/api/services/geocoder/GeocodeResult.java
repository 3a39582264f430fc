// Stand-in for AMap's search SDK (a web service): a forward-geocoding answer. The app asks only for reverse
// geocoding, so nothing here produces one; the type exists for the listener's signature.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
