package flipboard.service;

import flipboard.model.ConfigService;
import flipboard.model.UserService;

/**
 * One service account of the signed-in user (the "flipboard" account or a linked service), as
 * the server lists it in the user's services. The premium and validity checks only report what
 * that server data says.
 */
public class Account {

    /** Subscription level the server gives a paying subscriber of a service. */
    public static final String SUBSCRIPTION_LEVEL_PREMIUM = "premium";

    /** The service's own data about this account: ids, names, email, profile section. */
    public UserService userInfo;

    /** OAuth tokens of the account, when the service gave the app any. */
    public final Tokens tokens = new Tokens();

    public Account(UserService userInfo) {
        this.userInfo = userInfo;
    }

    public String getService() {
        return userInfo.getService();
    }

    /** The account's user id at its service. */
    public String getAccountId() {
        return userInfo.getUserid();
    }

    public String getName() {
        return userInfo.getName();
    }

    public void setName(String name) {
        userInfo.setName(name);
    }

    public String getIcon() {
        return userInfo.getProfileImageUrl();
    }

    public String getImageUrl() {
        return userInfo.getProfileImageUrl();
    }

    public String getAvatarUrl() {
        return userInfo.getProfileImageUrl();
    }

    public void setAvatarUrl(String avatarUrl) {
        userInfo.setProfileImageUrl(avatarUrl);
    }

    public UserService getUserService() {
        return userInfo;
    }

    /** The tokens, or null when the app holds no access token for this account. */
    public Tokens getCredentials() {
        return tokens.accessToken != null ? tokens : null;
    }

    /** The config of the account's service, null while the services config has none for it. */
    public ConfigService getConfigService() {
        return FlipboardManager.getInstance().getConfigService(getService());
    }

    /** Whether the given service and user id are this account. */
    public boolean hasService(String service, String userId) {
        return service != null && service.equals(getService()) && userId != null && userId.equals(getAccountId());
    }

    /** An account the server gave a user id for; without one it can't be used for requests. */
    public boolean isValid() {
        return getAccountId() != null;
    }

    /** Whether the server says this account has a premium subscription at its service. */
    public boolean isPremium() {
        return SUBSCRIPTION_LEVEL_PREMIUM.equalsIgnoreCase(userInfo.getSubscriptionLevel());
    }

    /** Whether the service puts (some) content behind a paywall: a subscription service in the server config. */
    public static boolean hasPaywall(String service) {
        ConfigService configService = service == null ? null : FlipboardManager.getInstance().getConfigService(service);
        return configService != null && configService.isSubscriptionService;
    }

    @Override
    public String toString() {
        return "Account[" + getService() + ": " + getAccountId() + "]";
    }

    /** Access and refresh token of an account. */
    public static class Tokens {
        public String accessToken;
        public String refreshToken;
    }
}
