/*
 * Holds three lists of first-run sections: topic-picker defaults, sections offered to choose from,
 * and default sections.
 */
package flipboard.model;

import flipboard.base.BaseModel;

import java.util.List;

public class ConfigFirstLaunch extends BaseModel {

    public List<FirstRunSection> TopicPickerDefaultSections;

    public List<FirstRunSection> SectionsToChooseFrom;

    public List<FirstRunSection> DefaultSections;
}
