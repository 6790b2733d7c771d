/*
 * Runs small MaryXML phrases from INTONATION to ALLOPHONES in locale sc through one shared
 * LocalMaryInterface, then checks the t elements that come back: their ph, text and pos attributes
 * and the syllable and phone elements built from them. startHost must run before any test because
 * every helper reads the static mary field it sets up. Each test builds a phrase with tokens and
 * reads the results by position with ph and text, so a token merged into its neighbour shifts all
 * the later indexes.
 */
package marytts.language.sc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import marytts.LocalMaryInterface;
import marytts.datatypes.MaryDataType;
import marytts.modules.MaryModule;
import marytts.modules.ModuleRegistry;
import marytts.util.dom.MaryDomUtils;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each job of the module, through the host's own request pipeline (INTONATION to ALLOPHONES in locale sc).
 **/
public class PostlexTest {

    /**
     * The same locale is used for the interface and for the module lookup, so both resolve to the
     * same language config.
     */
    private static final Locale SC = new Locale("sc");
    private static LocalMaryInterface mary;

    /**
     * Input and output types are fixed once here, so every test goes through the same pipeline.
     */
    @BeforeClass
    public static void startHost() throws Exception {
        mary = new LocalMaryInterface();
        mary.setLocale(SC);
        mary.setInputType("INTONATION");
        mary.setOutputType("ALLOPHONES");
    }

    /** Runs one phrase of adjacent tokens through the host and returns the t elements that come back. */
    private static NodeList tokens(String phrase) throws Exception {
        // The phrase fragment is pasted in unescaped, so callers must pass well-formed t markup.
        String xml = "<maryxml version=\"0.5\" xmlns=\"http://mary.dfki.de/2002/MaryXML\" xml:lang=\"sc\">"
                + "<p><s><phrase>" + phrase + "</phrase></s></p></maryxml>";
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness lets the parsed elements carry the MaryXML namespace declared on the
        // root.
        factory.setNamespaceAware(true);
        Document in = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        // Matches t elements in document order across the whole output, so index 0 is the first
        // token that comes back after merging.
        return mary.generateXML(in).getElementsByTagName("t");
    }

    /**
     * A missing ph attribute reads as an empty string, as DOM getAttribute returns.
     */
    private static String ph(NodeList ts, int i) {
        return ((Element) ts.item(i)).getAttribute("ph");
    }

    private static String text(NodeList ts, int i) {
        return MaryDomUtils.tokenText((Element) ts.item(i));
    }

    @Test
    public void hostListsScAndPicksPostlex() throws Exception {
        assertTrue(mary.getAvailableLocales().contains(SC));
        List<MaryModule> modules = ModuleRegistry.modulesRequiredForProcessing(MaryDataType.get("INTONATION"),
                MaryDataType.get("ALLOPHONES"), SC);
        // Exactly one required module means Postlex alone covers the INTONATION to ALLOPHONES step
        // for sc.
        assertEquals(1, modules.size());
        assertEquals(Postlex.class, modules.get(0).getClass());
    }

    @Test
    public void vowelsTurnTenseOrLaxUnlessFromLexicon() throws Exception {
        // Tokens without g2p_method lexicon are rewritten: "' b o l a" becomes "' b O l a" and "b
        // E N u" becomes "b e N u", while the lexicon copies keep their input.
        NodeList ts = tokens("<t ph=\"' b o l a\">bola</t><t ph=\"b E N u\">beNu</t>"
                + "<t g2p_method=\"lexicon\" ph=\"b E N u\">beNu</t><t g2p_method=\"lexicon\" ph=\"' b o l a\">bola</t>");
        assertEquals("' b O l a", ph(ts, 0));
        assertEquals("b e N u", ph(ts, 1));
        assertEquals("b E N u", ph(ts, 2));
        assertEquals("' b o l a", ph(ts, 3));
    }

    @Test
    public void punctuationGetsPostlexicalPos() throws Exception {
        NodeList ts = tokens("<t>,</t><t>.</t><t>(</t>");
        assertEquals("$,", ((Element) ts.item(0)).getAttribute("pos"));
        assertEquals("$.", ((Element) ts.item(1)).getAttribute("pos"));
        assertEquals("$(", ((Element) ts.item(2)).getAttribute("pos"));
    }

    @Test
    public void initialLOrRIsDoubled() throws Exception {
        // The doubled onset comes with the vowel rule too: "r o s a" becomes "r r O s a".
        NodeList ts = tokens("<t ph=\"' l a\">la</t><t ph=\"r o s a\">rosa</t>");
        assertEquals("' l l a", ph(ts, 0));
        assertEquals("r r O s a", ph(ts, 1));
    }

