/*
 * Reads one section of an INI-style stream into a Properties object. It skips lines until a
 * section header matches, then collects key=value pairs until the next header or the end of the
 * stream. It returns null if no header matches or reading fails. The reader is closed on return,
 * which also closes the given stream.
 */
package app.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public abstract class IniReader {

    public static Properties readIniSection(InputStream in, String sectionName) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;

            while ((line = reader.readLine()) != null) {
                if (line.length() > 1) {
                    // Headers are not trimmed, so a header with leading spaces is not recognised.
                    if (line.charAt(0) == '[') {
                        int endIndex = line.indexOf(']');
                        if (endIndex >= 0) {
                            // A header matches when sectionName starts with its bracketed text, so
                            // [Game] matches "Game Title" and an empty header [] matches any name.
                            if (sectionName.startsWith(line.substring(1, endIndex))) {
                                break;
                            }
                        }
                    }
                }
            }

            // line is null only when the input ran out before any header matched.
            if (line == null) {
                return null;
            }

            Properties config = new Properties();

            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() != 0) {
                    if (line.charAt(0) == '#') {
                        continue;
                    }
                    if (line.charAt(0) == '[') {
                        break;
                    }
                    // Lines without "=", or with an empty key or value after trimming, are
                    // skipped.
                    int separatorIndex = line.indexOf('=');
                    if (separatorIndex >= 0) {
                        String propName = line.substring(0, separatorIndex).trim();
                        String propValue = line.substring(separatorIndex + 1).trim();
                        if (propName.length() > 0 && propValue.length() > 0) {
                            config.setProperty(propName, propValue);
                        }
                    }
                }
            }

            return config;
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }

        return null;
    }
}
