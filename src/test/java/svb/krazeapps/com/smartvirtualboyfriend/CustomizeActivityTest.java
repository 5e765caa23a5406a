/*
 * Drives the launcher activity, CustomizeActivity, in Robolectric the way a user would, and checks
 * what it shows and what it writes to the default SharedPreferences. start and open launch it and
 * drain the main looper. The dialog, menu and click helpers act on the newest MaterialDialog and
 * the options menu. unlock, listVoices and pick stand in for the outside services: billing, the
 * speech engine and the image chooser. Each test starts from empty preferences, so the defaults
 * and the "nothing stored" checks hold. edited builds a screen where every field differs from its
 * default, and the save and reset tests both start from it.
 */
package svb.krazeapps.com.smartvirtualboyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Locale;

/**
 * NATIVE graphics mode gives real pixel data, so PNG and JPEG encoding and decoding and getPixel
 * return the actual colours that the avatar checks compare.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CustomizeActivityTest
{
    /**
     * The ARGB value of the avatar's centre pixel when nothing is stored, as opensWithDefaults
     * asserts, so tests can tell the default image from a picked one.
     */
    static final int DEFAULT_AVATAR = 0xFF5C6BC0;

    static SharedPreferences prefs()
    {
        // Robolectric resets the application between tests, so these preferences start empty in
        // every test; the assertFalse(contains(...)) checks depend on that.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher activity that the manifest declares, as the host does. */
    static ActivityController<CustomizeActivity> start()
    {
        // The intent is resolved from the manifest instead of being built by hand, so the
        // assertion below fails if another activity becomes the launcher.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(CustomizeActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs the lifecycle up to resume and makes the activity visible. The idle() that
        // follows runs any work the activity posted, so fields are filled before the caller looks
        // at them.
        ActivityController<CustomizeActivity> controller = Robolectric.buildActivity(CustomizeActivity.class, launch).setup();
        idle();
        return controller;
    }

    static CustomizeActivity open()
    {
        return start().get();
    }

    static void idle()
    {
        // In Robolectric's paused looper mode, posted runnables and dialog effects run only when
        // the looper is idled explicitly.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static MaterialDialog dialog()
    {
        // The cast assumes the newest dialog is a MaterialDialog. Call this only after the
        // progress HUD has given way to a MaterialDialog, or it throws ClassCastException.
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    static String title()
    {
        return dialog().getTitleView().getText().toString();
    }

    static void click(DialogAction action)
    {
        // The click runs the dialog's button callback synchronously, so its effect can be checked
        // on the next line.
        dialog().getActionButton(action).performClick();
    }

    static void menu(CustomizeActivity activity, int id)
    {
        // This goes through the activity's onOptionsItemSelected; idling afterwards lets a posted
        // finish or dialog settle.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Plays Google Play's part: a completed purchase, confirmed with OK. */
    static void unlock(CustomizeActivity activity)
    {
        // The purchase callback opens a confirmation dialog, and the unlock is stored only when
        // its OK button is pressed (see UpgradeTest), so the click must come straight after.
        activity.onProductPurchased(activity.product_id, null);
        click(DialogAction.POSITIVE);
    }

    static void listVoices(CustomizeActivity activity, String... names)
    {
        for (String name : names)
        {
            // Voices go into the shadow's list before the init callback fires, because the spinner
            // fills only after onInit. They are all Locale.US, so only the names can filter them.
            ShadowTextToSpeech.addVoice(new Voice(name, Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Collections.<String>emptySet()));
        }
        // The init callback is invoked by hand with SUCCESS, so the activity reads the voice list
        // at this point in the test.
        shadowOf(activity.textToSpeech).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    static Bitmap solid(int color)
    {
        // A solid 10x10 bitmap has the same colour at every pixel, so scaling or cropping cannot
        // change what avatarColor reads.
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    static Bitmap avatar(CustomizeActivity activity)
    {
        return ((BitmapDrawable) activity.imgAvatar.getDrawable()).getBitmap();
    }

    static int avatarColor(CustomizeActivity activity)
    {
        Bitmap bitmap = avatar(activity);
        // The centre pixel is sampled so that edge effects of scaling or compression do not affect
        // the check.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static Intent chooser(CustomizeActivity activity)
    {
        // Tapping the avatar starts the chooser for a result. getNextStartedActivityForResult
        // consumes that start, so every pick needs a new tap.
        activity.imgAvatar.performClick();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The chooser hands back an image in the gallery that Robolectric's content resolver serves. */
    static void pick(CustomizeActivity activity, int result, int color) throws Exception
    {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Inserting an empty row gives a content Uri the activity can open. The bitmap is written
        // as PNG, which is lossless, so the decoded colour exactly equals color.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(uri))
        {
            solid(color).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result is delivered as the reply to that chooser's own intent and request code, with
        // the image Uri as its data.
        shadowOf(activity).receiveResult(chooser(activity), result, new Intent().setData(uri));
    }

    @Test
    public void opensWithDefaults()
    {
        CustomizeActivity activity = open();
        assertEquals("Customize", activity.getSupportActionBar().getTitle().toString());
        // Only the home-as-up bit is tested, so other display options do not matter.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("Save", shadowOf(activity).getOptionsMenu().findItem(R.id.action_save).getTitle().toString());
        assertEquals("Reset", shadowOf(activity).getOptionsMenu().findItem(R.id.action_reset).getTitle().toString());
        assertEquals("Robin", activity.txtName.getText().toString());
        assertEquals("26", activity.txtAge.getText().toString());
        assertFalse(activity.toggleSpeech.isChecked());
        assertFalse(activity.toggleImpersonate.isChecked());
        assertFalse(activity.spinnerVoice.isEnabled());
        assertEquals(DEFAULT_AVATAR, avatarColor(activity));
    }

    @Test
    public void opensWithStoredValues()
    {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        solid(Color.GREEN).compress(Bitmap.CompressFormat.PNG, 100, png);
        // commit() writes synchronously, so the values are stored before the activity opens. The
        // avatar is stored as Base64 text of the image bytes.
        prefs().edit().putString("name", "Alex").putString("age", "30").putBoolean("speech", true)
                .putBoolean("impersonate", true)
                .putString("avatar_data", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT)).commit();
        CustomizeActivity activity = open();
        assertEquals("Alex", activity.txtName.getText().toString());
        assertEquals("30", activity.txtAge.getText().toString());
        assertTrue(activity.toggleSpeech.isChecked());
        assertTrue(activity.spinnerVoice.isEnabled());
        assertTrue(activity.toggleImpersonate.isChecked());
        assertEquals(Color.GREEN, avatarColor(activity));
    }

    @Test
    public void speechSwitchEnablesVoiceList()
    {
        CustomizeActivity activity = open();
        // Each click flips the switch, and the voice spinner's enabled state follows it both ways.
        activity.toggleSpeech.performClick();
        assertTrue(activity.spinnerVoice.isEnabled());
        activity.toggleSpeech.performClick();
        assertFalse(activity.spinnerVoice.isEnabled());
    }

    @Test
    public void voiceListHasSortedEnglishVoicesWithDefaultSelected()
    {
        CustomizeActivity activity = open();
        // Of these five voices, three are kept. The German one and fr-en-x-local are dropped, and
        // EN-GB stays despite its capitals. The order EN-GB, en-au, en-us is plain ordinal String
        // order, where upper case sorts before lower case. en-us-x-iom-local, at index 2, is
        // selected by default.
        listVoices(activity, "en-us-x-iom-local", "de-de-x-local", "EN-GB-x-local", "fr-en-x-local", "en-au-x-local");
        Spinner spinner = activity.spinnerVoice;
        assertEquals(3, spinner.getCount());
        assertEquals("EN-GB-x-local", spinner.getItemAtPosition(0));
        assertEquals("en-au-x-local", spinner.getItemAtPosition(1));
        assertEquals("en-us-x-iom-local", spinner.getSelectedItem());
    }

    @Test
    public void playSpeaksWithSelectedVoice()
    {
        CustomizeActivity activity = open();
        listVoices(activity, "en-us-x-iom-local", "en-au-x-local");
        // After sorting, position 0 is en-au-x-local, so the voice that is spoken proves the
        // spinner selection is used.
        activity.spinnerVoice.setSelection(0);
        activity.playButton.performClick();
        ShadowTextToSpeech tts = shadowOf(activity.textToSpeech);
        assertEquals("Hello there, how are you doing?", tts.getLastSpokenText());
        assertEquals("en-au-x-local", tts.getCurrentVoice().getName());
    }

    @Test
    public void playWithoutVoicesSpeaksNothing()
    {
        CustomizeActivity activity = open();
        activity.playButton.performClick();
        // No voices were listed and onInit never fired, so Play leaves getLastSpokenText null.
        assertNull(shadowOf(activity.textToSpeech).getLastSpokenText());
    }

    @Test
    public void avatarChooserShowsPickedImageAndIgnoresCancel() throws Exception
    {
        CustomizeActivity activity = open();
        // The chooser wraps the real request in EXTRA_INTENT, so the type and action are read from
        // that inner intent.
        Intent request = chooser(activity).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());

        // A cancelled result carries the same Uri but must leave the default avatar in place.
        pick(activity, Activity.RESULT_CANCELED, Color.RED);
        assertEquals(DEFAULT_AVATAR, avatarColor(activity));
        pick(activity, Activity.RESULT_OK, Color.RED);
        assertEquals(Color.RED, avatarColor(activity));
    }

    @Test
    public void saveRefusesMissingOrInvalidFields()
    {
        CustomizeActivity activity = open();
        // Unlock first; while locked, Save opens the Upgrade dialog instead of validating (see
        // UpgradeTest).
        unlock(activity);
        // An age of only spaces counts as missing, not invalid. 130 is rejected, while edited()
        // shows 125 accepted, so the upper limit lies between them. Each case leaves the activity
        // open and stores nothing.
        String[][] cases = {{"", "26", "Error: No name"}, {"Alex", " ", "Error: No age"},
                {"Alex", "abc", "Error: Invalid age"}, {"Alex", "130", "Error: Invalid age"}};
        for (String[] c : cases)
        {
            activity.txtName.setText(c[0]);
            activity.txtAge.setText(c[1]);
            menu(activity, R.id.action_save);
            assertEquals(c[2], title());
        }
        assertFalse(prefs().contains("name"));
        assertFalse(activity.isFinishing());
    }

    /** An unlocked screen whose every field was changed from its default. */
    static CustomizeActivity edited() throws Exception
    {
        CustomizeActivity activity = open();
        unlock(activity);
        listVoices(activity, "en-us-x-iom-local", "en-au-x-local");
        activity.spinnerVoice.setSelection(0);
        // The surrounding spaces check trimming, because the save test expects "Alex". The age 125
        // sits just under the rejected 130.
        activity.txtName.setText(" Alex ");
        activity.txtAge.setText("125");
        activity.toggleSpeech.setChecked(true);
        activity.toggleImpersonate.setChecked(true);
        // The picked image is red PNG, which lets the save test tell the stored avatar from the
        // default.
        pick(activity, Activity.RESULT_OK, Color.RED);
        return activity;
    }

    @Test
    public void saveStoresFieldsAndClosesAndNextOpeningShowsThem() throws Exception
    {
        CustomizeActivity activity = edited();
        menu(activity, R.id.action_save);

        assertTrue(activity.isFinishing());
        SharedPreferences prefs = prefs();
        assertEquals("Alex", prefs.getString("name", null));
        assertEquals("125", prefs.getString("age", null));
        assertTrue(prefs.getBoolean("speech", false));
        assertEquals("en-au-x-local", prefs.getString("voiceName", null));
        assertTrue(prefs.getBoolean("impersonate", false));
        // The stored avatar starts with the JPEG start-of-image bytes even though a PNG was
        // picked, so it is re-encoded on save.
        byte[] jpeg = Base64.decode(prefs.getString("avatar_data", ""), Base64.DEFAULT);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        // A second open() starts a new activity from the stored preferences; its avatar comes back
        // 100 pixels wide, not the picked image's 10.
        assertEquals(100, avatar(open()).getWidth());
    }

    @Test
    public void resetRestoresDefaultsWithoutStoring() throws Exception
    {
        CustomizeActivity activity = edited();
        // Reset restores every field to its default, including the voice selection, but writes
        // nothing to the preferences.
        menu(activity, R.id.action_reset);
        assertEquals("Robin", activity.txtName.getText().toString());
        assertEquals("26", activity.txtAge.getText().toString());
        assertFalse(activity.toggleSpeech.isChecked());
        assertEquals("en-us-x-iom-local", activity.spinnerVoice.getSelectedItem());
        assertFalse(activity.toggleImpersonate.isChecked());
        assertEquals(DEFAULT_AVATAR, avatarColor(activity));
        assertFalse(prefs().contains("name"));

        menu(activity, R.id.action_save);
        // Saving after reset stores avatar_data as an empty string rather than the encoded default
        // image.
        assertEquals("", prefs().getString("avatar_data", null));
    }

    @Test
    public void upArrowClosesWithoutSaving()
    {
        CustomizeActivity activity = open();
        unlock(activity);
        activity.txtName.setText("Alex");
        // android.R.id.home is the up arrow, which finishes the activity without storing the
        // edited name.
        menu(activity, android.R.id.home);
        assertTrue(activity.isFinishing());
        assertFalse(prefs().contains("name"));
    }
}
