package svb.krazeapps.com.smartvirtualboyfriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CustomizeActivityTest
{
    static SharedPreferences prefs()
    {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Starts the launcher activity that the manifest declares, as the host does. */
    static CustomizeActivity open()
    {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(CustomizeActivity.class.getName(), launch.getComponent().getClassName());
        CustomizeActivity activity = Robolectric.buildActivity(CustomizeActivity.class, launch).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensWithDefaults()
    {
        CustomizeActivity activity = open();
        assertEquals("Customize", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Robin", ((EditText) activity.findViewById(R.id.txtName)).getText().toString());
        assertEquals("26", ((EditText) activity.findViewById(R.id.txtAge)).getText().toString());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleSwitch)).isChecked());
        assertFalse(((ToggleButton) activity.findViewById(R.id.toggleImpersonate)).isChecked());
        assertFalse(((Spinner) activity.findViewById(R.id.spinnerVoice)).isEnabled());
    }
}
