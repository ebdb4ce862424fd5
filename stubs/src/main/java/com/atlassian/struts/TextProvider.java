/* Stand-in for the host (Bamboo) API: only what the plug-in calls. */
package com.atlassian.struts;

import java.util.Properties;

/** Texts from the plug-in's i18n resource; an unknown key is returned as it is. */
public class TextProvider {
    private final Properties texts;

    public TextProvider(Properties texts) {
        this.texts = texts;
    }

    public String getText(String key) {
        return texts.getProperty(key, key);
    }
}
