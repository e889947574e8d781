package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.app.FlipboardApplication;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.UserSessionManager;
import flipboard.util.Logger2;

/**
 * Gives other apps a single-row cursor describing the signed-in user's "flipboard" account. The
 * row holds the profile fields, the magazine count, access and refresh tokens, two forms of the
 * user id, and the device identifiers. If the user has no uid or no such account, the cursor is
 * empty. Writes do nothing, and getType returns "user" for every URI.
 */
public class UserContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;

    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.auth", "user", 1);
    }

    @Override
    public boolean onCreate() {
        Logger2.init(getContext());
        return true;
    }

    @Override
    public int delete(Uri uri, String arg1, String[] arg2) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "user";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        //this remote querying provider doesn't feature insertion
        return uri;
    }

    /**
     * The URI, projection and selection are all ignored. ensureInitialized runs first because the
     * provider can be queried before the app itself has started.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrderIgnored) {
        String[] keys = new String[]{"username", "displayName", "avatar", "numberOfMagazine", "uid", "accessToken", "refreshToken", "uid-long", "udid", "tuuid"};
        MatrixCursor matrixCursor = new MatrixCursor(keys);

        FlipboardApplication.ensureInitialized();
        if (FlipboardManager.getInstance() != null) {
            UserSessionManager usm = FlipboardManager.getInstance().getUser();
            if (usm.hasUid()) {
                Account account = usm.getAccountForService("flipboard");
                if (account != null) {
                    int numberOfMagazine = usm.getAllMagazines().size();
                    // Column order must match the keys above. "uid" is the value from getSafeUid,
                    // while "uid-long" is always the full id.
                    String[] strings = new String[]{account.userInfo.getScreenname(), account.getName(), account.userInfo.getProfileImageUrl(),
                            String.valueOf(numberOfMagazine), getSafeUid(usm), account.tokens.accessToken, account.tokens.refreshToken,
                            String.valueOf(usm.userId), FlipboardManager.getInstance().udid, FlipboardManager.getInstance().tuuid};
                    matrixCursor.addRow(strings);
                }
            }
        }
        return matrixCursor;
    }

    /**
     * Gives the id as text only if it parses below Integer.MAX_VALUE; otherwise it gives "0". For
     * example, 12345 gives "12345" and 3000000000 gives "0".
     */
    private static String getSafeUid(UserSessionManager usm) {
        String udi = String.valueOf(usm.userId);
        try {
            if (Long.parseLong(udi) < Integer.MAX_VALUE) {
                return udi;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String arg2, String[] arg3) {
        return 0;
    }

}
