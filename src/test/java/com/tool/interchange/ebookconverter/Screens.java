package com.tool.interchange.ebookconverter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: starts screens the way the system does, and lets the worker
 * threads and the delayed messages of the main looper run.
 */
final class Screens {
    private Screens() {
    }

    /** Runs the main looper, advancing its clock, until the condition holds. */
    static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 180_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The launcher's intent, as the phone's home screen sends it. */
    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /** Starts MainActivity with the intent and waits until its first load has built the lists. */
    static ActivityController<MainActivity> startMain(Intent intent) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        waitUntil(() -> ((ListView) activity.findViewById(R.id.MFileList)).getAdapter() != null);
        return controller;
    }

    static ActivityController<MainActivity> startMain() {
        return startMain(launcherIntent());
    }

    /** Builds the activity that the screen started last, with that intent. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("not started: " + type.getSimpleName());
        }
        return Robolectric.buildActivity(type, next).setup();
    }

    /** Waits until the progress dialog that the last action showed is dismissed. */
    static void waitForProgress() {
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil(() -> !progress.isShowing());
    }

    /** Taps row position of the list, as a finger on the row does. */
    static void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps the view id inside row position of the list, such as its action button. */
    static void tapInRow(ListView list, int position, int id) {
        list.getAdapter().getView(position, null, list).findViewById(id).performClick();
    }

    /** Taps the view id in the dialog shown last, such as an item of an action sheet. */
    static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a button of the alert dialog shown last. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** How many files this process holds open. */
    static int openFiles() {
        return new File("/proc/self/fd").list().length;
    }

    /**
     * Waits for the screen's worker thread to end, without running the main looper, and tells
     * whether the list still counts as many rows as its adapter, as ListView requires when it
     * next lays out.
     */
    static boolean listInStepAfterWorker(Activity screen, String threadField, ListView list) {
        try {
            Field field = screen.getClass().getDeclaredField(threadField);
            field.setAccessible(true);
            ((Thread) field.get(screen)).join();
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new AssertionError(e);
        }
        return list.getCount() == list.getAdapter().getCount();
    }

    /** Copies an example book of the app's assets to a file. */
    static File exampleBook(String asset, File to) {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("example/" + asset)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return to;
    }

    /** The texts of row position, as its adapter binds it. */
    static List<String> row(ListView list, int position) {
        View view = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView && !(view instanceof android.widget.Button)) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
