/*
 * Builds one alternation from all rules, so a single lookingAt tries them in the order added. It
 * records which capture group wraps each rule, so the winning rule can be found from the match.
 */
package flipboard.template;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The token rules of a {@link TemplateTokenizer}: patterns, each with the token type it gives,
 * tried in the order they were added. Patterns are regular expressions in which braces are plain
 * characters, so "{title}" matches that text and "({|<)|[^{<]+" matches one brace or angle bracket,
 * or a run of other characters. Call {@link #compile} after the last add.
 */
public class TokenPatterns {

    private final StringBuilder combined = new StringBuilder();
    private final List<Integer> types = new ArrayList<>();
    /** For each rule, the number of the group that holds it in the combined pattern. */
    private final List<Integer> groups = new ArrayList<>();
    private int groupCount;
    private Pattern pattern;

    public void add(String rule, int type) {
        String regex = rule.replace("{", "\\{").replace("}", "\\}");
        // Compiling the rule alone counts its own groups. For example, adding "({|<)|[^{<]+" first
        // gives "((\{|<)|[^\{<]+)", with group 1 for the rule and groupCount 2, so the next rule
        // gets group 3.
        int ruleGroups = Pattern.compile(regex).matcher("").groupCount();
        if (combined.length() > 0) {
            combined.append('|');
        }
        combined.append('(').append(regex).append(')');
        groups.add(groupCount + 1);
        types.add(type);
        groupCount += 1 + ruleGroups;
    }

    public void compile() {
        pattern = Pattern.compile(combined.toString());
    }

    Pattern pattern() {
        return pattern;
    }

    /** The type of the first rule that took part in the match, or -1. */
    int typeOf(java.util.regex.Matcher matcher) {
        // Only the wrapper group of the alternative that matched is non-null, so the first hit
        // gives the type; -1 comes only when no wrapper took part.
        for (int i = 0; i < groups.size(); i++) {
            if (matcher.group(groups.get(i)) != null) {
                return types.get(i);
            }
        }
        return -1;
    }
}
