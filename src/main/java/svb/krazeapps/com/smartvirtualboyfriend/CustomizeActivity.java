/*
 * Lets the user edit the companion's name, age, speech voice, avatar image and impersonation flag.
 * It shows the stored values from default shared preferences and writes them back only when the
 * save menu action passes validation. Speech voices arrive later from the TTS engine's init
 * callback into a spinner, and the avatar is picked through a content chooser and stored as Base64
 * JPEG text. Saving depends on an "unlock" preference: when it is false, an upgrade dialog drives
 * the billing processor, which is created in onResume and released in onDestroy, and the purchase
 * callbacks set or clear that flag.
 */
package svb.krazeapps.com.smartvirtualboyfriend;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.billingclient.api.BillingClient;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.anjlab.android.iab.v3.PurchaseState;
import com.kaopiz.kprogresshud.KProgressHUD;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomizeActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    EditText txtName;
    EditText txtAge;
    ImageButton imgAvatar;
    Spinner spinnerVoice;
    TextToSpeech textToSpeech;
    /**
     * Filled only in the TTS init callback and then sorted for display, while voices keeps the
     * engine's order, so the two lists are matched by name and never by index.
     */
    List<String> voiceNames;
    List<Voice> voices;
    Button playButton;
    ToggleButton toggleSpeech;
    ToggleButton toggleImpersonate;
    SharedPreferences sharedPref;
    public static final int PICK_IMAGE = 1;
    /**
     * Content URI returned by the image chooser; reset sets it to null, which makes save clear the
     * stored avatar.
     */
    Uri avatarUri;
    /**
     * Set by a picked image or by reset; save touches avatar_data only when this is true, so
     * saving without changing the avatar keeps the stored image.
     */
    Boolean imageChanged = false;
    private KProgressHUD hud;
    BillingProcessor bp;
    /**
     * Single product id used to launch the purchase, to restore it and to look up the cached
     * purchase.
     */
    String product_id = "svb.krazeapps.com.smartvirtualboyfriend.upgrade";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customize);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Customize");

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Not cancellable, so it blocks the screen until one of the restore callbacks dismisses
        // it.
        hud = KProgressHUD.create(this).
        setStyle(KProgressHUD.Style.SPIN_INDETERMINATE).
        setLabel("Please wait...").
        setCancellable(false).
        setAnimationSpeed(2);

        txtName = findViewById(R.id.txtName);
        txtName.setText(sharedPref.getString("name", "Robin"));
        txtAge = findViewById(R.id.txtAge);
        txtAge.setText(sharedPref.getString("age", "26"));

        // toggle buttons
        toggleSpeech = findViewById(R.id.toggleSwitch);
        // Loaded before the listener below is attached, so restoring the stored state does not
        // trigger it.
        toggleSpeech.setChecked(sharedPref.getBoolean("speech", false));

        toggleSpeech.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Fires only on user changes, which happen after spinnerVoice has been assigned
                // below.
                spinnerVoice.setEnabled(isChecked);
            }
        });

        // spinners
        spinnerVoice = findViewById(R.id.spinnerVoice);
        // A fresh screen with speech off starts with the voice spinner disabled.
        spinnerVoice.setEnabled(toggleSpeech.isChecked());

        voiceNames = new ArrayList<>();
        voices = new ArrayList<>();

        // Names a specific engine package; onInit runs asynchronously, so the spinner stays empty
        // and the play button does nothing until it completes.
        textToSpeech = new TextToSpeech(getApplicationContext(),
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        // Any status other than ERROR is treated as ready and used to list voices.
                        if(status != TextToSpeech.ERROR) {
                            for (Voice tmpVoice : textToSpeech.getVoices()) {
                                // Keeps only voices whose lower-cased name begins with "en-", for
                                // example "en-us-x-iom-local".
                                if(tmpVoice.getName().toLowerCase().startsWith("en-")) {
                                    voiceNames.add(tmpVoice.getName());
                                    voices.add(tmpVoice);
                                }
                            }

                            Collections.sort(voiceNames);

                            ArrayAdapter<String> adapter = new ArrayAdapter<>(getApplicationContext(), android.R.layout.simple_spinner_item, voiceNames);

                            spinnerVoice.setAdapter(adapter);

                            // find default option
                            String prefVoiceName = sharedPref.getString("voiceName", "en-us-x-iom-local"); // Robin's default voice
                            // Selects the saved voice by its position in the sorted name list,
                            // falling back to the default name when none has been saved.
                            spinnerVoice.setSelection(voiceNames.indexOf(prefVoiceName));
                        }
                    }
                }, "com.google.android.tts");

        playButton = findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Object selectedVoice = spinnerVoice.getSelectedItem();
                // no voices are listed when the TTS engine is unavailable
                if (selectedVoice == null) {
                    return;
                }
                String voiceName = selectedVoice.toString();
                // Searches the unsorted voice objects by name because sorting moved the names away
                // from their matching indices.
                for (Voice tmpVoice : voices) {
                    if(tmpVoice.getName().equals(voiceName)) {
                        textToSpeech.setVoice(tmpVoice);
                        break;
                    }
                }
                // QUEUE_FLUSH drops any sample still playing, so repeated taps do not queue up.
                textToSpeech.speak("Hello there, how are you doing?", TextToSpeech.QUEUE_FLUSH, null);
            }
        });

        // image button
        imgAvatar = findViewById(R.id.imgAvatar);
        imgAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked image comes back through onActivityResult under this request code.
                startActivityForResult(Intent.createChooser(intent, "Select Avatar"), PICK_IMAGE);
            }
        });

        // read from settings
        String avatar = sharedPref.getString("avatar_data", "");
        // An empty string means no custom avatar; reset followed by save writes exactly that, so
        // the default drawable shows again.
        if(!avatar.equalsIgnoreCase("")) {
            // Reverses the save path: Base64 text to JPEG bytes to a bitmap.
            byte[] decodedBytes = Base64.decode(avatar, Base64.DEFAULT);
            Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            imgAvatar.setImageBitmap(decodedBitmap);
        }
        else {
            imgAvatar.setImageURI(Uri.parse("android.resource://svb.krazeapps.com.smartvirtualboyfriend/drawable/chat_other"));
        }

        toggleImpersonate = findViewById(R.id.toggleImpersonate);
        toggleImpersonate.setChecked(sharedPref.getBoolean("impersonate", false));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The inflated menu supplies the save and reset items handled below.
        getMenuInflater().inflate(R.menu.menu_customize, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_save)
        {
            // Shadows the field but reads the same default preferences file.
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // Falls back to GlobalVar.isTest until a purchase callback has written the key.
            Boolean unlock = sharedPref.getBoolean("unlock", GlobalVar.isTest);

            if(unlock)
            {
                // validate data
                if(txtName.getText().toString().trim().length() == 0)
                {
                    new MaterialDialog.Builder(this)
                            .title("Error: No name")
                            .content("Please enter a name.")
                            .positiveText("OK")
                            .show();
                }
                else if(txtAge.getText().toString().trim().length() == 0)
                {
                    new MaterialDialog.Builder(this)
                            .title("Error: No age")
                            .content("Please enter an age.")
                            .positiveText("OK")
                            .show();
                }
                else
                {
                    // Stays 0 when parsing fails, so non-numeric input such as "abc" falls through
                    // to the invalid-age dialog.
                    int age = 0;

                    try
                    {
                        age = Integer.parseInt(txtAge.getText().toString());
                    }
                    catch (NumberFormatException e)
                    {
                        System.out.println("Could not parse " + e);
                    }

                    // Accepts 1 to 125: "26" saves, while "0", "126" and unparsable text show the
                    // error dialog.
                    if(age > 0 && age <= 125)
                    {
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("name", txtName.getText().toString().trim());
                        editor.putString("age", txtAge.getText().toString().trim());

                        editor.putBoolean("speech", toggleSpeech.isChecked());
                        // Null when the engine listed no voices; the stored voiceName is then left
                        // as it was.
                        Object selectedVoice = spinnerVoice.getSelectedItem();
                        if(selectedVoice != null)
                            editor.putString("voiceName", selectedVoice.toString());

                        // image
                        if(imageChanged)
                        {
                            if(avatarUri == null)
                                editor.putString("avatar_data", "");
                            else
                            {
                                try
                                {
                                    // Full-quality JPEG of the chosen image; on IOException
                                    // avatar_data keeps its previous value while every other field
                                    // is still saved.
                                    Bitmap bm = MediaStore.Images.Media.getBitmap(getContentResolver(), avatarUri);
                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    bm.compress(Bitmap.CompressFormat.JPEG, 100, baos); //bm is the bitmap object
                                    byte[] byteArrayImage = baos.toByteArray();
                                    String encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
                                    editor.putString("avatar_data", encodedImage);
                                }
                                catch(IOException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        }

                        editor.putBoolean("impersonate", toggleImpersonate.isChecked());

                        // commit writes to storage synchronously before finish closes the screen.
                        editor.commit();

                        finish();
                    }
                    else
                    {
                        new MaterialDialog.Builder(this)
                                .title("Error: Invalid age")
                                .content("Please enter a valid age.")
                                .positiveText("OK")
                                .show();
                    }
                }
            }
            else
            {
                // Shown when not unlocked: the positive button buys, the negative one restores,
                // and the neutral one just closes the dialog.
                new MaterialDialog.Builder(this)
                        .title("\uD83D\uDC96\uFE0F Upgrade \uD83D\uDC96")
                        .content("When you upgrade, you will be able to customize your boyfriend!\uFE0F")
                        .positiveText("Upgrade now!")
                        .positiveColor(getResources().getColor(R.color.colorPrimaryDark))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                // bp is created in onResume, so it is set whenever this dialog can
                                // be tapped.
                                bp.purchase(CustomizeActivity.this, product_id);
                            }
                        })
                        .negativeText("Restore Purchases")
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                            {
                                restorePurchase();
                            }
                        })
                        .neutralText("Cancel")
                        .show();
            }
        }
        else if (id == R.id.action_reset)
        {
            // reset data by not saving it
            txtName.setText("Robin");
            // Reset changes only the widgets; nothing is stored until the user saves.
            txtAge.setText("26");
            toggleSpeech.setChecked(false);
            spinnerVoice.setSelection(voiceNames.indexOf("en-us-x-iom-local")); // Robin's voice
            imgAvatar.setImageURI(Uri.parse("android.resource://svb.krazeapps.com.smartvirtualboyfriend/drawable/chat_other"));
            avatarUri = null;
            // Together with the null URI, this makes the next save write an empty avatar_data.
            imageChanged = true;
            toggleImpersonate.setChecked(false);
        }
        else
        {
            // Any other item, including the up arrow, closes the screen without saving.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled chooser leaves the current avatar and imageChanged untouched.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            avatarUri = data.getData();
            imgAvatar.setImageURI(avatarUri);

            imageChanged = true;
        }
    }

    void restorePurchase()
    {
        hud.show();

        bp.loadOwnedPurchasesFromGoogleAsync(new BillingProcessor.IPurchasesResponseListener()
        {
            @Override
            public void onPurchasesSuccess()
            {
                hud.dismiss();

                // After the owned purchases are loaded, a null record means this product was never
                // bought.
                PurchaseInfo purchaseInfo = bp.getPurchaseInfo(product_id);
                if(purchaseInfo == null)
                {
                    new MaterialDialog.Builder(CustomizeActivity.this)
                            .title(getString(R.string.restore_purchase_failed))
                            .content(getString(R.string.restore_purchase_not_own_message))
                            .cancelable(false)
                            .positiveText("OK")
                            .show();
                }
                else
                {
                    // Routes a found purchase through the same dialog as a new purchase, so unlock
                    // is granted the same way.
                    onProductPurchased(product_id, purchaseInfo);
                }
            }

            @Override
            public void onPurchasesError() {
                hud.dismiss();

                new MaterialDialog.Builder(CustomizeActivity.this)
                        .title(getString(R.string.restore_purchase_failed))
                        .content(getString(R.string.restore_purchase_failed_message))
                        .cancelable(false)
                        .positiveText("OK")
                        .show();
            }


        });
    }

    /* Billing */
    @Override
    public void onProductPurchased(String skuId, PurchaseInfo purchaseInfo)
    {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.no_ads))
                .content(getString(R.string.no_ads_purchased))
                .cancelable(false)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback()
                {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
                    {
                        // The dialog cannot be cancelled, so tapping OK is how it closes, and that
                        // tap is what stores unlock as true.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("unlock", true);
                        editor.commit();
                    }
                })
                .show();
    }

    @Override
    public void onPurchaseHistoryRestored()
    {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error)
    {
        // An item that is already owned leads to a restore rather than an error.
        if(errorCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
        {
            new MaterialDialog.Builder(this)
                    .title("Already Upgraded")
                    .content("You already upgraded before. Your upgrade will be restored.")
                    .positiveText("OK")
                    .onPositive(new MaterialDialog.SingleButtonCallback()
                    {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Restoring ends in onProductPurchased when the purchase is found,
                            // which sets unlock.
                            restorePurchase();
                        }
                    })
                    .show();

        }
        else
        {
            new MaterialDialog.Builder(this)
                    .title("Could not complete purchase")
                    .content("The purchase could not be completed. Please try again.")
                    .positiveText("OK")
                    .show();
        }
    }

    @Override
    public void onBillingInitialized()
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Prevents a second processor on every resume; bp returns to null only in
        // destroyBillingProcessor.
        if(bp == null)
        {
            createBillingProcessor();
        }
    }

    @Override
    public void onDestroy()
    {
        destroyBillingProcessor();
        // Frees the TTS engine bound in onCreate.
        textToSpeech.shutdown();
        super.onDestroy();
    }

    public void createBillingProcessor()
    {
        // The activity serves as both the context and the handler that receives the billing
        // callbacks.
        bp = BillingProcessor.newBillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);

        bp.initialize();

        // A null record, meaning the product was never bought, leaves the unlock flag unchanged.
        PurchaseInfo purchaseInfo = bp.getPurchaseInfo(product_id);

        // revoke the unlock when the stored purchase is no longer valid
        if(purchaseInfo != null && purchaseInfo.purchaseData.purchaseState != PurchaseState.PurchasedSuccessfully)
        {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("unlock", false);
            editor.commit();
        }
    }

    public void destroyBillingProcessor() {
        // Setting bp to null after release makes repeated calls do nothing and lets onResume
        // create a fresh processor.
        if (bp != null) {
            bp.release();
            bp = null;
        }
    }
}
