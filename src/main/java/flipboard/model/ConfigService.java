/*
 * Models one configurable content service shown as a drawer item: public fields hold its icons,
 * labels, capability flags, login-window sizes, metering limits and call-to-action text, and the
 * methods turn them into display values. Many String fields hold keys rather than text, and their
 * accessors pass the key to getRemoteValue on the FlipboardManager instance and return what it
 * yields. Accessors that take a boolean choose between a field and its NoSub counterpart before
 * that lookup. getIcon and getName resolve values through fallback chains, and copy returns a
 * clone of the instance.
 */
package flipboard.model;

import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Implementing Cloneable is what lets the clone() call in copy get past Object.clone's
 * CloneNotSupportedException check.
 */
public class ConfigService extends ContentDrawerListItemBase implements Cloneable {

    /**
     * Initial width and height, 500, for each of the four tablet login page dimensions below.
     */
    private static final int DEFAULT_LOGIN_WINDOW_SIZE = 500;

    public String id;
    public String icon16URL;
    public String icon24URL;
    public String icon32URL;
    public String icon48URL;
    public String icon64URL;
    public String icon64OpaqueURL;
    public String icon96URL;
    public String icon128URL;
    public String displayName;
    public String displayNameKey;
    public String authenticationUserNameKey;
    public String authenticationMode;
    public String authenticationEndPoint;
    public String verifiedImageURL;
    public String tocServiceTileColor;
    public String tocSignInTextKey;
    public List<String> contentDomainURLs;
    /**
     * Being transient, this is skipped by Java serialization and by Gson's default settings, so it
     * stays false unless code sets it after construction.
     */
    public transient boolean fromServer;
    public String subsectionMethodName;
    public String likeActionType;
    public String likeIconStyle;
    public String primaryShareButtonTitleKey;
    public String secondaryShareButtonTitleKey;
    public String shareActionType;
    public String shareIconStyle;
    public boolean supportsUnreadCounts;
    public boolean canShare;
    /**
     * canRead, showSignIn, supportsLike and supportsUnlike start true while the other boolean
     * flags start false, so an instance whose flags are never assigned is readable, shows sign-in
     * and supports like and unlike.
     */
    public boolean canRead = true;
    public boolean canCompose;
    public boolean showSignIn = true;
    public boolean supportsShareTargets;
    public boolean supportsMultipleSelectedShareTargets;
    public boolean isSubscriptionService;
    public String pastTenseLikeAlertTitleKey;
    public String pastTenseShareAlertTitleKey;
    public String shareItemPlaceholderStringKey;
    public String singularShareItemStringKey;
    public String pluralShareItemStringKey;
    public String singularGenericItemStringKey;
    public String pluralGenericItemStringKey;
    public String pluralShareTargetDisplayNameKey;
    public boolean supportsLike = true;
    public boolean supportsUnlike = true;

    public String subscribeWebLink;

    public boolean hideLikesInSocialCard;

    public List<String> androidShareAppPackageName;
    public boolean defaultShareTextEnabled;
    public boolean newestCommentsFirst;

    /**
     * Each tablet login dimension starts at DEFAULT_LOGIN_WINDOW_SIZE, giving a 500 by 500 window
     * in both orientations until assigned.
     */
    public int loginPageTabletPortraitWidth = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletPortraitHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletLandscapeWidth = DEFAULT_LOGIN_WINDOW_SIZE;

    public int loginPageTabletLandscapeHeight = DEFAULT_LOGIN_WINDOW_SIZE;

    // Metering

    public String meteringTimeUnit = "day";

    public int meteringUnitsPerSession = 1;

    /**
     * Most callToAction and state fields below hold keys for getRemoteValue, not display text, and
     * most have a NoSub twin chosen when the accessor's boolean is false; the four
     * callToActionButtonLink fields are returned as stored, without a lookup.
     */
    public String callToActionLeadPromptSignIn;

    public String callToActionLeadPromptSignInBoldSubstring;

    public String callToActionLeadPromptSignInNoSub;

