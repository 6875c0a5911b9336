/*
 * Tests the accounts screen under Robolectric. It checks the saved accounts' rows with their
 * initials, colour, quota text, and a progress holder hidden for synced accounts. It also checks
 * the floating button that shows and hides three action buttons and its offline snackbar. Last
 * comes the OneDrive action, which logs a hit under tag GAv4 and shows a not-integrated message.
 * DropboxTest reuses findText and findProgressHolder.
 */
package com.dalnovan.cloud.gravity.gravity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.daimajia.numberprogressbar.NumberProgressBar;
import com.dalnovan.cloud.gravity.core.CloudAccount;
import com.dalnovan.cloud.gravity.core.CloudAccountModel;
import com.dalnovan.cloud.gravity.core.SyncStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CloudProviderActivityTest {

    /**
     * Builds an account without saving it; the colour is a "#RRGGBB" string that the row paints
     * behind the initials.
     */
    static CloudAccount account(String user, String provider, String colour, long given, long used, SyncStatus status) {
        CloudAccount account = new CloudAccount(user, provider);
        account.setIconColor(colour);
        account.setQuotaGiven(given);
        account.setQuotaUsed(used);
        account.setStatus(status);
        return account;
    }

    static TextView findText(View view, String text) {
        // Matches only a TextView whose whole text equals the given one; the tests treat a null
        // result as not found.
        return Start.find(view, TextView.class, textView -> text.contentEquals(textView.getText()));
    }

    @Test
    public void listsTheSavedAccounts() {
        CloudAccountModel model = new CloudAccountModel(RuntimeEnvironment.getApplication());
        // Sizes are in binary units: 15 × 2^30 bytes is 15 GB and 2 × 2^20 is 2 MB, matching the
        // row text checked below.
        model.save(account("alice@example.com", "google_drive", "#3F51B5", 15L << 30, 2L << 20, SyncStatus.PENDING));
        // The second save of the same account updates it: only then is its status stored.
        model.save(account("alice@example.com", "google_drive", "#3F51B5", 15L << 30, 2L << 20, SyncStatus.SYNCED));
        // 512 × 2^10 bytes is 512 KB and 2 × 2^30 is 2 GB; bob is saved only once, so he stays
        // PENDING.
        model.save(account("bob@example.com", "dropbox", "#009688", 2L << 30, 512L << 10, SyncStatus.PENDING));

        CloudProviderActivity activity = Robolectric.buildActivity(CloudProviderActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvAccounts);
        // Polls until both rows exist rather than assuming they are laid out by setup().
        Waits.until(() -> list.getChildCount() == 2);

        View alice = list.getChildAt(0);
        TextView initials = findText(alice, "al");
        assertNotNull(findText(alice, "alice@example.com"));
        assertNotNull(initials);
        assertEquals(Color.parseColor("#3F51B5"),
                ((GradientDrawable) initials.getBackground()).getColor().getDefaultColor());
        assertNotNull(findText(alice, "2 MB used from 15 GB"));
        View bob = list.getChildAt(1);
        assertNotNull(findText(bob, "bob@example.com"));
        assertNotNull(findText(bob, "512 KB used from 2 GB"));

        // The progress holder is hidden for alice, whose SYNCED status was stored by the update,
        // and shown for the PENDING bob.
        assertEquals(View.GONE, findProgressHolder(alice).getVisibility());
        assertEquals(View.VISIBLE, findProgressHolder(bob).getVisibility());
    }

    static View findProgressHolder(View row) {
        // The holder is the parent view of the row's NumberProgressBar.
        return (View) Start.find(row, NumberProgressBar.class, any -> true).getParent();
    }

    @Test
    public void theButtonOpensAndClosesItsActions() {
        CloudProviderActivity activity = Robolectric.buildActivity(CloudProviderActivity.class).setup().get();
        View fab = activity.findViewById(R.id.fab);
        int[] actions = {R.id.fab_action_1, R.id.fab_action_2, R.id.fab_action_3};

        // The first click shows all three actions at once, with no waiting needed.
        fab.performClick();
        for (int id : actions) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        fab.performClick();
        // They slide back behind the button, then hide.
        Waits.until(() -> java.util.Arrays.stream(actions).allMatch(id -> activity.findViewById(id).getVisibility() == View.INVISIBLE));
    }

    @Test
    public void offlineTheButtonShowsItsSnackbarInstead() {
        CloudProviderActivity activity = Robolectric.buildActivity(CloudProviderActivity.class).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app takes the device to be offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        activity.findViewById(R.id.fab).performClick();
        Waits.until(() -> findText(activity.getWindow().getDecorView(),
                "Network connection is not available at the moment.") != null);
        // Offline, the actions stay at their initial INVISIBLE state.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fab_action_1).getVisibility());
    }

    @Test
    public void addOneDriveRecordsTheIntentAndSaysItIsNotIntegrated() {
        CloudProviderActivity activity = Robolectric.buildActivity(CloudProviderActivity.class).setup().get();
        // The actions must be opened first, before action 3 can be clicked.
        activity.findViewById(R.id.fab).performClick();

        activity.findViewById(R.id.fab_action_3).performClick();

        Waits.until(() -> findText(activity.getWindow().getDecorView(),
                "Ops! OneDrive has not yet been integrated. Sorry.") != null);
        // The hit is seen only in the log under tag GAv4, and it must carry the UnmetIntentToAdd
        // action, the OneDrive label and the tracker id.
        assertTrue(ShadowLog.getLogsForTag("GAv4").stream().anyMatch(log ->
                log.msg.contains("&ea=UnmetIntentToAdd") && log.msg.contains("&el=OneDrive")
                        && log.msg.contains("&tid=UA-00000000-0")));
    }
}
