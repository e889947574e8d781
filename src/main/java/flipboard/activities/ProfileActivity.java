/*
 * Hosts a board guide fragment under a white, inverted toolbar titled "profile". The launching
 * intent's extras become the fragment's arguments.
 */
package flipboard.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import flipboard.gui.actionbar.FLToolbar;
import flipboard.app.R;

/**
 * Presents the information that appears on a users' profile page.
 */
public class ProfileActivity extends FlipboardActivity2 {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bottomSheetEnabled = true;

        setContentView(R.layout.fragment_container_with_toolbar);
        FLToolbar toolbar = (FLToolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.profile);
        toolbar.setBackgroundColor(Color.WHITE);
        toolbar.getStyled().setInverted(true);

        View fragmentContainer = findViewById(R.id.fragment_container);
        BoardGuideFragment fragment = new BoardGuideFragment();
        fragment.setArguments(getIntent().getExtras());
        // The fragment is added only on a first create. After recreation the fragment manager
        // restores the "PROFILE" fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction(
            ).add(fragmentContainer.getId(), fragment, "PROFILE"
            ).commit(
            );
        }
    }

    @Override
    public final String getScreenName() {
        return "profile";
    }
}
