/*
 * Walks a template one token at a time. setPatterns must be called before next on a non-empty
 * template, and it restarts from the first character, so switching rules mid-template rescans from
 * the start. next anchors each match at the current position, and type and text then report the
 * last token found.
 */
package flipboard.template;

import java.util.regex.Matcher;

/**
 * Splits a template into tokens by the rules of a {@link TokenPatterns}: at each position the
 * first rule that matches there gives the next token.
 */
public class TemplateTokenizer {

    private final String template;
    private Matcher matcher;
    private TokenPatterns patterns;
    private int position;
    private int type = -1;
    private String text;

    public TemplateTokenizer(String template) {
        this.template = template;
    }

    public void setPatterns(TokenPatterns patterns) {
        this.patterns = patterns;
        this.matcher = patterns.pattern().matcher(template);
        this.position = 0;
    }

    /**
     * Moves to the next token and returns its type; -1 at the end of the template, or where no
     * rule matches (the rest of the template is then skipped).
     */
    public int next() {
        if (position >= template.length()) {
            return type = -1;
        }
        matcher.region(position, template.length());
        // An empty match would not move the position, and next would return the same token
        // forever. It therefore ends the scan like a failed match; for example, a rule "a*" at
        // "b".
        if (!matcher.lookingAt() || matcher.end() == position) {
            position = template.length();
            return type = -1;
        }
        text = matcher.group();
        position = matcher.end();
        return type = patterns.typeOf(matcher);
    }

    /** The type of the current token. */
    public int type() {
        return type;
    }

    /** The text of the current token. */
    public String text() {
        return text;
    }
}
