/*
 * Logging front end: log_i, log_w and log_e write to the Android Log and also to the XLogger file
 * with the tag in brackets, while print and log_d write to the Android Log only. CardDictionary
 * and XData send their errors through log_e.
 */
package etc.obu.util;

import android.util.Log;

public class XDebug {

    private final static String TAG = "XDebugger";

    public static void testThread(){

        Thread d = new Thread(new Runnable() {
            @Override
            public void run() {
            }
        });

        d.start();
    }
    public static void test() {

        print("Debug: print");
        log_d("Debug","debug");
        log_i("Debug","info");
        log_w("Debug", "warn");
        log_e("Debug", "error");
    }

    private void logOut(String msg) {
        log_i(TAG, msg);
    }
    private void logErr(String msg) {
        log_e(TAG, msg);
    }

    protected Class<?> theClass() {
        return XDebug.class;
    }

    public static void print(String msg) {

        Log.i("goetc", msg);
    }
    public static void log_d(String tag, String msg){

        Log.d(tag, msg);
    }
	public static void log_i(String tag, String msg) {

        Log.i(tag, msg);
        // The file line takes the form "[tag] msg", which XLogger further prefixes with the level
        // letter and a timestamp.
        XLogger.logOut("[" + tag + "] " + msg);
    }
    public static void log_e(String tag, String msg){

        Log.e(tag, msg);
        XLogger.logErr("[" + tag + "] " + msg);

    }
	public static void log_w(String tag, String msg){
        Log.w(tag, msg);
        XLogger.logWarning("[" + tag + "] " + msg);

    }
    public static String getMethodName(){
        // Index 1 of a new Throwable's stack trace is the method that called getMethodName, so the
        // result is that caller's name followed by "() ".
        String strMethodName=new Throwable().getStackTrace()[1].getMethodName();
        strMethodName+="() ";

        return strMethodName;
    }



}