    public String callToActionLeadPromptSignInBoldSubstringNoSub;

    public String callToActionLeadPromptSubscribe;

    public String callToActionLeadPromptSubscribeBoldSubstring;

    public String callToActionLeadPromptSubscribeNoSub;

    public String callToActionLeadPromptSubscribeBoldSubstringNoSub;

    public String callToActionLeadPromptUpgrade;

    public String callToActionLeadPromptUpgradeBoldSubstring;

    public String callToActionLeadPromptUpgradeNoSub;

    public String callToActionLeadPromptUpgradeBoldSubstringNoSub;

    public String callToActionButtonTitleForNonAuthenticated;

    public String callToActionButtonTitleForNonAuthenticatedNoSub;

    public String callToActionButtonTitleForNonSubscriber;

    public String callToActionButtonTitleForNonSubscriberNoSub;

    public String callToActionButtonLinkForNonAuthenticated;

    public String callToActionButtonLinkForNonAuthenticatedNoSub;

    public String callToActionButtonLinkForNonSubscriber;

    public String callToActionButtonLinkForNonSubscriberNoSub;

    public String callToActionSubscribePrompt;

    public String callToActionSubscribePromptForTabletNonAuthenticated;

    public String callToActionSubscribePromptForTabletNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated;

    public String callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub;

    public String callToActionSubscribePromptForTabletAuthenticated;

    public String callToActionSubscribePromptForTabletAuthenticatedNoSub;

    public String callToActionSubscribePromptForSmartphoneAuthenticated;

    public String callToActionSubscribePromptForSmartphoneAuthenticatedNoSub;

    public String callToActionUpgradePromptForTablet;

    public String callToActionUpgradePromptForTabletNoSub;

    public String callToActionUpgradePromptForSmartphone;

    public String callToActionUpgradePromptForSmartphoneNoSub;

    public String stateNonAuthenticatedHTML;

    public String stateNonAuthenticatedTabletHTML;

    public String stateNonAuthenticatedTabletNoSubHTML;

    public String stateNonAuthenticatedSmartphoneHTML;

    public String stateNonAuthenticatedSmartphoneNoSubHTML;

    public String stateAuthenticatedNonSubscriberTabletHTML;

    public String stateAuthenticatedNonSubscriberTabletNoSubHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneHTML;

    public String stateAuthenticatedNonSubscriberSmartphoneNoSubHTML;

    public String stateAuthenticatedNonEntitledTabletHTML;

    public String stateAuthenticatedNonEntitledTabletNoSubHTML;

    public String stateAuthenticatedNonEntitledSmartphoneHTML;

    public String stateAuthenticatedNonEntitledSmartphoneNoSubHTML;

    /**
     * Starts at 3 articles per session, while minimumReadArticlesBeforeMeteringShown below starts
     * at 0.
     */
    public int meteringMaxArticleCountPerSession = 3;

    public int minimumReadArticlesBeforeMeteringShown = 0;

    /**
     * Kept in seconds: TimeUnit.DAYS.toSeconds(30) gives 30 × 86400 = 2,592,000.
     */
    public long meteringReadArticleExpirationTime = TimeUnit.DAYS.toSeconds(30);

    public Image meteringPartnerLogo;

    public String meteringInterstitialBackgroundUrl = "http://cdn.newsreader.example/assets/partner/interstitial.jpg";

    public String meteringRoadblockBackgroundUrl = "http://cdn.newsreader.example/assets/partner/roadblock.jpg";

    public boolean meteringShowRoadblockViewsEverywhere;

    /**
     * Uses the literal displayName when present; only when it is null is displayNameKey looked up
     * through getRemoteValue, so a set displayName overrides the remote text.
     */
    public String displayName() {
        return displayName != null ? displayName : FlipboardManager.getInstance().getRemoteValue(displayNameKey);
    }

    /**
     * Like the accessors that follow, resolves its key field through getRemoteValue on every call;
     * nothing is cached in this object.
     */
    public String primaryShareButtonTitle() {
        return FlipboardManager.getInstance().getRemoteValue(primaryShareButtonTitleKey);
    }

