/*
 * Runs the account screens end to end inside a started TopActivity against StandInServer, checking
 * dialog texts, stored credentials and the server's account map. The helpers open a fragment in
 * the test's activity, click a view or a dialog button, and wait for the next dialog, so each
 * assertion reads the dialog caused by that click. Registration requires a nickname and stores the
 * new email and the hashed default password. My page loads, rejects three bad inputs, then saves.
 * Withdrawal refuses without login; once confirmed, it removes the account, blanks the credentials
 * and ends premium.
 */
package net.obdefen.myojiCrest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obdefen.standin.StandInServer;
import net.obdefen.util.string.StringUtil;

import org.junit.Test;

/** Registration, My page and withdrawal. */
public class AccountTest extends AppTestBase {

    /**
     * Started on the first show in each test; JUnit makes a new instance for every test method, so
     * tests never share it.
     */
    TopActivity activity;

    <T extends Fragment> T show(T fragment) throws Exception {
        if (activity == null) {
            activity = startTop();
        }
        return open(activity, fragment, 500);
    }

    /** Clicks a view of the fragment, or else a button of the newest dialog, and waits for the dialog that answers. */
    void click(Fragment fragment, int id) throws Exception {
        // Captured before the click; when fragment is null, this is also the dialog whose button
        // gets pressed.
        AlertDialog before = latestDialog();
        (fragment != null ? fragment.getView().findViewById(id) : before.getButton(id)).performClick();
        awaitDialog(before);
    }

    /** My page, loaded from the server when logged in. */
    UserMyPageFragment myPage() throws Exception {
        UserMyPageFragment page = show(new UserMyPageFragment());
        // Waits until the newest dialog is no longer a showing progress dialog, that is, until the
        // load request has answered.
        await(() -> !(latestDialog() instanceof ProgressDialog && latestDialog().isShowing()));
        return page;
    }

    static void type(Fragment fragment, int id, String text) {
        ((TextView) fragment.getView().findViewById(id)).setText(text);
    }

    @Test
    public void registrationNeedsNicknameAndStoresNewAccount() throws Exception {
        UserRegistFragment regist = show(new UserRegistFragment());
        click(regist, R.id.registButton);
        assertEquals("Please input nickname.", latestDialogMessage());
        // An empty nickname sends nothing, so the account map still holds one entry.
        assertEquals(1, StandInServer.accounts().size());

        type(regist, R.id.nicknameText, "Fujiwara");
        click(regist, R.id.registButton);
        assertTrue(latestDialogMessage().startsWith("Registration is finished."));
        String email = stored(R.string.email);
        assertTrue(email, email.matches("[0-9a-f]{8}-[0-9a-f]{3}@surnames\\.example"));
        assertEquals(StringUtil.encryptionPassword("DEFAULT_PASSWORD"), stored(R.string.hashedPassword));
        // A successful registration adds exactly one account, keyed by the stored email.
        assertEquals(2, StandInServer.accounts().size());
        assertEquals("Fujiwara", StandInServer.accounts().get(email).get("NICKNAME"));
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof JoinPremiumFragment);

