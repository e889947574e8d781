/*
 * Holds the user's server-side state in three levels, UserState to State to Data, each built with
 * a default so that a fresh object reads through without null checks.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

import flipboard.base.BaseModel;

/**
 * The user's settings kept on the server (followed sections, muted authors and sites, share
 * services, layout density), with the revision that each update increments.
 */
public class UserState extends BaseModel {

    public long userid;
    public int revision;
    public State state = new State();

    public List<String> getSelectedShareServices() {
        // Returns the live list, not a copy, and null when none was stored, since this field has
        // no default.
        return state.data.selectedShareServices;
    }

    public static class State extends BaseModel {
        public Data data = new Data();
    }

    public static class Data extends BaseModel {
        /** The sections the user follows, in TOC order (cover stories first); null when none were stored. */
        public List<TocSection> tocSections;
        /**
         * These start empty, so loops such as NotificationMessage.Actor.isMuted run without a null
         * check.
         */
        public List<MutedAuthor> mutedAuthors = new ArrayList<>();
        public List<String> mutedSourceDomains = new ArrayList<>();
        public List<String> selectedShareServices;
        public String prominenceOverrideType;
    }

    public static class MutedAuthor extends BaseModel {
        public String authorID;
        public String authorUsername;
        public String authorDisplayName;
        public String serviceName;
    }
}
