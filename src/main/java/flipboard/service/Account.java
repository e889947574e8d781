/*
 * Wraps the server's UserService record of one account and answers questions about it. Most
 * getters read userInfo directly and need it to be non-null, while the constructor and
 * getProfileData allow null. The inherited icon field mirrors the profile image URL and is updated
 * together with it. Paywall checks read the server config through FlipboardManager. As a content
 * drawer row the account reports type 2, uses its name as title and cannot be edited. Tokens and
 * session settings live in final holder objects whose fields are filled in elsewhere.
 */
package flipboard.service;

import flipboard.model.ConfigService;
import flipboard.model.UserService;

/**
 * One service account of the signed-in user (the "flipboard" account or a linked service), as
 * the server lists it in the user's services. The premium and validity checks only report what
 * that server data says.
 */
public class Account extends flipboard.model.ContentDrawerListItemBase {

    /** Subscription level the server gives a paying subscriber of a service. */
    public static final String SUBSCRIPTION_LEVEL_PREMIUM = "premium";

    /** The service's own data about this account: ids, names, email, profile section. */
    public UserService userInfo;

    /** OAuth tokens of the account, when the service gave the app any. */
    public final Tokens tokens = new Tokens();

    /** What the user chose for this account during the session: the share targets used last. */
    public static class Settings {
        /**
         * Keys and values are whatever the share flow stores; the map is null until something sets
         * it.
         */
        public java.util.Map<String, Object> selectedShareTargets;
    }

    /**
     * Final, so the settings object is shared for the account's life; only its contents change.
     */
    public final Settings settings = new Settings();

    public Account(UserService userInfo) {
        this.userInfo = userInfo;
        // Kotlin callers read the inherited icon field (account.icon), so it holds the avatar too.
        this.icon = userInfo == null ? null : userInfo.getProfileImageUrl();
    }

    /** Saves the user's accounts on the device. */
    public void save() {
        // Saves the whole user through FlipboardManager, not this account alone.
        FlipboardManager.getInstance().getUser().save();
    }

    public String getService() {
        // Throws when userInfo is null, as do the other getters that read it without a check.
        return userInfo.getService();
    }

    /** The account's user id at its service. */
    public String getAccountId() {
        return userInfo.getUserid();
    }

    public String getName() {
        return userInfo.getName();
    }

    /** The account's user name, sent unchanged with a profile update. */
    public String getProfileData() {
        // One of the few readers that tolerates a null userInfo and returns null.
        return userInfo == null ? null : userInfo.getScreenname();
    }

    public void setName(String name) {
        userInfo.setName(name);
    }

    public String getIcon() {
        return userInfo.getProfileImageUrl();
    }

    public void setAvatarUrl(String avatarUrl) {
        userInfo.setProfileImageUrl(avatarUrl);
        // Keeps the inherited icon field in step with userInfo, as the constructor does.
        icon = avatarUrl;
    }

    /** The tokens, or null when the app holds no access token for this account. */
    public Tokens getCredentials() {
        // A refresh token without an access token still counts as holding no credentials.
        return tokens.accessToken != null ? tokens : null;
    }

    /** The config of the account's service, null while the services config has none for it. */
    public ConfigService getConfigService() {
        return FlipboardManager.getInstance().getConfigService(getService());
    }

    /** Whether the given service and user id are this account. */
    public boolean hasService(String service, String userId) {
        // A null service or user id never matches, even when this account's own values are null.
        return service != null && service.equals(getService()) && userId != null && userId.equals(getAccountId());
    }

    /** The key the account is counted under: its service and its id there. */
    public String getAccountKey() {
        // Service s and id 42 give "s:42"; a null part is joined as the text "null".
        return getService() + ":" + getAccountId();
    }

    /** An account the server gave a user id for; without one it can't be used for requests. */
    public boolean isValid() {
        // Only the user id is checked; the service may still be null.
        return getAccountId() != null;
    }

    /** Whether the server says this account has a premium subscription at its service. */
    public boolean isPremium() {
        // equalsIgnoreCase makes "Premium" count too, and a null level gives false instead of
        // throwing.
        return SUBSCRIPTION_LEVEL_PREMIUM.equalsIgnoreCase(userInfo.getSubscriptionLevel());
    }

    /** Whether the service puts (some) content behind a paywall: a subscription service in the server config. */
    public static boolean hasPaywall(String service) {
        // A null service or one missing from the config gives false.
        ConfigService configService = service == null ? null : FlipboardManager.getInstance().getConfigService(service);
        return configService != null && configService.isSubscriptionService;
    }

    // ---- as a row of the content drawer (type 2: the account row, icon, name and description) ----

    @Override
    public int getItemType() {
        // Type 2 marks the account row in the drawer.
        return 2;
    }

    @Override
    public String getTitle() {
        // Title reads and writes go to the account's name, so renaming the row renames the
        // account.
        return getName();
    }

    @Override
    public void setTitle(String title) {
        setName(title);
    }

    /** The account's screen name at its service, or else its description there. */
    @Override
    public String getDescription() {
        // Falls back to the service description only when the screen name is null; an empty screen
        // name is still returned.
        return userInfo.getScreenname() != null ? userInfo.getScreenname() : userInfo.getDescription();
    }

    @Override
    public boolean canEdit() {
        // Account rows are never editable in the drawer.
        return false;
    }

    @Override
    public String toString() {
        // Shows only service and id, so the tokens never appear in logs.
        return "Account[" + getService() + ": " + getAccountId() + "]";
    }

    /** Access and refresh token of an account. */
    public static class Tokens {
        public String accessToken;
        public String refreshToken;
    }
}
