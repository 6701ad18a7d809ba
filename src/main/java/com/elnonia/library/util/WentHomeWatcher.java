/*
 * Tracks whether the user left the app through the Home key or the recent-apps screen, by
 * listening for the close-system-dialogs broadcast. startListening clears the flag and registers
 * one non-exported receiver. The receiver sets the flag when the broadcast's reason extra names
 * Home or recent apps, and stopListening unregisters it. The flag keeps its value after
 * stopListening, so callers can still read it; the next startListening resets it.
 */
package com.elnonia.library.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.concurrent.atomic.AtomicBoolean;

public class WentHomeWatcher
{
    private final Context                           _context;
    /**
     * Atomic because onReceive writes it on the broadcast delivery thread, while getDidUserGoHome
     * may be read from another thread.
     */
    private final AtomicBoolean                     _userWentHomeAtomic       = new AtomicBoolean(false);
    /**
     * Non-null only while registered; a non-null value also means _context was non-null when it
     * was registered.
     */
    private       CloseSystemDialogBroadcastReceiver _receiver;

    private WentHomeWatcher(Context context)
    {
        _context = context;
    }

    public static WentHomeWatcher create(Context context)
    {
        return new WentHomeWatcher(context);
    }

    private void setUserWentHome(boolean userWentHome)
    {
        _userWentHomeAtomic.set(userWentHome);
    }

    public boolean getDidUserGoHome()
    {
        return _userWentHomeAtomic.get();
    }

    public void startListening()
    {
        Log.d("BLING", "StartListening()");

        if (_context != null)
        {
            // Reset on every start, even when a receiver is already registered, so a second start
            // discards an earlier Home event.
            setUserWentHome(false);

            // Stops the same watcher from registering twice.
            if (_receiver == null)
            {
                try
                {
                    IntentFilter homeIntentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                    _receiver = new CloseSystemDialogBroadcastReceiver();
                    ContextCompat.registerReceiver(_context, _receiver, homeIntentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
                }
                catch (Exception e)
                {
                    Log.e("BLING", "Failed to register home button receiver: " + e.getMessage());
                    // Cleared so that stopListening does not unregister a receiver that never got
                    // registered, and a later start can try again.
                    _receiver = null;
                }
            }
        }
        else
        {
            Log.e("BLING", "Context is null! Cannot start listening for home button presses");
        }
    }

    public void stopListening()
    {
        Log.d("BLING", "StopListening()");

        if (_receiver != null)
        {
            try
            {
                // No null check is needed here, since a receiver is only created when _context is
                // non-null.
                _context.unregisterReceiver(_receiver);
            }
            catch (Exception e)
            {
                Log.e("BLING", "Failed to unregister home button receiver: " + e.getMessage());
            }
            finally
            {
                // Done in finally so the watcher returns to the unregistered state even if
                // unregistering throws.
                _receiver = null;
            }
        }
    }

    /**
     * Declared as an inner class so onReceive can set the enclosing watcher's flag.
     */
    public class CloseSystemDialogBroadcastReceiver extends BroadcastReceiver
    {
        private static final String SYSTEM_DIALOG_REASON_GLOBAL_ACTIONS = "globalactions";
        private static final String SYSTEM_DIALOG_REASON_HOME_KEY       = "homekey";
        private static final String SYSTEM_DIALOG_REASON_KEY            = "reason";
        private static final String SYSTEM_DIALOG_REASON_RECENT_APPS    = "recentapps";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action != null)
            {
                if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))
                {
                    String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);

                    if (reason != null)
                    {
                        Log.d("BLING", "action:" + action + ", reason:" + reason);

                        // Only these two reasons set the flag; "globalactions" and any other
                        // reason leave it unchanged. The flag is never set back to false here.
                        if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY) ||
                            reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS))
                        {
                            setUserWentHome(true);

                            Log.w("BLING", "User pressed home button or opened recent apps");
                        }
                    }
                }
            }
        }
    }
}
