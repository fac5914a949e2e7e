/*
 * The sign-in screen's texts. The code writes each text in Arabic; t returns it as written while the
 * UI language is Arabic, and its English from ENGLISH otherwise. Text with no entry (the MAC, "MAC",
 * "Device Key", a dash) is returned unchanged.
 */
package com.veltavia.syrotec;

import android.content.Context;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static data and helpers. The private constructor keeps it from being instantiated,
 * and the map is filled once when the class loads.
 */
final class KaserLoginStrings {
    /** Arabic source text followed by its English, pair after pair. */
    private static final String[] PAIRS = {
            "تسجيل الدخول", "Sign in",
            "اسم المستخدم", "Username",
            "كلمة المرور", "Password",
            "اسم مستخدم الاشتراك", "Subscription username",
            "كلمة مرور الاشتراك", "Subscription password",
            "دخول", "Log in",
            "تعذّر تجهيز الدخول. تحقّق من الاتصال وأعد المحاولة.", "Could not prepare sign-in. Check the connection and try again.",
            "أدخل اسم المستخدم وكلمة مرور الاشتراك.", "Enter the subscription username and password.",
            "جارٍ التحقق من الاشتراك…", "Checking the subscription…",
            "جارٍ التحميل…", "Loading…",
            "المحاولة لاحقًا", "Try later",
            "تعذّر الاتصال", "Could not connect",
            "غير متاح", "Unavailable",
            "مفتاح الجهاز: ", "Device key: ",
            "مفتاح الجهاز ", "Device key ",
            "، اضغط لتغييره", ", press to change it",
            "جارٍ تغيير مفتاح الجهاز", "Changing the device key",
            "تغيير مفتاح الجهاز؟", "Change the device key?",
            "لن يفتح المفتاح القديم صفحة الموزّع. سيبقى MAC وقوائمك كما هي.", "The old key will no longer open the distributor page. The MAC and your playlists stay as they are.",
            "إلغاء", "Cancel",
            "تغيير المفتاح", "Change key",
            "مفتاح الجهاز غير متاح بعد", "Device key not available yet",
            "أعطِ الموزّع رمز الربط الظاهر بجانب MAC.", "Give the distributor the pairing code shown next to the MAC.",
            "تغيّر السيرفر في اللوحة. افتح الطلب من جديد.", "The server changed in the panel. Open the request again.",
            "تم رفض طلب الربط. لم يتم تفعيل الجهاز.", "The link request was declined. The device was not activated.",
            "لم تُضَف قائمة لهذا الجهاز. بإمكانك الدخول بيوزر وباس الاشتراك.", "No playlist was added for this device. You can sign in with the subscription username and password.",
            "جارٍ فتح التطبيق…", "Opening the app…",
            "مقدمة الكاسر، اضغط للتخطي", "Kaser intro, press to skip",
            "اسم المستخدم أو كلمة المرور غير صحيحة.", "Wrong username or password.",
            "انتهت صلاحية هذا الاشتراك.", "This subscription has expired.",
            "سجّل الخروج من الاشتراك الحالي أولًا.", "Sign out of the current subscription first.",
            "هذا الجهاز غير متاح للدخول. تواصل مع الإدارة.", "This device cannot sign in. Contact the administration.",
            "تسجيل الدخول غير متاح من الإدارة حاليًا.", "Sign-in is currently unavailable from the administration.",
            "لم يردّ مزوّد الاشتراك. حاول لاحقًا.", "The subscription provider did not answer. Try later.",
            "محاولات كثيرة. حاول بعد بضع دقائق.", "Too many attempts. Try again in a few minutes.",
            "سيرفر الاشتراك غير معتمد في هذا الإصدار. تواصل مع الإدارة.", "The subscription server is not approved in this version. Contact the administration.",
            "تعذّر الاتصال بخدمة الاشتراك. حاول مجددًا.", "Could not reach the subscription service. Try again.",
    };
    /**
     * Keys must match the Arabic text exactly, character for character. The two device-key
     * prefixes, one with a trailing colon and one without, are therefore separate entries. A
     * caller that adds or trims a space gets its Arabic back untranslated.
     */
    private static final Map<String, String> ENGLISH = new HashMap<>();

    static {
        // Walks PAIRS two at a time: the even slot is the key and the next slot its English. PAIRS
        // must have an even length, or the last step reads past the end. If the same Arabic text
        // appeared twice, the later English would replace the earlier.
        for (int index = 0; index < PAIRS.length; index += 2) ENGLISH.put(PAIRS[index], PAIRS[index + 1]);
    }

    private KaserLoginStrings() {}

    /**
     * Asks KaserLoginLocale on every call rather than caching the answer. A language just chosen
     * in the picker therefore applies to the next text requested, while text already on screen
     * keeps its old language until it is set again.
     */
    static boolean arabic(Context context) {
        return KaserLoginLocale.arabic(context);
    }

    static String t(Context context, String arabic) {
        if (arabic(context)) return arabic;
        // In English mode a listed text such as the cancel label maps to "Cancel". An unlisted
        // one, such as the MAC string, misses the map and comes back as passed.
        String english = ENGLISH.get(arabic);
        return english == null ? arabic : english;
    }

    /**
     * Translates with the view's own context, so a caller needs only the TextView. Like any view
     * change, it belongs on the UI thread.
     */
    static void status(TextView view, String arabic) {
        view.setText(t(view.getContext(), arabic));
    }
}
