/*
 * Runs the app once for a person to read rather than to assert anything. It starts CloudStandIn
 * from the system-property settings and resolves the launcher activity through the package
 * manager. It builds that activity under Robolectric, waits until its first RecyclerView has a
 * view for each item, and prints one line per row: the row's non-empty texts joined by " | ". find
 * and collectTexts both walk the view tree depth first, and find stops at the first match.
 */
package com.dalnovan.cloud.gravity.gravity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import standin.CloudStandIn;

/**
 * The start command (see README): Robolectric, as the Android host, creates the manifest's
 * Application, then this starts the stand-in server of stubs/ and the manifest's launcher
 * activity, and prints what its list shows.
 * Not a test: Surefire runs it only when named (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Start {

    @Test
    public void start() throws Exception {
        CloudStandIn standIn = CloudStandIn.fromSettings().start();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> activityClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class, any -> true);
        // The tall h2000dp screen gives every row room for a view, and the wait ends when child
        // count and item count match.
        Waits.until(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());
        System.out.println("== " + activity.getTitle() + " (" + activityClass.getSimpleName() + ")");
        if (list.getChildCount() == 0) {
            System.out.println("(the list is empty)");
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            System.out.println(String.join(" | ", texts));
        }
        standIn.stop();
    }

    /** The first view of that type, in depth-first order, that the test accepts. */
    static <T extends View> T find(View view, Class<T> type, Predicate<? super T> test) {
        // The predicate sees only views of the asked type. A match at this view wins before its
        // children, and null means no match anywhere in the subtree.
        if (type.isInstance(view) && test.test(type.cast(view))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Empty text views are skipped, so a row prints only its non-empty strings, in depth-first
        // order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
