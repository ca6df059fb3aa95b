package com.ixlalin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privaza.gp.june.all.dialog.PhotoPickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import backend.BackendStandIn;
import support.FreshSandbox;
import support.Game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(FreshSandbox.class)
public class DialogsAndIconsTest {
    private BackendStandIn backend;

    private Activity start() throws Exception {
        backend = Game.backend();
        Activity activity = Game.activity();
        IxlaLinApi.init(activity);
        // Settles so the start-up work is done before a test acts.
        Game.settle();
        return activity;
    }

    /** Stops System.exit, which ends the game's process, and tells whether it was called. */
    private static boolean exits(Runnable action) {
        // Kept so the finally block can restore it; otherwise every later test would run with exit
        // refused.
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            // Every other permission check passes, so only System.exit is refused.
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                // This exception unwinds out of action.run() and is caught below as the sign that
                // exit was called.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            return false;
        } catch (SecurityException exited) {
            return true;
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static ViewGroup content(Activity activity) {
        return activity.findViewById(android.R.id.content);
    }

    @Test
    public void toastInAllForms() throws Exception {
        start();
        IxlaLinApi.toast("one");
        IxlaLinApi.toast("two", "t");
        IxlaLinApi.toast("three", "t", 1);
        IxlaLinApi.toast("four", "t", "q");
        // Toasts may be posted rather than shown at once, so this waits. Each of the four forms
        // gives one toast, and the last one shown is "four".
        assertTrue(Game.waitFor(() -> ShadowToast.shownToastCount() == 4));
        assertEquals("four", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alertDialogShowsTheMessageAndATapDismissesIt() throws Exception {
        Activity activity = start();
        IxlaLinApi.showAlertDialog("ad_config_xiajia missing");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The list id is looked up by name at run time.
        ListView list = dialog.findViewById(PhotoPickerDialog.getResourceId(activity, "dialog_lv", "id"));
        // The shadow ListView has no child views until they are populated, so getChildAt(0) needs
        // this call first.
        shadowOf(list).populateItems();
        TextView item = (TextView) list.getChildAt(0);
        assertEquals("ad_config_xiajia missing", item.getText().toString());
        shadowOf(list).performItemClick(0);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void exitDialogOkSendsTheExitLogAndEndsTheGame() throws Exception {
        Activity activity = start();
        IxlaLinApi.showExitDialog(activity, "Quit?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getMessage());
        assertTrue(exits(() -> {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs the posted work, including finish and exit, while the exit guard is still in
            // place.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
        // send_type 2 is the exit log. The start log uses send_type 1.
        assertTrue(Game.waitFor(() -> !Game.received(backend, "POST /stats/Log/statInitTime {\"send_type\":2").isEmpty()));
    }

    @Test
    public void exitDialogCancelKeepsTheGame() throws Exception {
        Activity activity = start();
        IxlaLinApi.showExitDialog(activity, "Quit?");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(exits(() -> {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }));
        assertFalse(activity.isFinishing());
        // Settles before checking for absence, so that a late exit log would have been caught.
        Game.settle();
        assertTrue(Game.received(backend, "{\"send_type\":2").isEmpty());
    }

    @Test
    public void closeAppEndsTheGame() throws Exception {
        Activity activity = start();
        IxlaLinApi.showExitDialog(activity, "Quit?");
        assertTrue(exits(() -> {
            IxlaLinApi.closeApp();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeAppWithoutTheExitDialogEndsTheGame() throws Exception {
        Activity activity = start();
        assertTrue(exits(() -> {
            IxlaLinApi.closeApp();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void floatIconShowsAfterItsDelayAndHides() throws Exception {
        // No init or backend is needed for the float icon, so start() is not called.
        Activity activity = Game.activity();
        int before = content(activity).getChildCount();
        IxlaLinApi.showIcon(activity, 500, 120, android.R.drawable.star_on, 96, true);
        // Nothing is added at once. The icon only appears later, after its delay.
        assertEquals(before, content(activity).getChildCount());
        assertTrue(Game.waitFor(() -> content(activity).getChildCount() == before + 1));
        ImageView icon = (ImageView) content(activity).getChildAt(before);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) icon.getLayoutParams();
        assertEquals(96, params.width);
        assertEquals(120, params.topMargin);
        assertTrue(icon.getAnimation() != null);
        IxlaLinApi.hiddenIcon();
        // hiddenIcon removes the view at once, with no wait, unlike hiddenVideoIcon below.
        assertEquals(before, content(activity).getChildCount());
    }

    @Test
    public void videoIconAnswersClicksInsideItOnly() throws Exception {
        Activity activity = start();
        int before = content(activity).getChildCount();
        // With 100, 200, 80, 60, the point (150, 230) is inside. x = 90 lies left of 100, and y =
        // 261 lies below 200 + 60 = 260.
        IxlaLinApi.showVideoIcon("p", "c", 100, 200, 80, 60, false);
        assertTrue(Game.waitFor(() -> content(activity).getChildCount() == before + 1));
        assertEquals("Video", ((TextView) content(activity).getChildAt(before)).getText().toString());
        assertTrue(IxlaLinApi.checkVideoIconClick(150, 230));
        assertFalse(IxlaLinApi.checkVideoIconClick(90, 230));
        assertFalse(IxlaLinApi.checkVideoIconClick(150, 261));
        IxlaLinApi.hiddenVideoIcon();
        assertTrue(Game.waitFor(() -> content(activity).getChildCount() == before));
        // Once hidden, a point that was inside no longer counts.
        assertFalse(IxlaLinApi.checkVideoIconClick(150, 230));
    }
}
