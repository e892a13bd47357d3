/*
 * Holds the app's shared constants: relative API paths, date formats, request and notification
 * codes, preference names and a table of twelve drawable icons. ApiClient.buildUrl joins a path to
 * the base URL as base + "/" + path, so these paths start without a slash. The offimobile URL is
 * instead concatenated with no separator at all.
 */
package com.obnorio.application.util;

import com.obnorio.application.R;

public class ApiConstants {

    public static final String PRESCRIPTIONS_PATH = "prescriptions";
    public static final String ACCOUNTS_PATH = "accounts";
    public static final String ADVICES_PATH = "advices";

    public static final int REQUEST_TIMEOUT = 5000;

    public static final String UPDATE_PRESCRIPTIONS_ACTION = "com.obnorio.application.UPDATE_PRESCRIPTIONS";

    /**
     * Unlike the "HH:mm" times that AlarmScheduler compares, this has no colon between hours and
     * minutes.
     */
    public static final String DATE_TIME_FORMAT = "yyyy/MM/dd HHmm";
    /**
     * AlarmScheduler formats today with this pattern and compares it to Intakes.Date as text. That
     * comparison is only correct because the order year/month/day with zero padding sorts the same
     * as the dates, for example "2023/01/09" < "2023/01/10".
     */
    public static final String DATE_FORMAT = "yyyy/MM/dd";

    public static final String PHARMACY_CODE = "PHGO007";

    public static final int ALARM_REQUEST_CODE = 1234;
    public static final int ALARM_REQUEST_CODE_2 = 1235;

    public static final int NOTIFICATION_CODE_A = 501;
    public static final int NOTIFICATION_CODE_B = 502;

    /**
     * Added to an account's row id to make both the notification id and the PendingIntent request
     * code, so account 3 gets 10003. setAlarm and cancelAlarm compute it the same way, which is
     * why cancel finds the alarm that set registered.
     */
    public static final int NOTIFICATION_ID_OFFSET = 10000;

    public static final String MPM_PREFIX = "MPM";

    public static final String PREFS_NAME = "obnorio_prefs";
    public static final String PREF_VALIDATE_CGU = "validate_cgu";
    public static final String PREF_ASSOCIATION_WARNING = "association_warning";
    public static final String PREF_LAST_UPDATE = "last_update";
    public static final String PREF_CHECK_LAUNCH = "check_launch";

    public static final String INFO_MOBILE_PATH = "infomobile.php";
    public static final String ABOUT_PATH = "about.php";

    public static final String TRANSORDO_PATH = "mpm/v3/transordo";
    public static final String WHATSUP_PATH = "mpm/v3/whatsup";
    public static final String WHATSUP_CERT_RENEW_PATH = "mpm/v3/whatsup_certrenew";

    public static final String WHATSUP2_PATH = "whatsup2.php";
    public static final String PRESCRIPTION_READ_PATH = "prescription_read.php";
    public static final String PRESCRIPTION_DELETE_PATH = "mpm/v3/prescription_delete";
    public static final String READ_PATH = "mpm/v3/read";
    public static final String ADVICE_DELETE_PATH = "mpm/v3/advice_delete";

    public static final String GET_FORM_PATH = "mpm/v3/get_form";
    public static final String SET_FORM_PATH = "mpm/v3/set_form";

    public static final String INTAKE_PATH = "mpm/v3/intake";
    public static final String ACCOUNT_DELETE_PATH = "mpm/v3/account_delete";
    public static final String UPDATE_CONTACT_PATH = "mpm/v3/update_contact";
    public static final String MOMENT_PATH = "mpm/v3/moment";
    public static final String REQUEST_DELETE_PATH = "request_delete.php";
    public static final String PRESCRIPTION_ADVICE_PATH = "prescription_advice.php";
    public static final String PHARMACOVIGILANCE_PATH = "pharmacovigilance.php";

    public static final String CHECK_PIN_PATH = "mpm/v3/check_pin";
    public static final String RETRIEVE_PIN_PATH = "public/mpm/v3/retrieve_pin";
    public static final String CHANGE_PIN_PATH = "mpm/v3/change_pin";
    public static final String GET_ACTIVATION_TOKEN_PATH = "mpm/v3/get_activation_token";

    // Notifications
    public static final String SEND_TOKEN_PATH = "public/mpm/v3/send_token";

    public static final String RETRIEVE_ASSOCIATION_PATH = "public/mpm/v3/retrieve_association";
    public static final String ASSOCIATE_PHARMACY_UNCERTIFIED_PATH = "public/mpm/v3/associate_pharmacy_uncertified";
    public static final String ASSOCIATE_PHARMACY_PATH = "public/mpm/v3/associate_pharmacy";
    public static final String INVOICE_DELETE_PATH = "mpm/v3/invoice_delete";
    public static final String RECUP_PATH = "resogardes/recup.php";

    public static final String PHARMACY_ADVANCED_SEARCH_PATH = "pharmacy_advanced_search.php";
    public static final String ADVANCED_SEARCH_SETTINGS_PATH = "pharmacy_advanced_search_settings.php";
    public static final String PHARMACY_LIST_PATH = "pharmacy_list.php";
    public static final String PHARMACY_MAP_PATH = "pharmacy_map.php";
    /**
     * Twelve entries, where index 0 is adm1 and index 11 is adm12.
     */
    public static final int[] ADM_ICONS = {
            R.drawable.adm1,
            R.drawable.adm2,
            R.drawable.adm3,
            R.drawable.adm4,
            R.drawable.adm5,
            R.drawable.adm6,
            R.drawable.adm7,
            R.drawable.adm8,
            R.drawable.adm9,
            R.drawable.adm10,
            R.drawable.adm11,
            R.drawable.adm12

    };
}
