/*
 * Groups the content guide's available editions and its folders of sections.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public class ConfigContentGuide extends BaseModel {
    public List<ConfigEdition> editions;

    public List<ConfigFolder> sections;
}
