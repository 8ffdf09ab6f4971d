package com.adventnet.license;

/**
 * Stand-in for the licence service. It always refuses: the installation is neither the MSP nor the SCP
 * edition, and no technician licence is free. Nothing sets it otherwise.
 */
public final class LicenseStandIn {

    private LicenseStandIn() {
    }

    public static boolean isMSPEdition() {
        return false;
    }

    public static boolean isSCPEdition() {
        return false;
    }

    public static int getAvailableTechnicianLicenses() {
        return 0;
    }
}
