/*
 * Builds the comma-separated "experimentId_groupId" string that describes this session's
 * experiments. The string comes from three sources. Client-assigned pairs are stored in
 * preferences under "experiments_from_client". Server experiments are stored as JSON under
 * "experiments_from_server". Client-test groups that a server map switched on are also included.
 * saveServerExperiments stores a new map, and loadServerExperiments replays a stored one. Both
 * pass the map to applyServerExperiments, which rebuilds the in-memory strings and sets
 * ExperimentFlags. Until one of the two runs in a process, getExperiments returns only the client
 * part.
 */
package flipboard.experiments;

import android.content.SharedPreferences;

import flipboard.base.JsonParser;
import flipboard.service.FlipboardManager;
import flipboard.toolbox.StringFormatter;
import flipboard.toolbox.StringUtil;
import flipboard.util.CrashReports;

import java.util.Map;

/**
 * Keeps track of which experiments and experiment groups a particular session is a part of.
 */
public final class ExperimentLogger  {

    /**
     * Stays null until an applied map has at least one entry that is not a client test.
     */
    private static String serverExperiments;
    /**
     * Rebuilt from scratch on every applyServerExperiments call.
     */
    private static StringBuilder clientTestGroups = new StringBuilder();

    public static void addClientExperiment(String experimentId, String groupId) {
        // Both ids must be non-empty, because an empty part would produce a malformed pair.
        if (StringUtil.isEmpty(experimentId) || StringUtil.isEmpty(groupId)) {
            throw new IllegalArgumentException("Experiment Id:" + experimentId + " or group id:" + groupId + " is null or empty");
        }

        // For example, "231" and "2" become "231_2".
        String experimentGroup = StringFormatter.format("%s_%s", experimentId, groupId);

        String clientExperiments = FlipboardManager.getInstance().getPreferences().getString("experiments_from_client", null);
        if (clientExperiments == null || clientExperiments.length() == 0) {
            clientExperiments = experimentGroup;
        }

        // Only add if it's not already there
        else if (!clientExperiments.contains(experimentGroup)) {
            // For example, an existing "231_1" plus "246_2" gives "231_1,246_2".
            clientExperiments = StringFormatter.format("%s,%s", clientExperiments, experimentGroup);
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        FlipboardManager.getInstance().getPreferences().edit().putString("experiments_from_client", clientExperiments).apply();
    }

    public static void saveServerExperiments(Map<String, Object> experiments) {
        if (experiments != null) {
            // The JSON is stored before applying it so that loadServerExperiments can rebuild the
            // same state on a later launch. A null map leaves the previously stored value and
            // flags as they were.
            FlipboardManager.getInstance().getPreferences().edit().putString("experiments_from_server", JsonParser.toJson(experiments)).apply();
            applyServerExperiments(experiments);
        }
    }

    public static void loadServerExperiments(SharedPreferences preferences) {
        String json = preferences.getString("experiments_from_server", null);
        if (json != null) {
            // Parsed back as a raw Map of experiment id to entry map.
            Map<String, Object> experiments = JsonParser.fromJson(json, Map.class);
            if (experiments != null) {
                applyServerExperiments(experiments);
            } else {
                // Valid stored text that parses to null is reported along with the text itself.
                CrashReports.reportWithInfo(new RuntimeException("Experiments was null, but json was not"), json);
            }
        }
    }

    /**
     * Get experiments in a comma separated text format of experimentId_groupId pairs.
     */
    public static String getExperiments() {
        // Order: client pairs, then server pairs, then client-test groups, with commas only
        // between non-empty parts. For example, "231_1" + "100_2" + "323_3" gives
        // "231_1,100_2,323_3".
        StringBuilder builder = new StringBuilder();

        String clientExperiments = FlipboardManager.getInstance().getPreferences().getString("experiments_from_client", null);
        if (clientExperiments != null && clientExperiments.length() > 0) {
            builder.append(clientExperiments);
        }

        if (serverExperiments != null) {
            if (builder.length() != 0) {
                builder.append(",");
            }

            builder.append(serverExperiments);
        }


        if (clientTestGroups != null && clientTestGroups.length() > 0) {
            if (builder.length() != 0) {
                builder.append(",");
            }

            builder.append(clientTestGroups);
        }

        return builder.toString();
    }

    /**
     * Each value in the map is itself a map that holds "group" and an optional "client_test"
     * boolean.
     */
    private synchronized static void applyServerExperiments(Map<String, Object> experiments) {
        StringBuilder experimentString = new StringBuilder();

        // Reset client test groups
        clientTestGroups = new StringBuilder();

        for (String experimentId : experiments.keySet()) {
            Map<String, Object> experimentObject = StringUtil.getMap(experiments, experimentId);
            boolean clientTest = StringUtil.getBoolean(experimentObject, "client_test", false);
            String group = StringUtil.getString(experimentObject, "group");
            // Entries without a group are skipped entirely. They appear in neither output and
            // change no flag.
            if (!StringUtil.isEmpty(group)) {
                boolean affectedGroups = false;

                // Client-test entries go to clientTestGroups and the flags, never to
                // serverExperiments.
                if (clientTest) {
                    switch (experimentId) {
                        // For 246, groups 1 and 2 turn the flag off and group 3 turns it on. Any
                        // other group also turns it off but is not recorded.
                        case "246":
                            switch (group) {
                                case "2":
                                    ExperimentFlags.experiment246 = false;
                                    affectedGroups = true;
                                    break;
                                case "3":
                                    ExperimentFlags.experiment246 = true;
                                    affectedGroups = true;
                                    break;
                                case "1":
                                    ExperimentFlags.experiment246 = false;
                                    affectedGroups = true;
                                    break;
                                default:
                                    ExperimentFlags.experiment246 = false;
                                    break;
                            }
                            break;

                        // For 323, an unknown group leaves the flag unchanged and unrecorded.
                        case "323":
                            switch (group) {
                                case "2":
                                    ExperimentFlags.experiment323 = false;
                                    affectedGroups = true;
                                    break;
                                case "3":
                                    ExperimentFlags.experiment323 = true;
                                    affectedGroups = true;
                                    break;
                                case "1":
                                    ExperimentFlags.experiment323 = false;
                                    affectedGroups = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }

                    // Only recognised id/group pairs are recorded. For example, 323 with group "3"
                    // sets the flag to true and appends "323_3". Client-test ids other than 246
                    // and 323 are never recorded.
                    if (affectedGroups) {
                        if (clientTestGroups.length() != 0) {
                            clientTestGroups.append(',');
                        }

                        clientTestGroups.append(experimentId);
                        clientTestGroups.append('_');
                        clientTestGroups.append(group);
                    }
                } else {
                    if (experimentString.length() != 0) {
                        experimentString.append(",");
                    }

                    experimentString.append(experimentId);
                    experimentString.append("_");
                    experimentString.append(group);
                }
            }
        }

        // The string is replaced only when this map produced at least one pair, so a map with only
        // client tests keeps the previous serverExperiments.
        if (experimentString.length() > 0) {
            serverExperiments = experimentString.toString();
        }
    }
}
