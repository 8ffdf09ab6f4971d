package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Active Directory import.
 */
public class ADUtil {

    private static final ADUtil INSTANCE = new ADUtil();

    /** Milliseconds from the start of AD's integer times (1601-01-01 UTC) to the Unix epoch. */
    private static final long AD_EPOCH_OFFSET = 11644473600000L;

    private ADUtil() {
    }

    public static ADUtil getInstance() {
        return INSTANCE;
    }

    /** An AD integer time (100-nanosecond intervals since 1601, e.g. accountExpires) in the current user's date format. */
    public String convertToDateFormat(String adTime) {
        long millis = Long.parseLong(adTime) / 10000 - AD_EPOCH_OFFSET;
        return new SimpleDateFormat(ResourcesUtil.getInstance().getUserDateFormat(ServiceDeskUtil.getInstance().getUserId())).format(new Date(millis));
    }
}
