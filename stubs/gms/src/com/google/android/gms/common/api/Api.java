package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api: a token naming one of the services a client asks for.
 */
public final class Api {
}
