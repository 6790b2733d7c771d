/*
 * Rewrites the pronunciation strings in the ph attributes of a MaryXML document's t elements, then
 * hands the data to the inherited PronunciationModel processing. A first pass moves mid vowels
 * between their upper- and lowercase forms in every pronunciation not taken from the lexicon,
 * based on the nearest open or close phone to their right. A second pass gives comma, full stop
 * and opening parenthesis tokens a pos value and doubles an initial l, R or r. It then compares
 * each token with its next sibling and may join the two into one t element whose ph links both
 * pronunciations with changes at the word boundary. A last step rewrites a final n, R, s, s t or t
 * when no token with a ph follows. The class keeps no fields, so all state lives in the document,
 * and the second pass depends on the live token list shrinking as merged neighbours are removed.
 */
package marytts.language.sc;

import java.util.Locale;

import marytts.datatypes.MaryData;
import marytts.modules.PronunciationModel;
import marytts.util.dom.MaryDomUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Fake postlex module to add post-lexical rules: - add post-lexical NLPOS (pos to be used for postlexical rules) - eventually
 * applies other phonological rules valid for all allophones.
 **/
public class Postlex extends PronunciationModel {

    /**
     * Passes a Locale built from the language code "sc" to PronunciationModel; no other setup
     * happens here.
     */
    public Postlex() {
        super(new Locale("sc"));
    }

    /**
     * Add postlex NLPOS and phonological rules, and call PronunciationModel
     */
    @Override
    public MaryData process(MaryData d) throws Exception {
        // The rules below edit this Document directly and return nothing, so their effect reaches
        // the superclass only through the attributes and token text they change.
        Document doc = d.getDocument();

        // Runs before super.process so that the inherited step works on the document after every
        // rule has been applied; swapping the two calls would hand it the unmodified tokens.
        this.phonologicalRules(doc);

        // Whatever the superclass returns is passed back unchanged.
        return super.process(d);

    }

