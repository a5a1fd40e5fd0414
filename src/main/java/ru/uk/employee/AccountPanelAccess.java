/*
 * Stores one restriction flag per account in a private shared-preferences file, keyed by a SHA-256
 * digest of the session scope, so the scope text never appears in the key. Reads go through
 * restricted, and writes go through restrict and allowOrdinary. Writes accept only a session with
 * a positive id, a non-empty token and no pending mustChange, and each write is committed
 * synchronously.
 */
package ru.uk.employee;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Device-local access data scoped to an authenticated account. */
final class AccountPanelAccess {
    static final String ERROR_CODE = "mobile_reports_only";

    private static SharedPreferences preferences(Context context) {
        // The application context is used when one is available, and the given context is the
        // fallback when getApplicationContext returns null.
        Context application = context.getApplicationContext();
        return (application == null ? context : application).getSharedPreferences(
                "work_panel_access",
                Context.MODE_PRIVATE);
    }

    private static String key(String scope) {
        try {
            // SHA-256 gives 32 bytes, so each key is the 13-character prefix plus 64 hex digits,
            // which is 77 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(scope.getBytes(StandardCharsets.UTF_8));
            StringBuilder key = new StringBuilder("reports_only_");
            // The mask turns a signed byte into 0..255, so a byte of -1 prints as "ff" and not as
            // a sign-extended value.
            for (byte item : digest) key.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return key.toString();
        } catch (NoSuchAlgorithmException error) {
            // When called from restricted(Context, String), this unchecked exception is caught as
            // a RuntimeException and the account reads as restricted.
            throw new IllegalStateException(error);
        }
    }

    /** Returns the persisted restriction; an unreadable store counts as restricted. */
    static boolean restricted(Context context, String scope) {
        // A missing or empty scope is treated as unrestricted without opening the store.
        if (scope == null || scope.isEmpty()) return false;
        try {
            return preferences(context).getBoolean(key(scope), false);
        } catch (RuntimeException error) {
            return true;
        }
    }

    /** A live account without a persisted restriction remains ordinary. */
    static boolean restricted(Context context, Session session) {
        // A null session or a non-positive employee id reads as unrestricted before the store is
        // consulted.
        return session != null && session.employeeId > 0 && restricted(context, session.scope());
    }

    /**
     * Both writers synchronize on the class, so a restrict and an allowOrdinary for the same key
     * cannot interleave.
     */
    static synchronized void restrict(Context context, Session session) {
        write(context, session, true);
    }

    static synchronized void allowOrdinary(Context context, Session session) {
        write(context, session, false);
    }

    private static void write(Context context, Session session, boolean value) {
        if (session == null || session.employeeId <= 0 || session.token.isEmpty() || session.mustChange)
            throw new IllegalStateException("Нужен действующий личный сеанс");
        // commit() blocks and reports failure through its return value, so a failed save surfaces
        // here as an exception and is not lost.
        if (!preferences(context).edit().putBoolean(key(session.scope()), value).commit())
            throw new IllegalStateException("Не удалось сохранить режим доступа. Повторите подключение.");
    }
}
