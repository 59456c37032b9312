/*
 * Decides whether a caller may use the service. The app's own uid and the system uid pass
 * outright. Any other uid passes only when the package manager lists the claimed package among
 * that uid's packages and CarHelper accepts the package.
 */
package com.pellalia;

import android.content.Context;
import android.os.Process;

import java.util.Arrays;

/**
 * Which callers may browse MonoClientService's media: this app, the system, and car hosts
 * (CarHelper) whose package really owns the calling uid.
 */
class PackageValidator
{
    private final Context _context;

    PackageValidator(Context context)
    {
        _context = context.getApplicationContext();
    }

    boolean isCallerAllowed(Context context, String callingPackage, int callingUid)
    {
        if (callingUid == Process.myUid() || callingUid == Process.SYSTEM_UID)
            return true;
        String[] owners = _context.getPackageManager().getPackagesForUid(callingUid);
        return owners != null && Arrays.asList(owners).contains(callingPackage)
                && CarHelper.isValidCarPackage(callingPackage);
    }
}
