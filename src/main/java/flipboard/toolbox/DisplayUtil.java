/*
 * Stateless helpers for Android views, screens, intents and threads, apart from two statics.
 * displayMetrics is read by the no-argument screen-size methods, and runOnUiThread posts to
 * mainHandler. The Context versions of the size and unit methods read that context's resources
 * instead, so the two results can differ if displayMetrics was not set from the same resources.
 * Some view helpers accept null views (setVisibility, isVisible, setBackgroundColor); the rest
 * need a real view.
 */
package flipboard.toolbox;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;

/**
 * Static helpers for screens, views, keyboards, intents and contexts.
 */
public final class DisplayUtil {

    /** Metrics of the display; the app replaces them with its own resources' metrics at start-up. */
    public static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    /**
     * Bound to the main looper at class load, so tasks posted from any thread run on the UI thread
     * in posting order.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private DisplayUtil() {
    }

    // ---- screen size ----

    /**
     * An intent that opens the url in another app, leaving out this app and the apps whose
     * package names are in the blacklist: a chooser with the title, or null when no app is left.
     */
    public static Intent buildViewIntent(Context context, String url, String title, List<String> blacklist) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        List<Intent> targets = new ArrayList<>();
        // Each activity that answers ACTION_VIEW for the url gets its own copy of the intent,
        // aimed at its package.
        for (android.content.pm.ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
            String packageName = info.activityInfo.packageName;
            // This app is always left out; a null blacklist excludes nothing else.
            if (!packageName.equals(context.getPackageName()) && (blacklist == null || !blacklist.contains(packageName))) {
                targets.add(new Intent(view).setPackage(packageName));
            }
        }
        if (targets.isEmpty()) {
            return null;
        }
        // The first target becomes the chooser's main intent and the rest go in
        // EXTRA_INITIAL_INTENTS. Removing it first keeps it from being listed twice; with three
        // apps there is one main intent and two extras.
        Intent chooser = Intent.createChooser(targets.remove(0), title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, targets.toArray(new android.os.Parcelable[0]));
        return chooser;
    }

    public static int getScreenWidth() {
        // Reads the static displayMetrics, so the result reflects whatever metrics were last
        // assigned there.
        return displayMetrics.widthPixels;
    }

    public static int getScreenHeight() {
        return displayMetrics.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static int getStatusBarHeight(Context context) {
        Resources res = context.getResources();
        // getIdentifier gives 0 when the platform has no such dimension, and the height is then 0.
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    // ---- units ----

    /** Converts density-independent pixels to pixels, rounded. */
    public static int dpToPx(float dp, Context context) {
        // At density 2.0, 8dp gives 16px; at 1.5, 7dp gives 10.5, which rounds to 11.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Converts pixels to density-independent pixels, rounded. */
    public static int toDip(int px, Context context) {
        // The division is done in float: 3px at density 2.0 gives 1.5, which rounds to 2.
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    // ---- colors ----

    /** Mixes two colors channel by channel: ratio 1 gives {@code from}, 0 gives {@code to}. */
    public static int blendColors(int from, int to, float ratio) {
        float inverse = 1f - ratio;
        // Each channel is weighted, then truncated by the cast. White to black at 0.5 gives 127.5
        // per channel, so the result is 0xFF7F7F7F.
        int a = (int) (Color.alpha(from) * ratio + Color.alpha(to) * inverse);
        int r = (int) (Color.red(from) * ratio + Color.red(to) * inverse);
        int g = (int) (Color.green(from) * ratio + Color.green(to) * inverse);
        int b = (int) (Color.blue(from) * ratio + Color.blue(to) * inverse);
        return Color.argb(a, r, g, b);
    }

    /** Mixes two colors half and half. */
    public static int blendColors(int from, int to) {
        return blendColors(from, to, 0.5f);
    }

    public static void setBackgroundColor(View view, int color) {
        if (view != null) {
            view.setBackgroundColor(color);
        }
    }

    // ---- views ----

    /** Sets the visibility only when it changes; a null view is ignored. */
    public static void setVisibility(View view, int visibility) {
        // Checking first means a call that changes nothing never touches the view.
        if (view != null && view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    public static boolean isVisible(View view) {
        // isShown also needs every ancestor visible and the view attached to a window. A VISIBLE
        // view inside a GONE parent therefore counts as not visible.
        return view != null && view.getVisibility() == View.VISIBLE && view.isShown();
    }

    /** Sets the text and shows the view, or hides it (GONE) when the text is empty. */
    public static void setTextOrGone(TextView view, CharSequence text) {
        view.setText(text);
        // Only null or zero-length text hides the view; a single space still shows it. The view
        // itself must not be null.
        view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public static void setLayerType(View view, int layerType) {
        if (view.getLayerType() != layerType) {
            view.setLayerType(layerType, null);
        }
    }

    public static void applyMatrix(ImageView view, Matrix matrix) {
        // The image matrix takes effect only under ScaleType.MATRIX, so the scale type is set
        // along with it.
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageMatrix(matrix);
    }

    /** A short horizontal shake, e.g. for an invalid input field; the caller starts it. */
    public static Animator shake(View view) {
        float d = dpToPx(8, view.getContext());
        // At density 2.0, d is 16px and the view moves 0, 16, -16, 16, -16, 8, -8, 0 over 400 ms,
        // ending where it began.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0, d, -d, d, -d, d / 2, -d / 2, 0);
        animator.setDuration(400);
        return animator;
    }

    /** The view's position on screen, {x, y}. */
    public static int[] getViewLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    /** The view's position relative to the given root, {x, y}. */
    public static int[] getLocationOnScreen(View view, View root) {
        int[] viewLocation = getViewLocation(view);
        int[] rootLocation = getViewLocation(root);
        // Both positions are on screen, so the difference is relative to the root. A view at (120,
        // 300) under a root at (20, 100) gives (100, 200).
        return new int[]{viewLocation[0] - rootLocation[0], viewLocation[1] - rootLocation[1]};
    }

    /** Whether {@code child} is {@code parent} or one of its descendants. */
    public static boolean containsView(View parent, View child) {
        View v = child;
        // The child itself counts. The walk ends at the first parent that is not a View (the top
        // of the window) and then answers false.
        while (v != null) {
            if (v == parent) {
                return true;
            }
            ViewParent p = v.getParent();
            v = p instanceof View ? (View) p : null;
        }
        return false;
    }

    /** The nearest ancestor of the view that is an instance of the given class, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T findAncestor(View view, Class<T> type) {
        // Starts at the parent, so the view itself is never returned, even if it is of the type.
        ViewParent p = view.getParent();
        while (p != null) {
            if (type.isInstance(p)) {
                return (T) p;
            }
            p = p.getParent();
        }
        return null;
    }

    /**
     * The views under {@code root} that are neither {@code view} nor hold it: at each level from the
     * view up to the root, the siblings of the branch that leads to the view.
     */
    public static List<View> getViewsNotContainedBy(View view, View root) {
        List<View> result = new ArrayList<>();
        View branch = view;
        // Example: root holds A and E, A holds B and C, and B holds the view and D. The walk adds
        // D, then C, then E, and stops at root. If root is not an ancestor, the walk goes on to
        // the top of the hierarchy.
        while (branch != root && branch.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) branch.getParent();
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                if (child != branch) {
                    result.add(child);
                }
            }
            branch = parent;
        }
        return result;
    }

    /** Shows (hidden false) or hides the views that {@link #getViewsNotContainedBy} returns. */
    public static void setViewsHidden(View view, View root, boolean hidden) {
        for (View v : getViewsNotContainedBy(view, root)) {
            // INVISIBLE keeps the views' space in the layout, so the remaining view doesn't move
            // when the others are hidden.
            v.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // ---- keyboard and window ----

    public static void hideSoftKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing
        // happens.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /** Focuses the view and shows the keyboard; flags as for InputMethodManager.showSoftInput. */
    public static void showKeyboard(Context context, View view, int flags) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, flags);
    }

    public static void enterFullscreen(Activity activity) {
        // FLAG_FULLSCREEN hides the status bar for this window until exitFullscreen clears it.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public static void exitFullscreen(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    // ---- contexts ----

    /** The activity behind a context, unwrapping ContextWrappers, or null. */
    public static Activity getActivity(Context context) {
        Context c = context;
        // Wrappers such as a themed context are unwrapped until an Activity is found. An
        // application context's base is not a wrapper, so it ends in null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws NameNotFoundException for a package that isn't installed;
            // flags 0 asks for no extra details.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether some installed activity answers the intent. */
    public static boolean canHandleIntent(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /** Opens the uri in another app. */
    public static void openExternal(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Android refuses to start an activity from a non-activity context unless the intent
        // starts a new task. When no app answers, startActivity throws ActivityNotFoundException;
        // canHandleIntent can check first.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void copyToClipboard(Context context, CharSequence text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The text is used both as the clip's label and as its content.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** A file in a subdirectory of the app's cache directory; the directory is created. */
    public static File getOwnCacheFile(Context context, String directory, String name) {
        File dir = new File(context.getCacheDir(), directory);
        // mkdirs does nothing when the directory already exists. Only the directory is created,
        // not the file.
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Bytes available to the app on the file system holding the directory. */
    public static long getAvailableSpace(File dir) {
        StatFs stat = new StatFs(dir.getPath());
        // Both factors are long, so large volumes don't overflow: 1,000,000 blocks of 4096 bytes
        // is 4,096,000,000, beyond an int.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    // ---- threads ----

    public static boolean isOnUiThread() {
        // A thread without a looper gets null from myLooper, so it counts as off the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** Runs the task now when on the UI thread, else posts it there. */
    public static void runOnUiThread(Runnable task) {
        if (isOnUiThread()) {
            // On the UI thread the task runs before this returns. From other threads it runs
            // later, after tasks posted before it.
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /** Throws when called on the UI thread: for work (disk, network) that must run off it. */
    public static void check(String name) {
        if (isOnUiThread()) {
            throw new IllegalStateException(name + " called on the UI thread");
        }
    }

    /** Throws when the string is null; returns it otherwise. */
    public static String checkString(String s) {
        if (s == null) {
            throw new NullPointerException("null string");
        }
        return s;
    }

    // ---- strings ----

    /** The prefix followed by the value; a null value gives the prefix alone. */
    public static String concat(String prefix, String value) {
        // concat("id:", null) gives "id:", and concat("id:", "7") gives "id:7".
        return value == null ? prefix : prefix + value;
    }

    /** The web URLs in the text, in order, without duplicates; minLength skips shorter ones. */
    public static Set<String> findUrls(CharSequence text, int minLength) {
        // LinkedHashSet keeps the order of first appearance and drops repeats; a null text gives
        // an empty set.
        Set<String> urls = new LinkedHashSet<>();
        if (text == null) {
            return urls;
        }
        Matcher m = Patterns.WEB_URL.matcher(text);
        while (m.find()) {
            String url = m.group();
            // A minLength of 0 keeps every match.
            if (url.length() >= minLength) {
                urls.add(url);
            }
        }
        return urls;
    }

    /**
     * Splits a user agent into its product token (up to the first space) and the rest;
     * a null user agent gives two nulls.
     */
    public static Pair<String, String> parseUserAgent(String userAgent) {
        if (userAgent == null) {
            return new Pair<>(null, null);
        }
        // Only the first space splits: "abc def ghi" gives ("abc", "def ghi"). With no space, the
        // whole string is the product and the rest is null.
        int space = userAgent.indexOf(' ');
        if (space < 0) {
            return new Pair<>(userAgent, null);
        }
        return new Pair<>(userAgent.substring(0, space), userAgent.substring(space + 1));
    }

    /** The system's user agent, split as {@link #parseUserAgent} does. */
    public static Pair<String, String> getUserAgentPair(Context context) {
        // The context is not used. The JVM property http.agent may be absent, which gives two
        // nulls.
        return parseUserAgent(System.getProperty("http.agent"));
    }

    // ---- web views ----

    public static void evaluateJs(WebView webView, String script) {
        // WebView calls belong on the UI thread; the null callback discards the script's result.
        webView.evaluateJavascript(script, null);
    }

}