    @Test
    public void crossWordRulesMergeWithTheNextToken() throws Exception {
        NodeList ts = tokens("<t ph=\"a\">a</t><t ph=\"' b a\">ba</t>" // post-article
                + "<t ph=\"' i n\">in</t><t ph=\"' u n a\">una</t>" // contracted preposition
                + "<t ph=\"' k a s t\">kast</t><t ph=\"' a\">a</t>" // -st before a vowel
                + "<t ph=\"' s u n t\">sunt</t><t ph=\"f a\">fa</t>" // -nt before a labio-dental
                + "<t ph=\"' k a\">ka</t><t ph=\"' ts u\">tsu</t>" // final vowel before ts, not t
                + "<t ph=\"' s e t\">set</t><t ph=\"dz a\">dza</t>" // final t before dz, not d
                + "<t ph=\"' b ii s t\">biist</t><t ph=\"j a\">ja</t>" // -VVst before j
                + "<t ph=\"' b a s t\">bast</t><t ph=\"' j a\">ja</t>" // -Vst before j
                + "<t ph=\"' b a s t\">bast</t><t ph=\"' x a\">xa</t>" // -Vst before x
                + "<t ph=\"' b a S\">baS</t><t ph=\"' a l a\">ala</t>"); // final S before a vowel
        // Twenty input tokens become ten, because each pair merges into its first token.
        assertEquals(10, ts.getLength());
        // Merged tokens join their texts with a space and their ph strings with " - ".
        assertEquals("a ba", text(ts, 0));
        assertEquals("ab - ' b a", ph(ts, 0));
        assertEquals("in una", text(ts, 1));
        assertEquals("i n - ' d u n a", ph(ts, 1));
        assertEquals("' k a s - t ' a", ph(ts, 2));
        assertEquals("' s u n1 - f a", ph(ts, 3));
        // "ka" before "tsu" copies the whole ts onto its end, not just t.
        assertEquals("' k a ts - ' ts u", ph(ts, 4));
        assertEquals("' s E dz - dz a", ph(ts, 5));
        // The two-letter vowel ii is copied whole into the bridge "t ii j".
        assertEquals("' b ii s - t ii j - j a", ph(ts, 6));
        assertEquals("' b a s - t a j - ' j a", ph(ts, 7));
        assertEquals("' b a s - t a ' x a", ph(ts, 8));
        assertEquals("' b a S - S ' a l a", ph(ts, 9));
    }

    @Test
    public void finalConsonantEchoesTheVowelAtTheEnd() throws Exception {
        NodeList ts = tokens("<t ph=\"' b a t\">bat</t>");
        // A final t with no next token becomes dh followed by a copy of the last vowel, a.
        assertEquals("' b a - dh a", ph(ts, 0));
    }

    @Test
    public void rewrittenPhBecomesSyllablesAndPhones() throws Exception {
        Element t = (Element) tokens("<t ph=\"' s u n t\">sunt</t><t ph=\"f a\">fa</t>").item(0);
        NodeList syllables = t.getElementsByTagName("syllable");
        // The stress mark before s puts stress "1" on the first syllable, and "f a" carries no
        // mark, so its stress is empty.
        assertEquals(2, syllables.getLength());
        assertSyllable((Element) syllables.item(0), "1", "s", "u", "n1");
        assertSyllable((Element) syllables.item(1), "", "f", "a");
    }

    /**
     * Checks the syllable's stress value and the p value of each ph child, in order, and requires
     * the phone count to match.
     */
    private static void assertSyllable(Element syllable, String stress, String... phones) {
        assertEquals(stress, syllable.getAttribute("stress"));
        NodeList ph = syllable.getElementsByTagName("ph");
        assertEquals(phones.length, ph.getLength());
        for (int i = 0; i < phones.length; i++) {
            assertEquals(phones[i], ((Element) ph.item(i)).getAttribute("p"));
        }
    }

    // Branches the jobs rest on.

    @Test
    public void punctuationBlocksCrossWordRulesSoTheWordFinalRuleApplies() throws Exception {
        // The comma stays its own token, so "kan" does not merge with "ba" and ends as "' k a - n
        // a".
        NodeList ts = tokens("<t ph=\"' k a n\">kan</t><t>,</t><t ph=\"' b a\">ba</t>");
        assertEquals(3, ts.getLength());
        assertEquals("' k a - n a", ph(ts, 0));
    }

    @Test
    public void twoLetterVowelIsEchoedWhole() throws Exception {
        NodeList ts = tokens("<t ph=\"' b ii n\">biin</t>");
        assertEquals("' b ii - n ii", ph(ts, 0));
    }

    @Test
    public void onlyTheFirstMatchingRuleRewritesAndTheAbsorbedTokenGetsNoPass() throws Exception {
        // -ere drops its last vowel and so blocks the final-vowel merge with "ka"; "ka" then absorbs
        // "tu", and the pass goes on with "bat", which ends the phrase.
        NodeList ts = tokens("<t ph=\"' t e n n e r e\">tennere</t><t ph=\"' k a\">ka</t><t ph=\"' t u\">tu</t>"
                + "<t ph=\"' b a t\">bat</t>");
        // Four tokens come back as three because only "ka" and "tu" merge.
        assertEquals(3, ts.getLength());
        // The expected string ends in "r " with a space where the last e was dropped.
        assertEquals("' t E n n E r ", ph(ts, 0));
        assertEquals("ka tu", text(ts, 1));
        assertEquals("' k a - ' dh  u", ph(ts, 1));
        // "bat" still gets its own pass, so the word-final rule adds "dh a".
        assertEquals("' b a - dh a", ph(ts, 2));
    }
}
