/*
 * Builds a text from template lines by literal string replacement of tags. Header tags hold one
 * value each; section tags hold one value per row, keyed by section and row number. printTyp walks
 * the lines in the order they were added. A line that mentions any section tag is emitted once per
 * row of that section, in ascending row order, filled first with that row's values and then with
 * header values. Every other line is filled with header values only, and each output line ends in
 * CRLF.
 */
package com.ralsadex.lib;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Print template. Tags such as @NR in its lines are replaced by their values. A line that holds a
 * tag of a section (filled with addValue(section, row, ...)) is printed once per row of that
 * section, with that row's values.
 */
public class Typs {
    private final List<String> lines = new ArrayList<String>();
    private final Map<String, String> values = new TreeMap<String, String>();
    private final Map<Integer, Map<Integer, Map<String, String>>> sections = new TreeMap<Integer, Map<Integer, Map<String, String>>>();

    public void addLine(String line) {
        lines.add(line);
    }

    public void addValue(String tag, String value) {
        // A null value is stored as empty text, so its tag is erased when printed.
        values.put(tag, value == null ? "" : value);
    }

    public void addValue(int section, int row, String tag, String value) {
        Map<Integer, Map<String, String>> rows = sections.get(section);
        if (rows == null) {
            rows = new TreeMap<Integer, Map<String, String>>();
            sections.put(section, rows);
        }
        Map<String, String> rowValues = rows.get(row);
        if (rowValues == null) {
            rowValues = new TreeMap<String, String>();
            rows.put(row, rowValues);
        }
        rowValues.put(tag, value == null ? "" : value);
    }

    public String printTyp() {
        StringBuilder out = new StringBuilder();
        for (String line : lines) {
            Map<Integer, Map<String, String>> rows = sectionOf(line);
            if (rows == null) {
                out.append(fill(line, values)).append("\r\n");
            } else {
                for (Map<String, String> rowValues : rows.values()) {
                    out.append(fill(fill(line, rowValues), values)).append("\r\n");
                }
            }
        }
        return out.toString();
    }

    private Map<Integer, Map<String, String>> sectionOf(String line) {
        // Sections are checked in ascending number, so a line naming tags of two sections repeats
        // for the lower-numbered one only.
        for (Map<Integer, Map<String, String>> rows : sections.values()) {
            for (Map<String, String> rowValues : rows.values()) {
                for (String tag : rowValues.keySet()) {
                    if (line.contains(tag)) return rows;
                }
            }
        }
        return null;
    }

    private static String fill(String line, Map<String, String> tags) {
        for (Map.Entry<String, String> tag : tags.entrySet()) {
            // Tags are replaced in the map's sorted key order, each one across the whole line.
            line = line.replace(tag.getKey(), tag.getValue());
        }
        return line;
    }
}
