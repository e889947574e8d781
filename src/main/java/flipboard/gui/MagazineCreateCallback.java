/*
 * Handles the response to creating a magazine. On success it takes the magazine object out of the
 * response map and converts it to a Magazine by round-tripping through JSON. It then records a
 * creation usage event with the compose view's navFrom, adds the magazine to the user and posts a
 * flip into it. On error it posts a runnable that shows an error message.
 */
package flipboard.gui;

import flipboard.base.JsonParser;
import flipboard.model.Magazine;
import flipboard.service.FlapApi;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringUtil;
import flipboard.util.ShareUtil;

import java.util.Map;

final class MagazineCreateCallback implements FlapApi.Callback {
    final FlipComposeView composeView;
    final FlipboardManager manager;

    MagazineCreateCallback(FlipComposeView composeview, FlipboardManager manager) {
        this.composeView = composeview;
        this.manager = manager;
    }

    @Override
    public void onSuccess(Object data) {
        Map<String, Object> map = (Map<String, Object>) data;
        Map<String, Object> magMap = StringUtil.getMap(map, "magazine");
        // A response without a magazine map, or one that fails to parse, ends here with no flip
        // and no error message.
        if (magMap != null) {
            Magazine magazine = JsonParser.fromJson(JsonParser.toJson(magMap),
                    Magazine.class);
            if (magazine != null) {
                ShareUtil.submitMagazineUsageEvent(magazine, composeView.navFrom);
                manager.getUser().addMagazine(magazine);
                FlipboardManager.getInstance().post(new MagazineCreateRunnable(this, magazine));
            }
        }
    }

    @Override
    public void onError(String message) {
        manager.post(new MagazineCreateErrorRunnable(this));
    }
}
