package net.evdario.hmi_modbus;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Class to obtain the datapath directory of an application specified by the passed package name.
 */
public class PackageInfoRead {

    /**
     * Returns the shared_prefs directory inside the package's data directory, or null if the
     * package is not installed.
     */
    public static String getDataPackagePath(PackageManager packageManager, String packageName) {
        String dataPackage;
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, 0);
            dataPackage = packageInfo.applicationInfo.dataDir + "/shared_prefs";
        } catch (PackageManager.NameNotFoundException e) {
            dataPackage = null;
        }
        return(dataPackage);
    }
}