    public String secondaryShareButtonTitle() {
        return FlipboardManager.getInstance().getRemoteValue(secondaryShareButtonTitleKey);
    }

    public String pastTenseLikeAlertTitle() {
        return FlipboardManager.getInstance().getRemoteValue(pastTenseLikeAlertTitleKey);
    }

    public String singularShareItemString() {
        return FlipboardManager.getInstance().getRemoteValue(singularShareItemStringKey);
    }

    public String pluralShareItemString() {
        return FlipboardManager.getInstance().getRemoteValue(pluralShareItemStringKey);
    }

    public String pastTenseShareAlertTitle() {
        return FlipboardManager.getInstance().getRemoteValue(pastTenseShareAlertTitleKey);
    }

    public String shareItemPlaceholderString() {
        return FlipboardManager.getInstance().getRemoteValue(shareItemPlaceholderStringKey);
    }

    public String tocSignInText() {
        return FlipboardManager.getInstance().getRemoteValue(tocSignInTextKey);
    }

    public String pluralShareTargetDisplayName() {
        return FlipboardManager.getInstance().getRemoteValue(pluralShareTargetDisplayNameKey);
    }

    public String singularGenericItemString() {
        return FlipboardManager.getInstance().getRemoteValue(singularGenericItemStringKey);
    }

    public String pluralGenericItemString() {
        return FlipboardManager.getInstance().getRemoteValue(pluralGenericItemStringKey);
    }

