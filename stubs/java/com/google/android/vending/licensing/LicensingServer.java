// Stand-in for the Play licensing server, which is not here: it refuses every app, whatever its key.
package com.google.android.vending.licensing;

public final class LicensingServer {
    public static boolean allowsAccess(String publicKey) {
        return false;
    }
}