        // With credentials now stored, opening registration again is refused, and OK also leads to
        // JoinPremiumFragment.
        show(new UserRegistFragment());
        assertEquals("You are already registered.", latestDialogMessage());
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof JoinPremiumFragment);
    }

    @Test
    public void myPageShowsEditsAndSavesAccount() throws Exception {
        myPage();
        // With no stored credentials, My page only shows the login notice.
        assertEquals("My Page needs app login. Please use after login.", latestDialogMessage());

        storeLogin(DEMO, DEMO_HASH);
        UserMyPageFragment page = myPage();
        assertEquals(DEMO, text(page, R.id.emailText));
        assertEquals("Demo", text(page, R.id.nicknameText));
        Spinner age = page.getView().findViewById(R.id.age_spinner);
        Spinner job = page.getView().findViewById(R.id.job_spinner);
        assertEquals("30's", age.getSelectedItem());
        assertTrue(((RadioButton) page.getView().findViewById(R.id.radio0)).isChecked());
        assertEquals("その他", job.getSelectedItem());
        CheckBox mail = page.getView().findViewById(R.id.mailCheckBox);
        assertTrue(mail.isChecked());

        type(page, R.id.passwordText, "kiri-mon");
        type(page, R.id.passwordConfirmText, "kiri-mon2");
        // Each click fixes one error, so the next check's message shows: mismatched passwords
        // first, then a malformed email, then an address already in use.
        click(page, R.id.updateButton);
        assertEquals("Please input same password.", latestDialogMessage());
        type(page, R.id.passwordConfirmText, "kiri-mon");
        type(page, R.id.emailText, "tachibana.example.com");
        click(page, R.id.updateButton);
        assertEquals("This email address is incorrect.", latestDialogMessage());
        Map<String, String> other = new ConcurrentHashMap<String, String>();
        other.put("EMAIL", "taken@example.com");
        // Putting another account under this address makes the update refuse it.
        StandInServer.accounts().put("taken@example.com", other);
        type(page, R.id.emailText, "taken@example.com");
        click(page, R.id.updateButton);
        assertTrue(latestDialogMessage().startsWith("This email address can not use here."));

        type(page, R.id.emailText, "tachibana@example.com");
        type(page, R.id.nicknameText, "Tachibana");
        // Age index 5 is saved as "50", job index 2 as "03", the second radio as SEX "1", and the
        // unchecked mail box as "0"; the assertion below joins these with bars.
        age.setSelection(5);
        ((RadioButton) page.getView().findViewById(R.id.radio1)).setChecked(true);
        job.setSelection(2);
        mail.setChecked(false);
        click(page, R.id.updateButton);
        assertEquals("User informations updated.", latestDialogMessage());
        // The update moves the account: the old key is gone and the new email becomes the key.
        assertNull(StandInServer.accounts().get(DEMO));
        Map<String, String> saved = StandInServer.accounts().get("tachibana@example.com");
        assertEquals("Tachibana|50|1|03|0", saved.get("NICKNAME") + "|" + saved.get("AGE") + "|" + saved.get("SEX")
                + "|" + saved.get("JOB") + "|" + saved.get("EMAILVALIDFLG"));
        assertEquals("tachibana@example.com", stored(R.string.email));
        assertEquals(StringUtil.encryptionPassword("kiri-mon"), stored(R.string.hashedPassword));
        // The success dialog's neutral button returns to TopFragment.
        clickLatest(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(shown(activity) instanceof TopFragment);

        // The stored credentials log in: My page loads the saved data with them.
        page = myPage();
        assertEquals("tachibana@example.com", text(page, R.id.emailText));
        assertEquals("Tachibana", text(page, R.id.nicknameText));
        assertFalse(((CheckBox) page.getView().findViewById(R.id.mailCheckBox)).isChecked());
    }

    @Test
    public void withdrawalNeedsLoginAndDeletesAccount() throws Exception {
        show(new UserUnregistFragment());
        assertEquals("You are not login.", latestDialogMessage());

        premiumMember();
        UserUnregistFragment unregist = show(new UserUnregistFragment());
        click(unregist, R.id.unregistButton);
        assertEquals("Your account will be deleted. Are you sure?", latestDialogMessage());
        // With null as the fragment, click presses the confirm dialog's Withdraw button and waits
        // for the dialog that handleMessage shows.
        click(null, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Withdrawal completed.", latestDialogMessage());
        assertNull(StandInServer.accounts().get(DEMO));
        assertEquals("", stored(R.string.email));
        assertEquals("", stored(R.string.hashedPassword));
        // Withdrawal also resets the application's premium flag to "0".
        assertEquals("0", app().isPremium);
        clickLatest(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(activity) instanceof TopFragment);
    }
}
