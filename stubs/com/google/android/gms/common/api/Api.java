// Stand-in for Google Play services' Api: the token an API is added to a GoogleApiClient with (Wearable.API).
package com.google.android.gms.common.api;

public class Api {
}
