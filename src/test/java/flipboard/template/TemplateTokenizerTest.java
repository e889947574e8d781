/*
 * Checks that the tokenizer splits template text by registered patterns, each with a type code. A
 * brace or angle bracket that starts no known placeholder is treated as literal text.
 */
package flipboard.template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TemplateTokenizerTest {

    @Test
    public void splitsPlaceholdersFromLiteralTextWithBracesAsPlainCharacters() {
        TokenPatterns patterns = new TokenPatterns();
        patterns.add("{title}", 1);
        patterns.add("<head>", 2);
        // The fallback pattern, type 0, takes either one lone brace or angle bracket, or a run of
        // characters that are neither, so "<html>" yields "<" and then "html>".
        patterns.add("({|<)|[^{<]+", 0);
        patterns.compile();
        TemplateTokenizer tokenizer = new TemplateTokenizer("<html><head>{title} {x}");
        tokenizer.setPatterns(patterns);
        StringBuilder tokens = new StringBuilder();
        // next returns -1 at the end of input; type and text describe the token just read.
        while (tokenizer.next() != -1) {
            tokens.append(tokenizer.type()).append('[').append(tokenizer.text()).append(']');
        }
        // Where "<head>" or "{title}" matches, it wins over the fallback's single-character match.
        // "{x}" is not registered, so it becomes "{" and "x}".
        assertEquals("0[<]0[html>]2[<head>]1[{title}]0[ ]0[{]0[x}]", tokens.toString());
    }
}
