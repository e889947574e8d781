/*
 * Hosts one of several fragments chosen by the integer extra "generic_fragment_type", which
 * createIntent writes along with a title and a nav-from value. onCreate maps the type to a
 * fragment, picks a layout with or without a toolbar, and places the fragment in the container.
 * The same type gives the screen name and, for type 26, a slide-down exit animation. Activity
 * results are forwarded to every attached fragment.
 */
package flipboard.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.gui.PinValidatorFragment;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.discovery.DiscoveryFragment;
import flipboard.gui.section.EmptyMagazineFragment;
import flipboard.gui.section.FindFriendsFragment;
import flipboard.gui.section.FindFriendsFragment2;
import flipboard.gui.section.SidebarMagazinesFragment;
import flipboard.app.R;
import flipboard.toolbox.StringUtil;

import java.util.List;

public class GenericFragmentActivity extends FlipboardActivity2 {
    /**
     * Types 16 and 26 use the layout without a toolbar, so any title extra is ignored for them.
     */
    private static final List<Integer> toolbarlessTypes = StringUtil.asList(new Integer[]{16, 26});
    private android.support.v4.app.Fragment fragment;
    private int fragmentType;

    @Override
    public final String getScreenName() {
        // Any type not listed here, including the default 0, is reported as "unnamed_generic".
        String screenName = "unnamed_generic";
        int i = fragmentType;
        if (i == 2) {
            screenName = "accounts";
        } else if (i == 3) {
            screenName = "request_log";
        } else if (i == 13) {
            screenName = "barcode_authenticator";
        } else if (i == 18) {
            screenName = "pin_validator";
        } else if (i == 10) {
            screenName = "magazine_grid";
        } else if (i == 16) {
            screenName = "magazine_contributors";
        } else if (i == 12) {
            screenName = "magazine_empty";
        } else if (i == 26) {
            screenName = "discover_generic";
        } else if (i == 27) {
            screenName = "generic_webview";
        } else if (i == 4) {
            screenName = "user_list";
        } else if (i == 5) {
            screenName = "suggested_users";
        } else if (i == 15) {
            screenName = "licenses";
        }
        return screenName;
    }

    @Override
    protected void onCreate(Bundle savedState) {
        // Without extras the activity finishes at once; the base onCreate still runs first, as the
        // platform requires.
        final Bundle extras = getIntent().getExtras();
        if (extras == null) {
            super.onCreate(savedState);
            finish();
            return;
        }
        super.onCreate(savedState);
        fragmentType = extras.getInt("generic_fragment_type", 0);
        String navFrom = extras.getString("extra_nav_from");
        // A type with no case here leaves fragment null, so nothing is added and the container
        // stays empty.
        switch (fragmentType) {
            case 18: {
                fragment = PinValidatorFragment.newInstance();
                break;
            }
            case 3: {
                fragment = new flipboard.gui.debug.RequestLogFragment();
                break;
            }
            case 4: {
                fragment = new FindFriendsFragment2();
                // This fragment receives the whole extras bundle as its arguments, rather than
                // selected values.
                fragment.setArguments(extras);
                break;
            }
            case 5: {
                fragment = FindFriendsFragment.newInstance(extras.getString("extra_user_id"), navFrom);
                // Back gestures are turned off for types 5 and 26.
                backGestureEnabled = false;
                break;
            }
            case 2: {
                fragment = flipboard.gui.personal.AccountsFragment.newInstance();
                break;
            }
            case 10: {
                fragment = SidebarMagazinesFragment.newInstance(extras.getString("extra_section_id"), navFrom);
                break;
            }
            case 13: {
                fragment = BarcodeAuthenticatorFragment.newInstance((Uri) extras.getParcelable("extra_token_uri"));
                break;
            }
            case 12: {
                fragment = new EmptyMagazineFragment();
                break;
            }
            case 16: {
                fragment = MagazineContributorsFragment.newInstance(extras.getString("extra_section_id"));
                break;
            }
            case 26: {
                fragment = new DiscoveryFragment();
                backGestureEnabled = false;
                break;
            }
            case 27: {
                fragment = LegalWebFragment.newInstance(extras.getString("extra_url"), navFrom);
                break;
            }
            case 15: {
                fragment = LicensesFragment.newInstance();
                break;
            }
        }
        FLToolbar toolbar = null;
        String extra = extras.getString("fragment_title");
        if (toolbarlessTypes.contains(fragmentType)) {
            setContentView(R.layout.fragment_container);
        } else {
            setContentView(R.layout.fragment_container_with_toolbar);
            toolbar = (FLToolbar) findViewById(R.id.toolbar);
            setToolbar(toolbar);
            // Only the empty-magazine screen shows a divider under its toolbar.
            if (fragmentType == 12) {
                toolbar.getStyled().setDividerEnabled(true);
            }
        }
        // The title is applied only when a toolbar exists, so toolbarless types skip it.
        if (extra != null && toolbar != null) {
            toolbar.setTitle(extra);
        }
        if (fragment != null) {
            // replace swaps out any fragment already in the container; the tag lets the fragment
            // be found again by name.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment, "generic_fragment_type").commit();
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Type 26 slides out to the bottom while the screen underneath stays in place; the
        // transition is overridden after super.finish().
        if (fragmentType == 26) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_to_bottom);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (fragment != null) {
            fragment.setUserVisibleHint(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are passed to every fragment in the manager, not only the hosted one; null
        // entries in the list are skipped.
        for (android.support.v4.app.Fragment f : getSupportFragmentManager().getFragments()) {
            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Writes only the title, type and nav-from extras; types that read other extras, such as
     * extra_section_id or extra_url, need the caller to add them.
     */
    public static Intent createIntent(Context context, String title, int type, String navFrom) {
        Intent intent = new Intent(context, GenericFragmentActivity.class);
        intent.putExtra("fragment_title", title);
        intent.putExtra("generic_fragment_type", type);
        intent.putExtra("extra_nav_from", navFrom);
        return intent;
    }
}
