package svb.krazeapps.com.smartvirtualboyfriend;

public class GlobalVar
{
        /**
         * This is the default for the stored "unlock" flag when none exists yet.
         */
        public static boolean isTest = false; // set to true only for testing
}
