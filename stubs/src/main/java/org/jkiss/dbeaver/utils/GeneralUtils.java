// Stand-in for the host application's API (see README): ${name} variables in a string.
package org.jkiss.dbeaver.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jkiss.dbeaver.model.connection.DataSourceVariableResolver;

public class GeneralUtils {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

    /**
     * Replaces each ${name} that the resolver knows; others stay as they are.
     */
    public static String replaceVariables(String source, DataSourceVariableResolver resolver) {
        Matcher matcher = VARIABLE.matcher(source);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String value = resolver.get(matcher.group(1));
            matcher.appendReplacement(result, Matcher.quoteReplacement(value == null ? matcher.group() : value));
        }
        return matcher.appendTail(result).toString();
    }
}
