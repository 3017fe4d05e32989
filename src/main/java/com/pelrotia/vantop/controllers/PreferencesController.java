/*
 * Saves and restores the logged-in account by Java-serializing it, Base64-encoding the bytes and
 * keeping the text under one key in private shared preferences. getAccount undoes storageAccount's
 * steps in reverse, and both log failures instead of throwing.
 */
package com.pelrotia.vantop.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.inject.Inject;
import com.pelrotia.vantop.models.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import roboguice.util.Ln;

/**
 * Persists the logged-in UserAccount, Java-serialized into the "account" preferences.
 */
public class PreferencesController {
    private static final String PREFS = "account";
    private static final String KEY_ACCOUNT = "account";
    private final SharedPreferences prefs;

    @Inject
    public PreferencesController(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored account, or a new empty one when none is stored or it can't be read.
     */
    public UserAccount getAccount() {
        String stored = prefs.getString(KEY_ACCOUNT, null);
        if (stored != null) {
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.DEFAULT)));
                try {
                    // A stored object of another type throws ClassCastException here, which the
                    // catch below turns into an empty account.
                    return (UserAccount) in.readObject();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                // Bad Base64, an incompatible class or a wrong type all end here; the stored text
                // stays as it is.
                Ln.e(e);
            }
        }
        return new UserAccount();
    }

    public void storageAccount(UserAccount account) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(account);
            // Closing first flushes the object stream's buffer; otherwise toByteArray could miss
            // the last bytes.
            out.close();
            // commit writes synchronously on the calling thread.
            prefs.edit().putString(KEY_ACCOUNT, Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT)).commit();
        } catch (Exception e) {
            Ln.e(e);
        }
    }
}
