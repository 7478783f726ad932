/*
 * Robolectric tests of the account flow in the main activity: login, its validation and failure
 * messages, logout with its two confirmations, and registration. Shared helpers drive the UI as a
 * user would, clicking the drawer header and pressing dialog buttons found by their text, and wait
 * on conditions rather than fixed delays, since server answers come later. The tests check both
 * the screen and stored state, such as the controller's user data, DataHolder.mUser, the
 * preferences and the request counts read through NewsstandTest.count.
 */
package it.gear.mobilereplica;

import static org.junit.Assert.*;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.gear.mobilereplica.activities.MobileReplicaActivity;
import it.gear.mobilereplica.base.R;
import it.gear.mobilereplica.controller.MobileReplicaController;
import it.gear.mobilereplica.utils.DataHolder;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

public class AccountTest extends AppTestCase {

    /** The drawer header, then "Log in" in the registration choice: the login dialog. */
    static MaterialDialog openLogin(MobileReplicaActivity activity) {
        // When nobody is logged in the header click opens a choice dialog; its positive button
        // leads to login, its negative one to registration, as registerSendsTheAddressAndChecksIt
        // uses.
        activity.findViewById(R.id.user_login).performClick();
        press(dialogWith("Log in with your account"), DialogAction.POSITIVE);
        MaterialDialog[] login = new MaterialDialog[1];
        // The login dialog is found among the shown dialogs as a showing MaterialDialog whose
        // custom view holds the username field; if several match, the last one wins.
        waitUntil("the login dialog", () -> {
            for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof MaterialDialog && dialog.isShowing() && ((MaterialDialog) dialog).getCustomView() != null
                        && ((MaterialDialog) dialog).getCustomView().findViewById(R.id.username_edit) != null) login[0] = (MaterialDialog) dialog;
            }
            return login[0] != null;
        });
        return login[0];
    }

    static MaterialDialog login(MobileReplicaActivity activity, String user, String password) {
        MaterialDialog dialog = openLogin(activity);
        ((EditText) dialog.getCustomView().findViewById(R.id.username_edit)).setText(user);
        ((EditText) dialog.getCustomView().findViewById(R.id.password_edit)).setText(password);
        // The dialog is returned so that tests can read its error fields after the answer.
        press(dialog, DialogAction.POSITIVE);
        return dialog;
    }

    static String loginText(MobileReplicaActivity activity) {
        return ((TextView) activity.findViewById(R.id.login_text)).getText().toString();
    }

    @Test
    public void logInShowsTheWelcomeAndTheUsersProducts() {
        MobileReplicaActivity activity = start();
        // Before login the product is not owned, so its purchase button is visible; this is the
        // baseline that the login must change.
        assertEquals("Purchase button for a product not owned", View.VISIBLE, cell(activity, "Sport Weekly").findViewById(R.id.purchase_button).getVisibility());
        MaterialDialog dialog = login(activity, "mario@example.org", "secret");
        waitUntil("the welcome text", () -> loginText(activity).equals("Welcome mario@example.org"));
        assertFalse(dialog.isShowing());
        // Ownership shows as the open button once the user's products have loaded after login.
        waitUntil("the owned product to open", () -> findCell(activity, "Sport Weekly") != null
                && findCell(activity, "Sport Weekly").findViewById(R.id.button_open).getVisibility() == View.VISIBLE);
        assertEquals("mario@example.org", MobileReplicaController.getInstance().getUserData(activity)[0]);
        // the preferences keep the password encrypted, as the database does
        String kept = android.preference.PreferenceManager.getDefaultSharedPreferences(activity).getString("Password", "");
        // The stored value must be present and must not contain the clear password; an empty value
        // fails too.
        assertFalse(kept, kept.isEmpty() || kept.contains("secret"));
    }

    @Test
    public void emptyFieldsAreMarkedAndNothingIsSent() {
        MobileReplicaActivity activity = start();
        // The login request count taken before pressing proves that no request goes out for empty
        // fields.
        int logins = NewsstandTest.count("login/");
        MaterialDialog dialog = openLogin(activity);
        press(dialog, DialogAction.POSITIVE);
        // The dialog stays open and both fields carry their error text.
        assertTrue(dialog.isShowing());
        assertEquals("User name is not valid", String.valueOf(((EditText) dialog.getCustomView().findViewById(R.id.username_edit)).getError()));
        assertEquals("Password is not valid", String.valueOf(((EditText) dialog.getCustomView().findViewById(R.id.password_edit)).getError()));
        assertEquals(logins, NewsstandTest.count("login/"));
    }

    @Test
    public void aRefusedPasswordShowsTheServersMessageThenLoginFailed() {
        MobileReplicaActivity activity = start();
        MaterialDialog loginDialog = login(activity, "mario@example.org", "wrong");
        // The server's refusal comes first as its own dialog; only after it is dismissed does the
        // login dialog show the generic failure.
        press(dialogWith("Wrong user name or password."), DialogAction.POSITIVE);
        TextView error = (TextView) loginDialog.getCustomView().findViewById(R.id.error_msg);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Login failed.", error.getText().toString());
        assertEquals("Log in", loginText(activity));
    }

    @Test
    public void offlineLoginShowsTheConnectionProblem() {
        MobileReplicaActivity activity = start();
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the offline check fails before any call is made.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        MaterialDialog loginDialog = login(activity, "mario@example.org", "secret");
        press(dialogWith("Connection problem"), DialogAction.POSITIVE);
        assertEquals("Connection error.", ((TextView) loginDialog.getCustomView().findViewById(R.id.error_msg)).getText().toString());
        // The stored user name reads as the text "null" when nobody is logged in, as after logout
        // too.
        assertEquals("null", MobileReplicaController.getInstance().getUserData(activity)[0]);
    }

    @Test
    public void logOutNeedsTwoConfirmationsAndForgetsTheUser() {
        MobileReplicaActivity activity = start();
        login(activity, "mario@example.org", "secret");
        waitUntil("the welcome text", () -> loginText(activity).startsWith("Welcome"));
        logOut(activity);
        assertEquals("Log in", loginText(activity));
        // Logout also resets the in-memory user to an empty string.
        assertEquals("", DataHolder.mUser);
        assertEquals("null", MobileReplicaController.getInstance().getUserData(activity)[0]);
        // Products the user owned become purchasable again after logout.
        waitUntil("the product to be for sale again", () -> findCell(activity, "Sport Weekly") != null
                && findCell(activity, "Sport Weekly").findViewById(R.id.purchase_button).getVisibility() == View.VISIBLE);
    }

    static void logOut(MobileReplicaActivity activity) {
        activity.findViewById(R.id.user_login).performClick();
        // Two confirmations in order: first the logout question, then the warning that purchased
        // issues will be removed.
        press(dialogWith("do you want to log out?"), DialogAction.POSITIVE);
        press(dialogWith("All purchased issues will be removed"), DialogAction.POSITIVE);
    }

    /** Logs in the user who owns Sport Weekly and waits for it to open. */
    static void logInAsOwner(MobileReplicaActivity activity) {
        login(activity, "mario@example.org", "secret");
        waitUntil("the owned product to open", () -> findCell(activity, "Sport Weekly") != null
                && findCell(activity, "Sport Weekly").findViewById(R.id.button_open).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logOutAfterChangingTheOrderStillRefreshesTheNewsstand() {
        MobileReplicaActivity activity = start();
        logInAsOwner(activity);
        // The order is changed through the drawer row before logout, and the newsstand must still
        // refresh afterwards.
        drawerRow(activity, "Title");
        logOut(activity);
        waitUntil("the product to be for sale again", () -> findCell(activity, "Sport Weekly") != null
                && findCell(activity, "Sport Weekly").findViewById(R.id.purchase_button).getVisibility() == View.VISIBLE);
    }

    @Test
    public void logOutInTheLibraryShowsTheLoggedOutNewsstandWhenItIsShownAgain() {
        MobileReplicaActivity activity = start();
        logInAsOwner(activity);
        section(activity, "Library");
        logOut(activity);
        // The product list count is taken after logout, so the wait below needs a fresh list
        // request once the newsstand is shown again.
        int lists = NewsstandTest.count("productList");
        section(activity, "Newsstand");
        waitUntil("a new product list", () -> NewsstandTest.count("productList") > lists);
        // Logged out, the product shows both its preview button and a purchase button reading
        // Subscribe.
        waitUntil("the product offered again", () -> findCell(activity, "Sport Weekly") != null
                && findCell(activity, "Sport Weekly").findViewById(R.id.preview_button).getVisibility() == View.VISIBLE
                && NewsstandTest.text(findCell(activity, "Sport Weekly"), R.id.purchase_button).equals("Subscribe"));
    }

    @Test
    public void logOutOnAnEmptyBookmarksSectionKeepsItsMessage() {
        MobileReplicaActivity activity = start();
        login(activity, "mario@example.org", "secret");
        waitUntil("the welcome text", () -> loginText(activity).startsWith("Welcome"));
        section(activity, "Bookmarks and notes");
        logOut(activity);
        assertEquals("Log in", loginText(activity));
        // The empty bookmarks section keeps its message after logout.
        assertEquals("No bookmarks or notes yet.", ((TextView) activity.findViewById(R.id.empty_message)).getText().toString());
    }

    @Test
    public void registerSendsTheAddressAndChecksIt() {
        MobileReplicaActivity activity = start();
        activity.findViewById(R.id.user_login).performClick();
        press(dialogWith("Log in with your account"), DialogAction.NEGATIVE);
        MaterialDialog registration = dialogWith("Registration");
        ((EditText) registration.getCustomView().findViewById(R.id.email_edit)).setText("not an address");
        press(registration, DialogAction.POSITIVE);
        // An invalid address gets an error dialog, and the registration dialog stays open for
        // correction.
        press(dialogWith("The e-mail address is not valid."), DialogAction.POSITIVE);
        assertTrue(registration.isShowing());
        ((EditText) registration.getCustomView().findViewById(R.id.email_edit)).setText("luca@example.org");
        // the screen does not wait for the server: the outcome shows when the answer comes
        registration.getActionButton(DialogAction.POSITIVE).performClick();
        // Right after the click no success dialog is shown yet, because the screen does not wait
        // for the server; the next line looks for it afterwards.
        assertNull(showing("Registration done"));
        dialogWith("Registration done");
        // The server recorded the corrected address, so the registration request carried it.
        assertTrue(server.getRegistrations().contains("luca@example.org"));
    }
}
