package com.dravevo.core.model;

import java.util.List;

/**
 * A URL rule of a manifest: URLs matching any pattern of matcherList are served the file
 * targetURL of the application's package.
 */
public class OverrideRegexModel {
    public List<String> matcherList;
    public String targetURL;
}
