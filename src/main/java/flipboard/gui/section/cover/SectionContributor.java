/*
 * Immutable value holder: both fields are final and set once in the constructor, and nothing here
 * checks them for null.
 */
package flipboard.gui.section.cover;

import flipboard.model.Image;

/**
 * A person shown on a section cover as having contributed to the section: a name and an avatar.
 */
public final class SectionContributor {
    public final String name;
    public final Image image;

    public SectionContributor(String name, Image image) {
        this.name = name;
        this.image = image;
    }
}
