package com.dravevo.core.model;

import java.util.List;

/**
 * Resources an adapted page does without: responses whose MIME type contains one of types are
 * answered empty, unless their URL matches one of the ignoreResMatcherList patterns.
 */
public class InterceptModel {
    public List<String> ignoreResMatcherList;
    public List<String> types;
}
