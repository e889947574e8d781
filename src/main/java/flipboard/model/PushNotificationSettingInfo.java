/*
 * Holds the setting groups and lets callers look one up by title.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * From the config: the push notification settings offered, in titled groups.
 */
public class PushNotificationSettingInfo extends BaseModel {

    public List<Group> groups;

    /**
     * The setting names of the group with this title, or null when there is no such group.
     */
    public List<String> getSettingsForGroup(String groupTitle) {
        // groupTitle must not be null; the first group whose title equals it wins and its own list
        // is returned, not a copy, so the result is also null when that group has no settings.
        if (groups != null) {
            for (Group group : groups) {
                if (groupTitle.equals(group.title)) {
                    return group.settings;
                }
            }
        }
        return null;
    }

    public static class Group extends BaseModel {
        public String title;
        public List<String> settings;
    }
}
