/*
 * Describes one edition by display name, locale and language, and flags the current one.
 */
package flipboard.model;

import flipboard.base.BaseModel;

public class ConfigEdition extends BaseModel {
    public String displayName;

    public String locale;

    public String language;

    public boolean currentEdition;
}
