/*
 * Describes a followable topic, possibly with nested subsections of the same type, plus the picker
 * state in isSelected.
 */
package flipboard.model;

import java.util.List;

import flipboard.base.BaseModel;

/**
 * A topic or board offered for following, with its subtopics.
 */
public class TopicInfo extends BaseModel {

    public String remoteid;
    public String title;
    public String feedType;
    /** The service the section belongs to, for sections from a service other than the default. */
    public String service;
    public String customizationType;
    public long followers;
    public boolean preselect;
    public List<TopicInfo> subsections;
    /**
     * transient, so it is left out of serialisation and reads false on a freshly read object.
     */
    public transient boolean isSelected;

    /**
     * An entry that stands for no real topic (it has no remote id), such as one that opens
     * search; it is never selected.
     */
    public boolean isQuasiTopic() {
        // Only a missing remoteid makes an entry quasi; the title plays no part.
        return remoteid == null;
    }
}
