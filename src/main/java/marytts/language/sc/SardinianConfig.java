package marytts.language.sc;

import marytts.config.LanguageConfig;
import marytts.exceptions.MaryConfigurationException;

/**
 * Language config for Sardinian (locale sc): registers Postlex and the allophone set with the host.
 **/
public class SardinianConfig extends LanguageConfig {

    /**
     * The resource is resolved relative to this class's package, so sc.config must sit beside it
     * in marytts/language/sc.
     */
    public SardinianConfig() throws MaryConfigurationException {
        super(SardinianConfig.class.getResourceAsStream("sc.config"));
    }
}
