/*
 * Runs each user-visible job through the app's own screens under Robolectric, against the in-JVM
 * Backend. Before each test the backend is seeded with SEED once its DATE placeholders are
 * replaced, and after each test it is stopped. The helpers drive everything else: launchApp fakes
 * a signed-in token and starts AppActivity as MainActivity would, and waitFor pumps the main
 * looper while the background requests finish. texts flattens visible text so that whole screens
 * can be compared as strings. Tests read the screens and, for writes, backend.data, and some hold
 * the backend's monitor to freeze its answers.
 */
package com.md2.wallpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import backend.Backend;

import com.facebook.AccessToken;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** One test a job of the app, run through its own screens against the backend replacement of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * One day in seconds, the unit of the seed's dates; where milliseconds are needed it is
     * multiplied by 1000.
     */
    static final long DAY = 24 * 60 * 60;
    /** Alice (1001) hosts party 1, has accepted party 3 and is invited to parties 2 and 4; David has nothing. */
    static final String SEED = """
            {"me": "1001",
             "users": {"1001": {"name": "Alice", "friends": ["1002", "1003"]}, "1002": {"name": "Bruno", "friends": []},
                       "1003": {"name": "Chloé", "friends": []}, "1004": {"name": "David", "friends": []}},
             "soirees": [
               {"id": 1, "nom": "Crémaillère", "adresse": "3 rue des Lilas", "date": DATE, "hote": "1001", "categories": ["Musique"]},
               {"id": 2, "nom": "Anniversaire", "adresse": "8 place Bellecour", "date": DATE, "hote": "1002", "categories": []},
               {"id": 3, "nom": "Jeux", "adresse": "1 quai Saint-Vincent", "date": DATE, "hote": "1003", "categories": []},
               {"id": 4, "nom": "Karaoké", "adresse": "5 rue Mercière", "date": DATE, "hote": "1003", "categories": []}],
             "invitations": [{"soiree": 2, "user": "1001", "etat": "attente"}, {"soiree": 3, "user": "1001", "etat": "accepte"},
                             {"soiree": 4, "user": "1001", "etat": "attente"}]}""";
    /**
     * Ten days and one hour ahead; the card assertions below expect the text 10 for this date.
     */
    static final long DATE = System.currentTimeMillis() / 1000 + 10 * DAY + 3600;

    Backend backend;

    @Before
    public void startBackend() throws Exception {
        // The seed holds the bare word DATE where a number goes, so only after this replacement is
        // it valid JSON.
        backend = Backend.start(SEED.replace("DATE", String.valueOf(DATE)));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until done holds, while the app's requests go on in the background. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 10 ms, about ten seconds plus idling time; the final assertTrue
        // fails the test if the condition never held.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The texts shown under a view, one line each. */
    static String texts(View view) {
        // Any TextView, Buttons included, gives its trimmed text even when hidden. Only ViewGroups
        // that are not VISIBLE are skipped. A card thus gives e.g. "Jeux\nAdresse : 1 quai
        // Saint-Vincent\nChloé\n10\n".
        if (view instanceof TextView) return ((TextView) view).getText().toString().trim() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    /** The main screen of a signed-in user, as MainActivity starts it. */
    static AppActivity launchApp(String user) {
        // The token expires one day later (DAY * 1000 ms), so it is valid for the whole test.
        AccessToken.setCurrentAccessToken(new AccessToken("token", user, new Date(System.currentTimeMillis() + DAY * 1000)));
        return Robolectric.buildActivity(AppActivity.class, new Intent().putExtra("id_user", user)).setup().get();
    }

    static AppActivity openApp(String user) throws InterruptedException {
        AppActivity app = launchApp(user);
        // The loading overlay going to GONE is the sign that the party list answer has been
        // handled.
        waitFor(() -> app.findViewById(R.id.loading).getVisibility() == View.GONE);
        return app;
    }

    static LinearLayout cards(Activity app) {
        return app.findViewById(R.id.data);
    }

    @Test
    public void signInOpensTheMainScreenWithTheUsersId() throws Exception {
        AccessToken.setCurrentAccessToken(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.login_button).performClick();
        // The test waits for the SDK to set a token; the expected id 1001 is the seed's "me".
        waitFor(() -> AccessToken.getCurrentAccessToken() != null);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("1001", started.getStringExtra("id_user"));
    }

    @Test
    public void theListShowsOneCardPerPartyAfterLoading() throws Exception {
        AppActivity app;
        // Backend.handle computes every answer inside synchronized (this), so holding this monitor
        // keeps each request waiting and the overlay can be seen before any reply.
        synchronized (backend) { // the backend answers nothing while the test holds it
            app = launchApp("1001");
            assertEquals(View.VISIBLE, app.findViewById(R.id.loading).getVisibility());
        }
        waitFor(() -> app.findViewById(R.id.loading).getVisibility() == View.GONE);

        // User 1001 hosts party 1 and has accepted party 3; parties 2 and 4 are only pending, so
        // the list gives exactly two cards.
        assertEquals(2, cards(app).getChildCount());
        assertEquals("Crémaillère\nAdresse : 3 rue des Lilas\nAlice\n10\n", texts(cards(app).getChildAt(0)));
        assertEquals("Jeux\nAdresse : 1 quai Saint-Vincent\nChloé\n10\n", texts(cards(app).getChildAt(1)));

        // After stop, the proxy port is closed and every request fails, yet the overlay must still
        // be hidden.
        backend.stop(); // no answer at all: the loading overlay still goes
        AppActivity offline = launchApp("1001");
        waitFor(() -> offline.findViewById(R.id.loading).getVisibility() == View.GONE);
    }

    @Test
    public void theMenuButtonTogglesMenuBlurAndFriends() throws Exception {
        AppActivity app = openApp("1001");
        View button = app.findViewById(R.id.btn_menu);
        // All three panels must switch together, to VISIBLE on the first click and INVISIBLE on
        // the second.
        int[] panels = {R.id.menu, R.id.blurEffect, R.id.scrollFriends};

        button.performClick();
        for (int panel : panels) assertEquals(View.VISIBLE, app.findViewById(panel).getVisibility());
        button.performClick();
        for (int panel : panels) assertEquals(View.INVISIBLE, app.findViewById(panel).getVisibility());
    }

    @Test
    public void theFriendsBarGetsOnePicturePerFriend() throws Exception {
        AppActivity app = openApp("1001");
        LinearLayout friends = app.findViewById(R.id.friendsBar);
        // User 1001 has two friends in the seed, 1002 and 1003, hence two pictures.
        waitFor(() -> friends.getChildCount() == 2);

        backend.stop(); // a picture the Graph can't give: no crash and no picture
        app.setFriendProfilPicture(1002L);
        // The pause lets the failed fetch run, and the idle then delivers anything it posted, so
        // an extra child would show up before the count is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, friends.getChildCount());
    }

    @Test
    public void invitationsAreCountedAcceptedAndRefused() throws Exception {
        AppActivity app = openApp("1001");
        TextView button = app.findViewById(R.id.btn_invitation);
        LinearLayout invite = app.findViewById(R.id.invite);
        // The two pending invitations are parties 2 and 4, which the button shows as a count.
        waitFor(() -> invite.getChildCount() == 2);
        assertEquals("Invitations (2)", button.getText().toString());
        button.performClick();
        assertEquals(View.VISIBLE, app.findViewById(R.id.scrollInvitation).getVisibility());

        ViewGroup anniversaire = (ViewGroup) invite.getChildAt(0);
        assertTrue(texts(anniversaire).startsWith("Anniversaire\n"));
        // Child 3 of an invitation row accepts: party 2 then joins the list (three cards) and the
        // count drops to 1.
        anniversaire.getChildAt(3).performClick();
        waitFor(() -> cards(app).getChildCount() == 3);
        assertTrue(texts(cards(app)).contains("Anniversaire\nAdresse : 8 place Bellecour\nBruno"));
        assertEquals("Invitations (1)", button.getText().toString());

        ((ViewGroup) invite.getChildAt(0)).getChildAt(0).performClick();
        // Child 0 refuses, and the row disappears at once, before the backend answers. With no
        // rows left the button loses its count, and the wait then checks the stored state
        // "refuse".
        assertEquals(0, invite.getChildCount());
        assertEquals("Invitations", button.getText().toString());
        waitFor(() -> backend.data.toString().contains("{\"soiree\":4,\"user\":\"1001\",\"etat\":\"refuse\"}"));
    }

    @Test
    public void aUserWithoutInvitationsKeepsThePlainButton() throws Exception {
        TextView button;
        synchronized (backend) {
            // The text is cleared while the backend is frozen, so the "Invitations" awaited below
            // must come from handling the empty answer for user 1004.
            button = launchApp("1004").findViewById(R.id.btn_invitation);
            button.setText("");
        }
        waitFor(() -> button.getText().toString().equals("Invitations"));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void aNewPartyWithItsCategoriesIsSentAndTheListReloads() throws Exception {
        AppActivity app = openApp("1001");
        app.findViewById(R.id.btn_add_soiree).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        addSoiree add = Robolectric.buildActivity(addSoiree.class, intent).setup().get();

        ((EditText) add.findViewById(R.id.editText_nomSoiree)).setText("Pique-nique");
        ((EditText) add.findViewById(R.id.editText_adresseSoiree)).setText("Parc de la Tête d'Or");
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 20);
        ((DatePicker) add.findViewById(R.id.datePicker_dateSoiree)).updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        LinearLayout categories = add.findViewById(R.id.linearLayoutContCategorie);
        add.findViewById(R.id.addCategorie).performClick();
        add.findViewById(R.id.addCategorie).performClick();
        ((EditText) ((ViewGroup) categories.getChildAt(0)).getChildAt(0)).setText("Barbecue");
        ((EditText) ((ViewGroup) categories.getChildAt(1)).getChildAt(0)).setText("Rien");
        // The xxhdpi qualifier gives density 3, so a size converted from dp twice would be off by
        // that factor and fail here.
        float size = add.getResources().getDimension(R.dimen.soiree_nom) * 1.5f; // in pixels, scaled once for the screen
        assertEquals(size, ((EditText) ((ViewGroup) categories.getChildAt(0)).getChildAt(0)).getTextSize(), 0.01f);
        ((ViewGroup) categories.getChildAt(1)).getChildAt(1).performClick();
        // The second category row's child 1 was clicked just before, and only "Barbecue" must
        // reach the backend, so that control removes its row.
        add.findViewById(R.id.envoyer).performClick();
        waitFor(add::isFinishing);

        // Index 4 is the fifth party, the one created after the four seeded ones.
        JSONObject party = backend.data.getJSONArray("soirees").getJSONObject(4);
        assertEquals("Pique-nique", party.getString("nom"));
        assertEquals("Parc de la Tête d'Or", party.getString("adresse"));
        assertEquals("1001", party.getString("hote"));
        assertEquals("[\"Barbecue\"]", party.getJSONArray("categories").toString());
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(party.getLong("date") * 1000);
        // Only the day is compared, because the party is sent as a date without a time.
        assertEquals(next.get(Calendar.DAY_OF_YEAR), date.get(Calendar.DAY_OF_YEAR));

        // Any result returned to the main screen triggers a reload, a cancelled one included.
        shadowOf(app).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> cards(app).getChildCount() == 3);
        assertTrue(texts(cards(app)).contains("Pique-nique\n"));
    }

    @Test
    public void anEmptyNameOrAFailureKeepsTheNewPartyScreenOpenAndRetourClosesIt() throws Exception {
        // Sending with an empty name gets "false" from the backend: the screen stays open and no
        // party is added (still 4).
        addSoiree add = Robolectric.buildActivity(addSoiree.class, new Intent().putExtra("id_user", "1001")).setup().get();
        add.findViewById(R.id.envoyer).performClick();
        Dialog sending = ShadowDialog.getLatestDialog();
        waitFor(() -> !sending.isShowing());
        assertFalse(add.isFinishing());
        assertEquals(4, backend.data.getJSONArray("soirees").length());

        backend.stop(); // categories that can't be sent: the screen stays and says so
        // Sends categories for party 1 while the backend is down; a dialog still showing after the
        // sending one closes is the error message.
        add.ajoutez_categorie(1);
        Dialog sendingCategories = ShadowDialog.getLatestDialog();
        waitFor(() -> !sendingCategories.isShowing());
        assertFalse(add.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        add.findViewById(R.id.retour).performClick();
        assertTrue(add.isFinishing());
    }

    @Test
    public void aCardOpensThePartyPage() throws Exception {
        AppActivity app = openApp("1001");
        cards(app).getChildAt(0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The party id travels as a string extra.
        assertEquals("1", intent.getStringExtra("id_soiree"));
        soiree page = Robolectric.buildActivity(soiree.class, intent).setup().get();
        TextView name = page.findViewById(R.id.nom_soiree);
        waitFor(() -> name.getText().length() > 0);

        // Same pattern as the party page, in the default locale and zone, so both sides agree on
        // the day.
        String date = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new Date(DATE * 1000));
        // Whole page in order: name, address with its resource prefix, host, date, each category,
        // then the Retour button.
        assertEquals("Crémaillère\nAdresse : 3 rue des Lilas\nAlice\n" + date + "\nMusique\nRetour\n", texts(page.findViewById(android.R.id.content)));

        page.findViewById(R.id.retour).performClick();
        assertTrue(page.isFinishing());
        // The name is changed straight in the backend's data, so only a fresh request can bring it
        // to the list.
        backend.data.getJSONArray("soirees").getJSONObject(0).put("nom", "Crémaillère (complet)");
        shadowOf(app).receiveResult(intent, Activity.RESULT_CANCELED, null);
        waitFor(() -> texts(cards(app)).startsWith("Crémaillère (complet)\n"));
    }

    @Test
    public void logoutAndBackSignOut() throws Exception {
        AppActivity app = openApp("1001");
        app.findViewById(R.id.logout).performClick();
        // Logout both clears the Facebook token and finishes the main screen.
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(app.isFinishing());

        AppActivity again = openApp("1001");
        // The back button must sign out in the same way as logout.
        again.onBackPressed();
        assertNull(AccessToken.getCurrentAccessToken());
        assertTrue(again.isFinishing());
    }

    @Test
    public void popUpShowsTheMessageAndOkClosesIt() throws Exception {
        AppActivity app = openApp("1001");
        addSoiree add = Robolectric.buildActivity(addSoiree.class, new Intent().putExtra("id_user", "1001")).setup().get();
        app.popUp("Soirée enregistrée");
        Dialog first = ShadowDialog.getLatestDialog();
        add.popUp("Nom manquant");
        Dialog second = ShadowDialog.getLatestDialog();

        for (Dialog dialog : new Dialog[] {first, second}) {
            assertTrue(dialog.isShowing());
            // The dialog's layout is the first child of its content view; its children are title,
            // message and, at index 2, the OK button.
            ViewGroup shown = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("Message\n" + (dialog == first ? "Soirée enregistrée" : "Nom manquant") + "\nOK\n", texts(shown));
            shown.getChildAt(2).performClick();
            assertFalse(dialog.isShowing());
        }
    }
}