    /**
     * Apply phonological rules
     */
    private void phonologicalRules(Document doc) {

        // getElementsByTagName returns a live NodeList, and both passes read it by index. When the
        // second pass removes a merged neighbour, the list shrinks at once, so the next index
        // reaches the token after the removed one instead of visiting the removed word again.
        NodeList allTokens = doc.getElementsByTagName("t");

        /* remove tense in final syllables - but not for lexicon words */
        for (int i = 0; i < allTokens.getLength(); i++) {
            // This pass changes only attributes and removes nothing, so indices into the live list
            // stay stable throughout it.
            Element t = (Element) allTokens.item(i);

            // Tokens without a ph attribute are passed over by this pass entirely.
            if (t.hasAttribute("ph")) {

                // A token is processed when it has no g2p_method at all or any value other than
                // "lexicon"; the comparison is exact and case-sensitive.
                if (!t.hasAttribute("g2p_method") || !t.getAttribute("g2p_method").equals("lexicon")) {

                    String s = t.getAttribute("ph");
                    // Splitting on single spaces gives one entry per phone or marker: "' b e n e"
                    // gives the entries ', b, e, n, e. The loop below edits these entries in place
                    // while walking from the last one to the first.
                    String[] tokens = s.split(" ");

                    // Built up from the right by prepending each entry, so after the loop it holds
                    // the entries in their original order, joined by single spaces.
                    String new_s = "";
                    // Writes the incoming pronunciation to standard error; each entry is also
                    // written there as it is visited, and the open, close and change decisions go
                    // to standard output.
                    System.err.println("Meta " + s);

                    // Holds the class of the nearest open or close phone to the right of the
                    // current entry. It starts false, so a mid vowel with neither kind of phone
                    // after it is treated as open.
                    boolean close = false;
                    /* look for tense vowels */
                    for (int j = tokens.length - 1; j >= 0; j--) {
                        System.err.println(tokens[j]);

                        // a, aa and ah set the state to open for every mid vowel further left,
                        // until a close phone is met.
                        if (tokens[j].matches("(a|aa|ah)")) {
                            System.out.println("open: " + tokens[j]);
                            close = false;
                        }

                        else if (tokens[j].matches("(ii|i|ih|uu|u|uh|j|x|S|G|C|N)")) {
                            // The close set mixes vowels (ii, i, ih, uu, u, uh) with j, x, S, G, C
                            // and N; meeting any of them makes the mid vowels to the left take
                            // their lowercase forms.
                            System.out.println("close: " + tokens[j]);
                            close = true;
                        }

                        // tense vowels in final syllable
                        else if (close && tokens[j].matches("(EE|E|Eh|OO|O|Oh)")) {
                            // Reached only when the nearest classified phone to the right is
                            // close. Example: "' p O k u" walks u (close), k (no class), then
                            // turns O into o, giving "' p o k u". Entries that are neither open,
                            // close nor mid vowels leave the state as it is.
                            System.out.println("closing: " + tokens[j]);
                            if (tokens[j].equals("EE")) {
                                tokens[j] = "ee";
                            }
                            else if (tokens[j].equals("E") || tokens[j].equals("Eh")) {
                                // Eh and Oh have no separate lowercase form here: they fold into
                                // plain e and o, alongside E and O.
                                tokens[j] = "e";
                            }
                            else if (tokens[j].equals("OO")) {
                                tokens[j] = "oo";
                            }
                            else if (tokens[j].equals("O") || tokens[j].equals("Oh")) {
                                tokens[j] = "o";
                            }
                        }
                        // lax vowels in final syllable
                        else if (!close && tokens[j].matches("(ee|e|oo|o)")) {
                            // The mirror case: lowercase ee, e, oo and o with no close phone after
                            // them become EE, E, OO and O. Example: "' b e n e" walks e (still
                            // open, becomes E), n, then e (becomes E), giving "' b E n E".
                            System.out.println("opening: " + tokens[j]);
                            if (tokens[j].equals("ee")) {
                                tokens[j] = "EE";
                            }
                            else if (tokens[j].equals("e")) {
                                tokens[j] = "E";
                            }
                            else if (tokens[j].equals("oo")) {
                                tokens[j] = "OO";
                            }
                            else if (tokens[j].equals("o")) {
                                tokens[j] = "O";
                            }
                        }

                        // The rightmost entry starts the string and each later one goes in front
                        // with one space, which keeps the original order and adds no trailing
                        // space.
                        if (new_s.equals("")) {
                            new_s = tokens[j];
                        }
                        else {
                            new_s = tokens[j] + " " + new_s;
                        }
                    }
                    // ph is overwritten even when no vowel changed; in that case the value is the
                    // same entries rejoined with single spaces.
                    t.setAttribute("ph", new_s);
                    System.err.println(new_s);
                }

            }
        }

        /* Other rules */
        for (int i = 0; i < allTokens.getLength(); i++) {
            // Each iteration handles one token and at most one right neighbour. After a merge, the
            // neighbour has been removed from the live list, so the next index already points past
            // it.
            Element t = (Element) allTokens.item(i);
            // getNextSibling gives the node directly after t, or null when t is the last child; it
            // is cast to Element, so the rules treat neighbouring tokens as element siblings.
            Element next = (Element) t.getNextSibling();
            // The written form of the token, used to pick punctuation, to test the article and
            // preposition word lists, and as the first half of any merged text.
            String text = MaryDomUtils.tokenText(t);

            /* punctuation */
            if (text.equals(",")) {
                // The three punctuation checks head the else-if chain, so a comma, full stop or
                // opening parenthesis gets only its pos value and skips every ph rule below, even
                // if it has a ph.
                t.setAttribute("pos", "$,");
            }

            else if (text.equals(".")) {
                t.setAttribute("pos", "$.");
            }

            else if (text.equals("(")) {
                t.setAttribute("pos", "$(");
            }
            /* ---- */

            else if (t.hasAttribute("ph")) {
                // s is read once here and not read again until after the cross-word rules; every
                // rule below builds its new ph from this value.
                String s = t.getAttribute("ph");

                /* double an initial l, R or r */
                if (s.matches("(' )?(l|R|r)(.*)")) {
                    // Doubles the first l, R or r phone. With a leading ' mark, charAt(2) is that
                    // consonant and substring(2) the rest, so "' R o s a" becomes "' R R o s a";
                    // without the mark, "l a" becomes "l l a". Later rules in this pass build from
                    // the local s read above, not from this attribute.
                    if (s.charAt(0) == '\'') {
                        t.setAttribute("ph", "' " + s.charAt(2) + " " + s.substring(2, s.length()));
                    }
                    else {
                        t.setAttribute("ph", s.charAt(0) + " " + s);
                    }
                }

                else if (s.matches("(' )?ll(.*)")) {
                    if (s.charAt(0) == '\'') {
                        t.setAttribute("ph", "' " + s.charAt(2) + s.charAt(3) + " " + s.substring(3, s.length()));
                    }
                    else {
                        t.setAttribute("ph", s.charAt(0) + s.charAt(1) + " " + s);
                    }
                }



                /*------- post-articles, prepositions and contracted prepositions -----*/
                if (next != null && next.hasAttribute("ph")) {
                    // Records that a rule has already rewritten ph for this token. Every later
                    // rule tests !changed, so at most one rule applies per token, and the first
                    // one in written order wins.
                    boolean changed = false;
                    // The neighbour's pronunciation and text are read before any removal; they
                    // stay usable after next is detached from the tree because they are already
                    // held as strings.
                    String s_next = next.getAttribute("ph");
                    String text_next = MaryDomUtils.tokenText(next);

                    /* post-articles */
                    if (text.matches(
                            "(a|che|do|e|fa|o|re|se|tra|A|Che|Do|E|Fa|O|Re|Se|Tra|à|chè|dò|è|fà|ò|rè|sè|trà|À|Chè|Dò|È|Fà|Ò|Rè|Sè|Trà)")
                            && !text_next.matches(
                                    "(lu|la|los|las|lis|li|Lu|La|Los|Las|Lis|Li|lù|là|lòs|làs|lìs|lì|Lù|Là|Lòs|Làs|Lìs|Lì)")) {

                        /* 1st case */
                        if (s_next.matches("' (mm|n1|n2|n3|n4|nn|bb|dd|DD|gh|ss|ts|dz|ll|bh|dh)(.*)")) {

                            // Case 1 covers two-letter initials such as ll, mm or dz after a '
                            // mark. The texts are joined with a space, and ph becomes s, then the
                            // letters at positions 2 and 3, then " - " and all of s_next.
                            // Two-letter cases are tested before the one-letter cases 3 and 4,
                            // otherwise an initial "' ll" would be caught by the single l
                            // alternative and only one letter copied.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + s_next.charAt(2) + s_next.charAt(3) + " - " + s_next);
                            // Removal goes through next's own parent, so it works whatever element
                            // contains the tokens; afterwards the live list no longer holds next.
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 2nd case */
                        else if (s_next.matches("(mm|n1|n2|n3|n4|nn|bb|dd|DD|gh|ss|ts|dz|ll|bh|dh)(.*)")) {

                            // Same as case 1 for a two-letter initial without a ' mark, so the
                            // letters copied are at positions 0 and 1.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + s_next.charAt(0) + s_next.charAt(1) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }


                        /* 3rd case */
                        else if (s_next.matches("' (m|n|N|p|b|t|d|D|k|g|f|v|s|z|S|x|w|C|G|r|R|l|j)(.*)")) {
                            // A one-letter initial after a ' mark: only charAt(2) is appended to s
                            // before " - " and the whole next pronunciation.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + s_next.charAt(2) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4th case */
                        else if (s_next.matches("(m|n|N|p|b|t|d|D|k|g|f|v|s|z|S|x|w|C|G|r|R|l|j)(.*)")) {
                            // A one-letter initial without a ' mark. The lists in all four cases
                            // hold consonants only, so a next word starting with a vowel is not
                            // joined by this block, and the phone rules below may still join it.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + s_next.charAt(0) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                    }


                    /* contracted prepositions */
                    else if (text.matches("(cun|Cun|in|In|Ìn|ìn|Cùn|cùn)") && text_next
                            .matches("(unu|una|Unu|Una|ùnu|ùna|Ùnu|Ùna|unos|unas|Unos|Unas|ùnos|ùnas|Ùnos|Ùnas|un'.*|Un'.*|ùn'.*|Ùn'.*)")
                            && !changed) {

                        // Reached only when the first text is a form of cun or in and the next one
                        // is a form of unu, una, unos, unas or any un' elision, in plain,
                        // capitalised or accented spelling. s.substring(2) drops the first two
                        // characters of s, which are the ' mark and its space when s starts with
                        // one.
                        MaryDomUtils.setTokenText(t, text + " " + text_next);
                        // The ' mark of the next pronunciation is replaced by a single "' d ".
                        // Example: s "' k u n" and s_next "' u n u" give "k u n - ' d u n u"; when
                        // s_next has no leading mark it is kept whole after "' d ".
                        if (s_next.startsWith("'")) {
                            t.setAttribute("ph",
                                    s.substring(2,
                                            s.length()) + " - ' d " + s_next.substring(2, s_next.length()));
                        }
                        else {
                            t.setAttribute("ph",
                                    s.substring(2,
                                            s.length()) + " - ' d " + s_next);
                        }
                        next.getParentNode().removeChild(next);

                        changed = true;

                    }


                    /*------- changes in phones --------------------*/

                    /* suoni vocalici */

                    /* 1.1 change -ere in schwa, accent */
                    if (text.matches("(.)*ere") && !changed) {

                        // Tested on the written text, not on ph, so any word ending in "ere"
                        // matches. ph only loses its last character and the neighbour is not
                        // joined. Because this sits inside the next-token block, a word with no
                        // following pronounced token keeps its ending.
                        t.setAttribute("ph", s.substring(0, s.length() - 1));
                        changed = true;

                    }

                    /* 1.2.1 change (i,e,E,O,o,u) in schwa in case of: -Vst# + ## + xi */
                    if (s.matches("(.*)(ii|ih|ee|EE|Oh|oo|uu|uh) s t") && !changed) {

                        // A long vowel before final s t changes only when the next word starts
                        // with x or j, with or without a ' mark; otherwise changed stays false and
                        // the shorter patterns below get their turn.
                        if (s_next.matches("(' )?x(.*)")) {

                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // For a suffix "VV s t" the two vowel letters sit at length - 6 and
                            // length - 5. In "' b ii s t" (length 10) they are indices 4 and 5.
                            // The copy is appended right after "t ", then a space and s_next.
                            t.setAttribute("ph", s.substring(0,
                                    s.length()
                                            - 3) + "s - t " + s.charAt(s.length() - 6) + s.charAt(s.length()
                                                    - 5) + " " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            // The j branch places " j - " between the copied vowel and s_next: "'
                            // b ii s t" with "j a" gives "' b ii s - t ii j - j a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0,
                                    s.length() - 3) + "s - t " + s.charAt(s.length() - 6) + s.charAt(s.length() - 5) + " j - "
                                    + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 1.2.2 change (i,e,E,O,o,u,a) in schwa in case of: -Vst# + ## + x|j */
                    if (s.matches("(.*)(a|i|e|E|O|o|u) s t") && !changed) {

                        // Single-letter vowel version: the vowel sits at length - 5. For "' k a s
                        // t" (length 9) index 4 is a, so with "' x e" the result is "' k a s - t a
                        // ' x e". A long vowel such as ii also matches this pattern through its
                        // last letter, but for it the same x and j tests have already failed.
                        if (s_next.matches("(' )?x(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0,
                                    s.length()
                                            - 3) + "s - t " + s.charAt(s.length() - 5) + " " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0,
                                    s.length() - 3) + "s - t " + s.charAt(s.length() - 5) + " j - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 2.1 change (i,e,E,O,o,u,a) in schwa in case of: -Vst# + ## + [vocal] */
                    if (s.matches("(.*) s t") && !changed) {

                        /* 2.1.1 before a vowel */
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            // The 2.1 group catches every ending " s t" that 1.2.x left unchanged.
                            // Dropping only the final t gives "' k a s t" with "' a" the result "'
                            // k a s - t ' a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- t " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 2.1.2 before a voiced consonant */
                        else if (s_next.matches("(' )?(m|n|N|b|d|D|g|ts|dz|C|G|f|v|r|l)(.*)")) {
                            // The last three characters "s t" are dropped and "R R - " written
                            // instead: "' k a s t" with "' b a" gives "' k a R R - ' b a". The
                            // list includes ts and dz, so those initials never reach the unvoiced
                            // branch.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "R R - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 2.1.3 before an unvoiced consonant */
                        else if (s_next.matches("(' )?[stpk](.*)")) {
                            // [stpk] tests one letter only, so an initial ts would match here if
                            // the branch above had not taken it. "' k a s t" with "' p a" gives "'
                            // k a s - ' p a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "s - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 2.1.4 before an sh */
                        else if (s_next.matches("(' )?S(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Before S the result inserts "s - t i S - ": "' k a s t" with "' S a"
                            // gives "' k a s - t i S - ' S a".
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "s - t i S - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                    }

                    /* 2.2 change (i,e,E,O,o,u,a) in schwa in case of: -Vs# + ## + [vocal] */
                    if (s.matches("(.*) s") && !changed) {

                        /* 2.2.1 before a vowel */
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            // The 2.2 group sees only endings " s", since an ending " s t" fails
                            // "(.*) s". Before a vowel, "' k a s" with "' a" gives "' k a - z '
                            // a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- z " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;

                        }
                        /* 2.2.2 before a voiced consonant */
                        else if (s_next.matches("(' )?(m|n|N|b|d|D|g|ts|dz|C|G|f|v|x|j|r|l)(.*)")) {
                            // Unlike 2.1.2, x and j are in this list, and only the final s is
                            // dropped: "' k a s" with "' b a" gives "' k a R R - ' b a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "R R - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;

                        }

                        /* 2.2.3 before an sh */
                        else if (s_next.matches("(' )?S(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // "' k a s" with "' S a" gives "' k a z i S - ' S a".
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "z i S - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;

                        }
                    }
                    /* 3.1 change (i,e,E,O,o,u) in schwa in case of: -rVr# + ## + xi */
                    if (s.matches("(.*)(ii|ih|ee|EE|Oh|oo|uu|uh) R") && !changed) {

                        // Long vowel before final R: its two letters are at length - 4 and length
                        // - 3. "' m ii R" (length 8) with "' x a" gives "' m ii - r ii - ' x a".
                        if (s_next.matches("(' )?x(.*)")) {

                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0,
                                    s.length() - 1) + "- r " + s.charAt(s.length() - 4) + s.charAt(s.length() - 3) + " - "
                                    + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            // Same shape with " j - " after the copied vowel: "' m ii - r ii j - j
                            // a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- r " + s.charAt(s.length() - 4)
                                    + s.charAt(s.length() - 3) + " j - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 3.2 change (i,e,E,O,o,u,a) in schwa in case of: -vrV# + ## + x,j */
                    if (s.matches("(.*)(i|e|E|O|o|u|a) R") && !changed) {

                        // Single-letter vowel at length - 3: "' m a R" (length 7) with "' x a"
                        // gives "' m a - r a - ' x a".
                        if (s_next.matches("(' )?x(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0,
                                    s.length() - 1) + "- r " + s.charAt(s.length() - 3) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0,
                                    s.length() - 1) + "- r " + s.charAt(s.length() - 3) + " j - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 3.3 change (i,e,E,O,o,u,a) in schwa in case of: -vr# + ## + [vocal] */
                    if (s.matches("(.*) R") && !changed) {

                        /* 3.3.1 before a vowel */
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            // Any other ending " R": before a vowel the R becomes "- r" joined to
                            // the next word, so "' m a R" with "' a" gives "' m a - r ' a". Before
                            // a consonant other than x, j or S, no rule here or below matches an R
                            // ending, and the two tokens stay apart.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- r " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 3.3.2 before an sh */
                        else if (s_next.matches("(' )?S(.*)")) {
                            // "' m a R" with "' S a" gives "' m a - r i S - ' S a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- r i S - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }


                    /* nasal vowels */
                    /* 4.1.1 change in -Vn,m- + ## + Vowel */
                    if (s.matches("(.*)(ii|ih|ee|EE|Eh|Oh|oo|uu|uh) n t") && !changed) {

                        // Long vowel before final n t: the n t pair is dropped and "- n " plus
                        // s_next follows, so "' b ii n t" with "' a" gives "' b ii - n ' a".
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "- n " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?(m|n|x|r|l)(.*)")) {
                            // Before m, n, x, r or l the long vowel at length - 6 and length - 5
                            // is repeated after the n: "' b ii n t" with "' m a" gives "' b ii - n
                            // ii - ' m a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 3) + "- n " + s.charAt(s.length() - 6)
                                            + s.charAt(s.length()
                                                    - 5) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?N(.*)")) {
                            // Before N the nasal becomes N and another N follows the copied vowel:
                            // "' b ii - N ii N - ' N a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 3) + "- N " + s.charAt(s.length() - 6)
                                            + s.charAt(s.length()
                                                    - 5) + " N - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            // The j branch builds the same shape as the m, n, x, r and l branch.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "- n " + s.charAt(s.length() - 6)
                                    + s.charAt(s.length() - 5) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }


                    /* 4.1.2 change in -Vn,m- + ## + Vowel */
                    if (s.matches("(.*)(a|i|e|E|O|o|u) n t") && !changed) {

                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            // Single-letter vowel version of 4.1.1; the vowel is at length - 5, so
                            // "' b a n t" (length 9) uses index 4.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "- n " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?(m|n|x|r|l)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // "' b a n t" with "' m a" gives "' b a - n a - ' m a".
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 3) + "- n " + s.charAt(s.length() - 5) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?N(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 3) + "- N " + s.charAt(s.length() - 5) + " N - "
                                            + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 3) + "- n " + s.charAt(s.length() - 5) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 4.2.1 change in Vn# + ## + [consonants] */
                    if (s.matches("(.*) n t") && !changed) {

                        /* 4.2.1.1 before a vowel */
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            // The 4.2.1 group catches endings " n t" that 4.1.x left unchanged.
                            // The n t pair is replaced by a nasal chosen from the next initial: m
                            // before p or b, n before s, t or d, n3 before D, n4 before k or g, n2
                            // before C or G, n1 before f or v.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "- n " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.1.2 before labial consonants */
                        else if (s_next.matches("(' )?[pb](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // "' b a n t" with "' p a" gives "' b a m - ' p a".
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "m - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.1.3 before alveolar consonants */
                        else if (s_next.matches("(' )?(s|t|d|ts|tz)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "n - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.1.4 before lisp */
                        else if (s_next.matches("(' )?D(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "n3 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.1.5 before velar and palatal consonants */
                        else if (s_next.matches("(' )?[kg](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "n4 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.1.6 before later consonants */
                        else if (s_next.matches("(' )?[CG](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "n2 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.1.7 before labio-dental consonants */
                        else if (s_next.matches("(' )?[fv](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "n1 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.1.8 before sh */
                        else if (s_next.matches("(' )?S(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Before S, "n i S - " is written in place of n t: "' b a n t" with "'
                            // S a" gives "' b a n i S - ' S a".
                            t.setAttribute("ph", s.substring(0, s.length() - 3) + "n i S - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 4.2.2 change in Vn# + ## + [consonants] */
                    if (s.matches("(.*) n") && !changed) {

                        /* 4.2.2.1 before a vowel */
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            // A final " n" alone: only the n is dropped, so "' i n" with "' a"
                            // gives "' i - n ' a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- n " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.2.2 before a velar and palatal consonant */
                        else if (s_next.matches("(' )?N(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "N - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.2.3 before labial consonant */
                        else if (s_next.matches("(' )?[mpb](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // "' i n" with "' b a" gives "' i m - ' b a".
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "m - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.2.4 before lisp and palatal consonants */
                        else if (s_next.matches("(' )?[Dj](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Here D and j both select n3, and the branch below takes C, G, s and
                            // X for n2; these letter sets differ from the ones used for a final n
                            // t above.
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "n3 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.2.5 before velar consonants */
                        else if (s_next.matches("(' )?[kg](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "n4 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.2.6 before later consonants */
                        else if (s_next.matches("(' )?[CGsX](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "n2 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.2.2.7 before labio-dental consonants */
                        else if (s_next.matches("(' )?[fv](.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "n1 - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 4.3.1 change in -Vt# + ## + Vowel */
                    if (s.matches("(.*)(ii|ih|ee|EE|Oh|oo|uu|uh) t") && !changed) {

                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Long vowel before final t: t becomes "- dh " joined to the next
                            // word, so "' b ii t" with "' a" gives "' b ii - dh ' a".
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- dh " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?x(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Before x the long vowel at length - 4 and length - 3 is repeated: "'
                            // b ii - dh ii - ' x a".
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 1) + "- dh " + s.charAt(s.length() - 4)
                                            + s.charAt(s.length()
                                                    - 3) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- dh " + s.charAt(s.length() - 4)
                                    + s.charAt(s.length() - 3) + " j - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 4.3.2 change in -Vt# + ## + Vowel */
                    if (s.matches("(.*)(i|e|E|O|o|u|a) t") && !changed) {
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Single-letter vowel version; the vowel is at length - 3.
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- dh " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?x(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // "' s e t" (length 7) with "' x a" gives "' s e - dh e - ' x a".
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 1) + "- dh " + s.charAt(s.length() - 3) + " - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute(
                                    "ph", s.substring(0, s.length() - 1) + "- dh " + s.charAt(s.length() - 3) + " j - "
                                            + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 4.3.3 change in Vt# + ## + [consonants] */
                    if (s.matches("(.*) t") && !changed) {

                        /* 4.3.3.1 before a vowel */
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // The 4.3.3 group catches every ending " t" still unchanged, including
                            // " s t" and " n t" endings whose neighbour matched no earlier branch.
                            // Before a vowel the t becomes "- dh ".
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "- dh " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.2 before labial consonants */
                        else if (s_next.matches("(' )?m(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // From here on the final t is replaced by a copy of the next initial
                            // consonant: "' s e t" with "' m a" gives "' s e m - ' m a".
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "m - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.3 before alveolar consonants */
                        else if (s_next.matches("(' )?n(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "n - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.4 before palatal consonants */
                        else if (s_next.matches("(' )?N(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "N - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.5 before bilabial stop consonants */
                        else if (s_next.matches("(' )?p(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "p - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?b(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "b - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.6 before alveolar stop consonants */
                        else if (s_next.matches("(' )?d(?!z)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // (?!z) keeps an initial dz out of this branch so it reaches the dz
                            // branch further down.
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "d - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.7 before interdental stop consonant */
                        else if (s_next.matches("(' )?D(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "D - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.8 before velar stop consonants */
                        else if (s_next.matches("(' )?k(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "k - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?g(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "g - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.9 before palato-alveolar stop consonant */
                        else if (s_next.matches("(' )?ts(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // ts and dz are matched as two-letter initials and copied whole.
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "ts - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?dz(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "dz - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.10 before palatal stop consonant */
                        else if (s_next.matches("(' )?C(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "C - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?G(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "G - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.11 before labio-dental consonants */
                        else if (s_next.matches("(' )?f(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "f - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?v(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "v - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }


                        /* 4.3.3.12 before dental fricative */
                        else if (s_next.matches("(' )?s(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "s - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.13 before palatal fricative */
                        else if (s_next.matches("(' )?S(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Before S, t becomes "dh i S - ": "' s e t" with "' S a" gives "' s e
                            // dh i S - ' S a".
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "dh i S - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.14 before alveolar centinuant consonants */
                        else if (s_next.matches("(' )?r(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Before r the copied phone is R, not r.
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "R - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        /* 4.3.3.15 before lateral consonant */
                        else if (s_next.matches("(' )?l(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s.substring(0, s.length() - 1) + "l - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }




                    /* 5.1.1 change in Vts# + ## + V# */
                    if (s.matches("(.*) (ts)") && !changed) {
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // A final ts before a vowel is kept and repeated at the start of the
                            // next part: "' p a ts" with "' a" gives "' p a ts - ts ' a".
                            t.setAttribute("ph", s + " - ts " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 5.1.2 change in VS# + ## + V# */
                    if (s.matches("(.*) (S)") && !changed) {
                        if (s_next.matches("(' )?(ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            // Same pattern for a final S before a vowel.
                            t.setAttribute("ph", s + " - S " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }
                    }

                    /* 5.2 change in V# + ## + C */
                    if (s.matches("(.*) (ii|ih|ee|EE|Eh|Oh|oo|uu|uh|i|e|E|O|o|u|a)") && !changed) {

                        /* begin with a tense consonant */
                        if (s_next.matches("' t(?!s)(.*)")) {
                            // The 5.2 group needs a space before the final vowel, so a one-phone
                            // pronunciation such as "a" never matches. t(?!s) leaves a ts initial
                            // for the ts branch below. substring(3) drops the leading "' t" of
                            // s_next, and "' dh " is written in its place before the rest.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - ' dh " + s_next.substring(3));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("t(?!s)(.*)")) {
                            // Unmarked version: substring(1) drops only the t.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - dh " + s_next.substring(1));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("' p(.*)")) {
                            // p, k and f are mapped the same way to bh, gh and v, each in a marked
                            // and an unmarked form.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - ' bh " + s_next.substring(3));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("p(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - bh " + s_next.substring(1));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("' k(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - ' gh " + s_next.substring(3));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("k(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - gh " + s_next.substring(1));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("' f(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - ' v " + s_next.substring(3));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("f(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - v " + s_next.substring(1));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        // begin with a tense fricative
                        else if (s_next.matches("' s(.*)")) {
                            // s becomes z, and below R becomes r, under the same scheme.
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - ' z " + s_next.substring(3));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("s(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - z " + s_next.substring(1));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        // begin with a tense vibrant
                        else if (s_next.matches("' R(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - ' r " + s_next.substring(3));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("R(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " - r " + s_next.substring(1));
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        // geminate the initial consonant of the next word
                        else if (s_next.matches("(' )?N(.*)")) {
                            // For N, ts, dz, C, G, S and j the initial is repeated at the end of s
                            // instead: "' k a" with "' N a" gives "' k a N - ' N a".
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " N - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?ts(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " ts - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?dz(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " dz - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?C(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " C - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?G(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " G - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?S(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " S - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                        else if (s_next.matches("(' )?j(.*)")) {
                            MaryDomUtils.setTokenText(t, text + " " + text_next);
                            t.setAttribute("ph", s + " j - " + s_next);
                            next.getParentNode().removeChild(next);

                            changed = true;
                        }

                    }

                }


                /* change of -Vn,m# + ## + C,# */
                t = (Element) allTokens.item(i);
                // Index i still holds the same element, since only later tokens were removed. next
                // and s are read again, so this step sees the neighbour that follows any merged
                // token and the ph written above.
                next = (Element) t.getNextSibling();
                text = MaryDomUtils.tokenText(t);
                s = t.getAttribute("ph");

                // Runs only when nothing with a ph follows t: either t is the last sibling or its
                // neighbour has no ph attribute.
                if (next == null || !next.hasAttribute("ph")) {

                    if (s.matches("(.*)(ii|ih|ee|EE|Eh|Oh|oo|uu|uh) n")) {
                        // In each pair the long-vowel pattern is tested first; otherwise "ii n"
                        // would match "(i) n" through its last letter and only one i would be
                        // copied. "' b ii n" gives "' b ii - n ii".
                        t.setAttribute("ph",
                                s.substring(0, s.length() - 1) + "- n " + s.charAt(s.length() - 4) + s.charAt(s.length() - 3));
                    }
                    else if (s.matches("(.*)(a|i|e|E|O|o|u) n")) {
                        // "' p a n" (length 7) takes the a at index 4 and gives "' p a - n a".
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- n " + s.charAt(s.length() - 3));
                    }

                    /* change of -Vn,m# + ## + C[s,t] */
                    else if (s.matches("(.*)(ii|ih|ee|EE|Eh|Oh|oo|uu|uh) n t")) {
                        // The n t pair is dropped: "' b ii n t" gives "' b ii - n ii", and "' b a
                        // n t" gives "' b a - n a" through the single-letter branch below.
                        t.setAttribute("ph", s.substring(0, s.length() - 3) + "- n " + s.charAt(s.length() - 6)
                                + s.charAt(s.length() - 5));
                    }
                    else if (s.matches("(.*)(a|i|e|E|O|o|u) n t")) {
                        t.setAttribute("ph",
                                s.substring(0, s.length() - 3) + "- n " + s.charAt(s.length() - 5));
                    }

                    /* change of -Vr# + ## + C,# */

                    else if (s.matches("(.*)(ii|ih|ee|EE|Eh|Oh|oo|uu|uh) R")) {
                        // "' m ii R" gives "' m ii - r ii"; "' m a R" gives "' m a - r a" through
                        // the single-letter branch.
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- r " + s.charAt(s.length() - 4)
                                + s.charAt(s.length() - 3));
                    }
                    else if (s.matches("(.*)(a|i|e|E|O|o|u) R")) {
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- r " + s.charAt(s.length() - 3));
                    }

                    /* change of -Vs# + ## + C,# */

                    else if (s.matches("(.*)(ii|ih|ee|EE|Eh|Oh|oo|uu|uh) s")) {
                        // A final s becomes "- z" plus the vowel copy: "' k a s" gives "' k a - z
                        // a".
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- z " + s.charAt(s.length() - 4)
                                + s.charAt(s.length() - 3));
                    }
                    else if (s.matches("(.*)(a|i|e|E|O|o|u) s")) {
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- z " + s.charAt(s.length() - 3));
                    }

                    /* change of -Vst# + ## + C,# */

                    else if (s.matches("(.*)(ii|ih|ee|EE|Eh|Oh|oo|uu|uh) s t")) {
                        // Only the t is dropped here, so the s stays: "' k a s t" gives "' k a s -
                        // t a".
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- t " + s.charAt(s.length() - 6)
                                + s.charAt(s.length() - 5));
                    }
                    else if (s.matches("(.*)(a|i|e|E|O|o|u) s t")) {
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- t " + s.charAt(s.length() - 5));
                    }

                    /* change of -Vt# + ## + C,# */
                    else if (s.matches("(.*)(ii|ih|ee|EE|Eh|Oh|oo|uu|uh) t")) {
                        // A final t becomes "- dh" plus the vowel copy: "' s e t" gives "' s e -
                        // dh e".
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- dh " + s.charAt(s.length() - 4)
                                + s.charAt(s.length() - 3));
                    }
                    else if (s.matches("(.*)(a|i|e|E|O|o|u) t")) {
                        t.setAttribute("ph", s.substring(0, s.length() - 1) + "- dh " + s.charAt(s.length() - 3));
                    }


                }

            }

        }
    }
}