    /**
     * For this and the following boolean accessors, true selects the plain field and false its
     * NoSub twin before the lookup; for example callToActionLeadPromptSignIn(false) looks up
     * callToActionLeadPromptSignInNoSub.
     */
    public String callToActionLeadPromptSignIn(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionLeadPromptSignIn : callToActionLeadPromptSignInNoSub);
    }

    public String callToActionLeadPromptSignInBoldSubstring(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionLeadPromptSignInBoldSubstring : callToActionLeadPromptSignInBoldSubstringNoSub);
    }

    public String callToActionLeadPromptUpgrade(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionLeadPromptUpgrade : callToActionLeadPromptUpgradeNoSub);
    }

    public String callToActionLeadPromptUpgradeBoldSubstring(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionLeadPromptUpgradeBoldSubstring : callToActionLeadPromptUpgradeBoldSubstringNoSub);
    }

    public String callToActionLeadPromptSubscribe(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionLeadPromptSubscribe : callToActionLeadPromptSubscribeNoSub);
    }

    public String callToActionLeadPromptSubscribeBoldSubstring(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionLeadPromptSubscribeBoldSubstring : callToActionLeadPromptSubscribeBoldSubstringNoSub);
    }

    public String callToActionButtonTitleForNonAuthenticated(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionButtonTitleForNonAuthenticated : callToActionButtonTitleForNonAuthenticatedNoSub);
    }

    public String callToActionButtonTitleForNonSubscriber(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionButtonTitleForNonSubscriber : callToActionButtonTitleForNonSubscriberNoSub);
    }

    /**
     * Unlike its neighbours, returns the chosen field directly with no getRemoteValue lookup, so
     * the field holds the link itself.
     */
    public String callToActionButtonLinkForNonAuthenticated(boolean tabletSize) {
        return (tabletSize ? callToActionButtonLinkForNonAuthenticated : callToActionButtonLinkForNonAuthenticatedNoSub);
    }

    public String callToActionButtonLinkForNonSubscriber(boolean tabletSize) {
        return (tabletSize ? callToActionButtonLinkForNonSubscriber : callToActionButtonLinkForNonSubscriberNoSub);
    }

    /**
     * Takes no flag and has no NoSub twin, so it looks up callToActionSubscribePrompt on every
     * call.
     */
    public String callToActionSubscribePrompt() {
        return FlipboardManager.getInstance().getRemoteValue(callToActionSubscribePrompt);
    }

    public String callToActionSubscribePromptForTabletNonAuthenticated(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionSubscribePromptForTabletNonAuthenticated : callToActionSubscribePromptForTabletNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneNonAuthenticated(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionSubscribePromptForSmartphoneNonAuthenticated : callToActionSubscribePromptForSmartphoneNonAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForTabletAuthenticated(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionSubscribePromptForTabletAuthenticated : callToActionSubscribePromptForTabletAuthenticatedNoSub);
    }

    public String callToActionSubscribePromptForSmartphoneAuthenticated(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionSubscribePromptForSmartphoneAuthenticated : callToActionSubscribePromptForSmartphoneAuthenticatedNoSub);
    }

    public String callToActionUpgradePromptForTablet(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionUpgradePromptForTablet : callToActionUpgradePromptForTabletNoSub);
    }

    public String callToActionUpgradePromptForSmartphone(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? callToActionUpgradePromptForSmartphone : callToActionUpgradePromptForSmartphoneNoSub);
    }

    /**
     * The HTML state accessors follow the same flag rule; none of the methods here read
     * stateNonAuthenticatedHTML, which is reachable only as the public field.
     */
    public String stateNonAuthenticatedTabletHTML(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? stateNonAuthenticatedTabletHTML : stateNonAuthenticatedTabletNoSubHTML);
    }

    public String stateNonAuthenticatedSmartphoneHTML(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? stateNonAuthenticatedSmartphoneHTML : stateNonAuthenticatedSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberTabletHTML(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? stateAuthenticatedNonSubscriberTabletHTML : stateAuthenticatedNonSubscriberTabletNoSubHTML);
    }

    public String stateAuthenticatedNonSubscriberSmartphoneHTML(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? stateAuthenticatedNonSubscriberSmartphoneHTML : stateAuthenticatedNonSubscriberSmartphoneNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledTabletHTML(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? stateAuthenticatedNonEntitledTabletHTML : stateAuthenticatedNonEntitledTabletNoSubHTML);
    }

    public String stateAuthenticatedNonEntitledSmartphoneHTML(boolean tabletSize) {
        return FlipboardManager.getInstance().getRemoteValue(tabletSize ? stateAuthenticatedNonEntitledSmartphoneHTML : stateAuthenticatedNonEntitledSmartphoneNoSubHTML);
    }

    @Override
    public String getIcon() {
        // Prefers the inherited icon field, then walks the sized URLs from largest to smallest;
        // for example, with icon and icon128URL null but icon96URL set it returns icon96URL, and
        // with all of them null it returns null.
        return icon != null ? icon : (icon128URL != null ? icon128URL : icon96URL != null ? icon96URL
                : icon64URL != null ? icon64URL : icon48URL != null ? icon48URL : icon32URL != null ? icon32URL
                        : icon24URL != null ? icon24URL : icon16URL != null ? icon16URL : null);
    }

    @Override
    public String getName() {
        // title comes first, then displayName(), which itself falls back to the remote value of
        // displayNameKey.
        String name = (this.title != null) ? this.title : displayName();
        // The last resort capitalizes id, so a service with no title, displayName or remote name
        // still gets a label from its id.
        return (name != null) ? name : StringUtil.capitalize(id);
    }

    @Override
    public boolean isFolder() {
        // Returns true whatever children holds, overriding the base rule that ties folder status
        // to getChildren() being non-null.
        return true;
    }

    public String getVerifiedImageURLOrDefault() {
        // Falls back to a fixed image URL when verifiedImageURL is null.
        return verifiedImageURL != null ? verifiedImageURL : "http://cdn.newsreader.example/serviceIcons/twitter-verified-small.png";
    }

    @Override
    public int getItemType() {
        // Fixed type code 5, distinct from the 6 returned by ConfigServices.
        return 5;
    }

    /**
     * Returns this.clone() cast to ConfigService, or null if clone throws
     * CloneNotSupportedException, so callers must handle a null result.
     */
    public ConfigService copy() {
        try {
            return (ConfigService) this.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

}
